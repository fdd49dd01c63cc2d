package com.obrono.plugins.lockpoint;

/**
 * COPY: refused while another user holds the destination.
 */
public class CopyMethodHandler extends AbstractWebDavFilter {
	public CopyMethodHandler(String name) {
		super(name);
	}
}
