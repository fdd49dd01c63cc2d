/*
 * Passes every request straight down the chain and uses filter initialisation as the moment to
 * start the plugin through the injected StartupAndShutdown.
 */
package com.obrono.plugins.lockpoint;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LifecycleFilter implements Filter {
	private static final Logger logger=LoggerFactory.getLogger(LifecycleFilter.class);

	private StartupAndShutdown startupAndShutdown;
	/**
	 * @param startupAndShutdown object that manages the plugin
	 */
	public void setStartupAndShutdown (StartupAndShutdown startupAndShutdown) {
		this.startupAndShutdown=startupAndShutdown;
	}

	@Override
	public void destroy() {}

	@Override
	public void init(FilterConfig config) {
		logger.debug("Obrono Lifecycle Filter init called");
		// The setter must have run before init, since a null startupAndShutdown would fail here;
		// each init call triggers another startup.
		startupAndShutdown.startup();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,  FilterChain filterChain) throws IOException, ServletException {
		// Requests and responses pass through unchanged.
		filterChain.doFilter(req, resp);
	}
}
