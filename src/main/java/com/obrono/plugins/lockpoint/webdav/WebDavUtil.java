/*
 * Helpers that map WebDAV paths to Confluence attachments and write buffered responses. A request
 * URI or Destination header passes through extractUriPath for its decoded path, then
 * splitRequestPath strips known prefixes into elements. resolveTarget turns those elements into an
 * AttachmentRequest only when the page, the attachment and the user's view permission all check
 * out. The managers and transaction template come in through setters, and WebDavFilter gets the
 * template through getTransactionTemplate.
 */
package com.obrono.plugins.lockpoint.webdav;

import com.obrono.plugins.lockpoint.AttachmentRequest;
import com.obrono.plugins.lockpoint.BufferedResponseWrapper;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDavUtil {
    private static final Logger log = LoggerFactory.getLogger(WebDavUtil.class);
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private AttachmentManager attachmentManager;
    private TransactionTemplate transactionTemplate;
    private PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }
    public void setSpaceManager(SpaceManager spaceManager) { this.spaceManager = spaceManager; }
	public void setPageManager(PageManager pageManager) { this.pageManager = pageManager; }
    public void setAttachmentManager(AttachmentManager attachmentManager) { this.attachmentManager = attachmentManager; }
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) { this.transactionTemplate = transactionTemplate; }
    public final TransactionTemplate getTransactionTemplate() { return this.transactionTemplate; }
    
    /**
     * Checks from index 3 onward, skipping the two fixed elements and the space key; any later
     * element containing @ makes the path unresolvable.
     */
    private static Boolean hasEmailInPath(String[] elements) {
    	for (int i = 3; i < elements.length; ++i)
    		if (elements[i].indexOf("@") != -1) return true;
    	return false;
    }

    public final AttachmentRequest resolveTarget(User user, String[] elements) {
        AttachmentRequest attachment = new AttachmentRequest();
        attachment.name = StringUtils.join(elements, "/");
		
		if (elements.length >= 4) {
			if (elements[0].equals("editinword") && elements[2].equals("attachments")) {
				long pageId = 0;
				// A non-numeric page ID, as in editinword/abc/attachments/x.doc, throws
				// NumberFormatException, a RuntimeException, so the method returns null.
				try { pageId = Long.parseLong(elements[1]); } catch(RuntimeException e) {
					log.debug("Could not parse page number: " + elements[1]); return null;
				}
				attachment.page = pageManager.getAbstractPage(pageId);
				if (attachment.page == null) { return null; }
				attachment.spaceKey = attachment.page.getSpaceKey();
				attachment.space = attachment.page.getSpace();
				attachment.fileName = elements[3];
				attachment.attachment = attachmentManager.getAttachment(attachment.page, attachment.fileName);
				if (attachment.attachment == null) { return null; }
				if (!permissionManager.hasPermission(user, Permission.VIEW, attachment.attachment)) { return null; }
				return attachment;
            }
		}
        // An editinword path whose third element is not attachments falls through to here, fails
        // the default check and returns null.
        if (elements.length >= 5) {
            if (elements[0].equals("default") && (elements[1].equals("Global") || elements[1].equals("Personal"))) {
                if (hasEmailInPath(elements))
                	return null;
                attachment.spaceKey = elements[2];
                attachment.space = spaceManager.getSpace(attachment.spaceKey);
                if (attachment.space == null) { return null; }
                attachment.page = pageManager.getPage(attachment.spaceKey, elements[elements.length-2]);
                if (attachment.page == null) { return null; }
                attachment.fileName = elements[elements.length-1];

                attachment.attachment = attachmentManager.getAttachment(attachment.page, attachment.fileName);
                if (attachment.attachment == null) { return null; }
                if (!permissionManager.hasPermission(user, Permission.VIEW, attachment.attachment)) { return null; }
                return attachment;
            }
        }
        return null;
    }

    // extract the (decoded) path of the URI; null if the URI cannot be parsed
    public static String extractUriPath(String uri) {
        URI uriObj;
        try { uriObj = new URI(uri); }
        catch (URISyntaxException e) {
            // splitRequestPath() returns null for a null path
            log.warn("Error parsing WebDAV URI from client: " + uri);
            return null;
        }
        
        return uriObj.getPath();
    }

    /**
     * Strips, in order, the context path, /plugins/servlet, /confluence and one trailing slash,
     * then splits on /. With context path /confluence,
     * /confluence/plugins/servlet/editinword/123/attachments/a.doc becomes [editinword, 123,
     * attachments, a.doc]. StringUtils.split drops empty tokens, so an empty path yields an empty
     * array.
     */
    public static String[] splitRequestPath(HttpServletRequest req, String uri) {
        if (req == null || uri == null) { return null; }
        String contextPath = req.getContextPath();

        if (uri.startsWith(contextPath)) { uri = uri.substring(contextPath.length()); }
        if (uri.startsWith("/plugins/servlet")) { uri = uri.substring("/plugins/servlet".length()); }
        if (uri.startsWith("/confluence")) { uri = uri.substring("/confluence".length()); }
        if (uri.length() > 0 && uri.substring(uri.length()-1).equals("/")) { uri = uri.substring(0, uri.length()-1); }
        // An unknown prefix is only logged; the path is still split and returned.
        if (!StringUtils.isEmpty(uri)
                && !uri.startsWith("/default")
                && !uri.startsWith("/editinword")
                && !uri.startsWith("/placeholder"))
                { log.error("URI path does not start with known workspace name: " + uri); }
        return StringUtils.split(uri, '/');
    }

	/**
	 * Status and length are set before the body is written, because the status cannot change once
	 * output is committed; closing the stream ends the response.
	 */
	public static void writeResponse(BufferedResponseWrapper wrapper, HttpServletResponse resp) throws IOException {
		byte[] data = wrapper.getContent();
		ServletOutputStream output = resp.getOutputStream();
		resp.setStatus(wrapper.getStatus());
		resp.setContentLength(data.length);
		output.write(data);
		output.close();
	}
}
