package com.obrono.plugins.lockpoint;

import org.slf4j.LoggerFactory;

public class SourceLockMethodHandler extends AbstractWebDavFilter {
    static {
        LoggerFactory.getLogger(SourceLockMethodHandler.class);
    }

    public SourceLockMethodHandler(String name) {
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
