package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavUtil;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;

/**
 * MOVE: refused while another user holds the source or the destination; after a successful move
 * the user's checkout follows the file to its destination.
 */
public class MoveMethodHandler extends AbstractWebDavFilter {
	public MoveMethodHandler(String name) {
		super(name);
	}

	@Override
	public Boolean checksSourceLock() {
		return true;
	}

	@Override
	public Boolean isRequestLocked(FilterContext context) {
		int status = context.response.getStatus();
		if (context.attachment == null || status < 200 || status > 299)
			return false;
		AttachmentCheckout source = new AttachmentCheckout(context.attachment.page, context.attachment.fileName, context.userName);
		if (!source.isCheckedOutByCurrentUser())
			return false;
		IntAttachmentRealm realm = source.isCheckedOutWebDav() ? IntAttachmentRealm.WEBDAV : IntAttachmentRealm.CONFLUENCE;
		source.setCheckedOut(false);
		// The destination names a file only now that the move is done.
		String[] elements = WebDavUtil.splitRequestPath(context.request, WebDavUtil.extractUriPath(context.request.getHeader("Destination")));
		UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
		AttachmentRequest target = elements == null ? null : webDavUtil.resolveTarget(userAccessor.getUser(context.userName), elements);
		if (target != null)
			new AttachmentCheckout(target.page, target.fileName, context.userName).setCheckedOutInRealm(true, realm);
		return false;
	}
}
