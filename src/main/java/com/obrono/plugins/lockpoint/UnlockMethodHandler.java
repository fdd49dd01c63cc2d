package com.obrono.plugins.lockpoint;

/**
 * UNLOCK: releases the user's own WebDAV checkout of the file once the host has unlocked it.
 */
public class UnlockMethodHandler extends AbstractWebDavFilter {
	public UnlockMethodHandler(String name) {
		super(name);
	}

	@Override
	public Boolean isRequestLocked(FilterContext context) {
		int status = context.response.getStatus();
		if (context.attachment == null || status < 200 || status > 299)
			return false;
		AttachmentCheckout checkout = new AttachmentCheckout(context.attachment.page, context.attachment.fileName, context.userName);
		if (checkout.isCheckedOutByCurrentUser() && checkout.isCheckedOutWebDav())
			checkout.setCheckedOutInRealm(false, IntAttachmentRealm.WEBDAV);
		return false;
	}
}
