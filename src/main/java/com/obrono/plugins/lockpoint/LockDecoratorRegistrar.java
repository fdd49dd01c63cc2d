package com.obrono.plugins.lockpoint;

/**
 * The registrar of GliffyPluginModule. It registers nothing, so there is nothing to undo.
 */
public class LockDecoratorRegistrar extends AbstractDecoratorRegistrar {
	@Override
	public void unregisterComponents() {
	}
}
