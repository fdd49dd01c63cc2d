package com.obrono.plugins.lockpoint;

import org.slf4j.LoggerFactory;

public class LicenseCheck extends AbstractWebDavFilter {
    static {
        LoggerFactory.getLogger(LicenseCheck.class);
    }

    public LicenseCheck(String name) {
        super(name);
    }

    /**
     * Filters of this type always report that they check source locks.
     */
    @Override
    public final Boolean checksSourceLock() {
        return true;
    }
}
