/*
 * Wraps a PersistentDecorator, either freshly created or supplied, and forwards name and body
 * changes to it; getDecorator hands back that same instance.
 */
package com.obrono.plugins.lockpoint;

import com.atlassian.confluence.core.PersistentDecorator;

public final class PersistentDecoratorHolder {
    private PersistentDecorator decorator;

    public PersistentDecoratorHolder() {
        this.decorator = new PersistentDecorator();
    }

    public PersistentDecoratorHolder(PersistentDecorator decorator) {
        this.decorator = decorator;
    }

    /**
     * Sets the decorator's space key to null whatever is passed in; the parameter is not read.
     */
    public final void clearSpaceKey(String spaceKey) {
        this.decorator.setSpaceKey(null);
    }

    public final void setName(String name) {
        this.decorator.setName(name);
    }

    public final void setBody(String body) {
        this.decorator.setBody(body);
    }

    public final PersistentDecorator getDecorator() {
        return this.decorator;
    }
}
