package com.obrono.plugins.lockpoint;

import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Wraps the loader of a Velocity template for TemplateWrapper.
 */
public final class VelocityResourceLoaderWrapper {
	private final ResourceLoader resourceLoader;

	public VelocityResourceLoaderWrapper(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}
}
