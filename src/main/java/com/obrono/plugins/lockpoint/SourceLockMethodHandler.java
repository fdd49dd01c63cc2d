package com.obrono.plugins.lockpoint;

/**
 * POST, DELETE, MKCOL, PUT and PROPPATCH: refused while another user holds the source or the
 * destination.
 */
public class SourceLockMethodHandler extends AbstractWebDavFilter {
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
