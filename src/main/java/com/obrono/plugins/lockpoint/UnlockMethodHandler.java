package com.obrono.plugins.lockpoint;

/**
 * UNLOCK: releases the user's own WebDAV checkout of the file.
 */
public class UnlockMethodHandler extends AbstractWebDavFilter {
	public UnlockMethodHandler(String name) {
		super(name);
	}

	@Override
	public Boolean isRequestLocked(FilterContext context) {
		if (context.attachment == null)
			return false;
		AttachmentCheckout checkout = new AttachmentCheckout(context.attachment.page, context.attachment.fileName, context.userName);
		if (checkout.isCheckedOutByCurrentUser() && checkout.isCheckedOutWebDav())
			checkout.setCheckedOutInRealm(false, IntAttachmentRealm.WEBDAV);
		return false;
	}
}
