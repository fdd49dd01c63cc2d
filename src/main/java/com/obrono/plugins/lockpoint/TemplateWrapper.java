package com.obrono.plugins.lockpoint;

import org.apache.velocity.Template;

/**
 * Wrap the velocity "Template" object so that other classes do not access it directly instead use helper functions.
 */
public final class TemplateWrapper {
	private Template template;

	public TemplateWrapper(Template template) {
		this.template = template;
	}

	public final String getEncoding() {
		return template.getEncoding();
	}

	public final VelocityResourceLoaderWrapper getResourceLoader() {
		// Wraps the loader anew on every call, so two calls return distinct wrapper objects.
		return new VelocityResourceLoaderWrapper(template.getResourceLoader());
	}
};
