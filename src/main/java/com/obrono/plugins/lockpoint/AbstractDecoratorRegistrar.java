package com.obrono.plugins.lockpoint;

/**
 * Registers components while a plugin module toggle runs; unregisterComponents() undoes that.
 */
public abstract class AbstractDecoratorRegistrar {
	public abstract void unregisterComponents();
}
