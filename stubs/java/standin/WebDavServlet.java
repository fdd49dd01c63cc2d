// Stand-in for the host: Confluence can't be had here, so this is its WebDAV plugin, on the store.
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The host's WebDAV at /plugins/servlet/confluence/default/Global/<space key>/<page title>/<file>,
 * and at /plugins/servlet/confluence/editinword/<page id>/attachments/<file> for Office: GET, PUT
 * and POST (store the body), DELETE, MKCOL (a new page), PROPPATCH, COPY and MOVE (to the
 * Destination header), LOCK (200 with a lockdiscovery body and a lock token) and UNLOCK (204).
 */
public class WebDavServlet extends HttpServlet {
    public static final String PREFIX = "/plugins/servlet/confluence";
    private final SpaceManager spaceManager;
    private final PageManager pageManager;
    private final AttachmentManager attachmentManager;
    private final PermissionManager permissionManager;

    public WebDavServlet(SpaceManager spaceManager, PageManager pageManager, AttachmentManager attachmentManager, PermissionManager permissionManager) {
        this.spaceManager = spaceManager;
        this.pageManager = pageManager;
        this.attachmentManager = attachmentManager;
        this.permissionManager = permissionManager;
    }

    /** [space, page title, file name or null, page id or null], or null for a path outside the spaces. */
    private String[] target(String path) {
        String[] parts = path == null ? new String[0] : path.replaceAll("^/+|/+$", "").split("/+");
        if (parts.length == 4 && parts[0].equals("editinword") && parts[2].equals("attachments") && parts[1].matches("\\d{1,18}")) {
            AbstractPage page = pageManager.getAbstractPage(Long.parseLong(parts[1]));
            return page == null ? null : new String[] {page.getSpaceKey(), page.getTitle(), parts[3], parts[1]};
        }
        if (parts.length < 4 || parts.length > 5 || !parts[0].equals("default") || !(parts[1].equals("Global") || parts[1].equals("Personal")))
            return null;
        return new String[] {parts[2], parts[3], parts.length == 5 ? parts[4] : null, null};
    }

    private AbstractPage pageOf(String[] target) {
        return target[3] != null ? pageManager.getAbstractPage(Long.parseLong(target[3])) : pageManager.getPage(target[0], target[1]);
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method = request.getMethod();
        String[] target = target(request.getPathInfo());
        Space space = target == null ? null : spaceManager.getSpace(target[0]);
        if (space == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        AbstractPage page = pageOf(target);
        boolean reading = method.equals("GET") || method.equals("HEAD");
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), reading ? Permission.VIEW : Permission.EDIT, space)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        if (method.equals("MKCOL")) {
            if (page != null || target[2] != null) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            pageManager.addContent(new Page(pageManager.nextId(), space, target[1]));
            response.setStatus(HttpServletResponse.SC_CREATED);
            return;
        }
        if (page == null || target[2] == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Attachment attachment = attachmentManager.getAttachment(page, target[2]);
        if (method.equals("PUT") || method.equals("POST")) {
            attachmentManager.saveAttachment(page, target[2], request.getContentType() == null ? "application/octet-stream" : request.getContentType(), read(request.getInputStream()));
            response.setStatus(attachment == null ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        if (attachment == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (method.equals("GET") || method.equals("HEAD")) {
            response.setContentType(attachment.getContentType());
            response.setContentLength(attachment.getFileSize());
            if (method.equals("GET"))
                response.getOutputStream().write(attachment.getData());
        } else if (method.equals("DELETE")) {
            attachmentManager.removeAttachmentFromServer(attachment);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if (method.equals("COPY") || method.equals("MOVE")) {
            copyOrMove(request, response, attachment, method.equals("MOVE"));
        } else if (method.equals("LOCK")) {
            // The token is made afresh and recorded nowhere, so this stub never holds a lock:
            // UNLOCK, PUT, DELETE and MOVE succeed with any lock token or none, whereas a WebDAV
            // server that has granted an exclusive write lock refuses writes that lack its token
            // with 423 Locked.
            String token = "opaquelocktoken:" + UUID.randomUUID();
            response.setStatus(HttpServletResponse.SC_OK);
            response.setHeader("Lock-Token", "<" + token + ">");
            response.setContentType("application/xml;charset=UTF-8");
            response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>"
                    + "<D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope><D:depth>0</D:depth>"
                    + "<D:timeout>Second-3600</D:timeout><D:locktoken><D:href>" + token + "</D:href></D:locktoken>"
                    + "</D:activelock></D:lockdiscovery></D:prop>").getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("UNLOCK")) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if (method.equals("PROPPATCH")) {
            // The request body is never read, so every property change is reported as 200 OK but
            // none is stored, and no per-property propstat is given; a WebDAV server answers
            // PROPPATCH with a status for each property it was asked to set or remove.
            response.setStatus(207);
            response.setContentType("application/xml;charset=UTF-8");
            response.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\"><D:response><D:href>"
                    + request.getRequestURI() + "</D:href><D:status>HTTP/1.1 200 OK</D:status></D:response></D:multistatus>").getBytes(StandardCharsets.UTF_8));
        } else {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    private void copyOrMove(HttpServletRequest request, HttpServletResponse response, Attachment attachment, boolean move) throws IOException {
        String destination = request.getHeader("Destination");
        String path = destination == null ? null : URI.create(destination).getPath();
        String prefix = request.getContextPath() + PREFIX;
        String[] target = path == null || !path.startsWith(prefix) ? null : target(path.substring(prefix.length()));
        AbstractPage page = target == null || target[2] == null ? null : pageOf(target);
        if (page == null) {
            response.sendError(HttpServletResponse.SC_CONFLICT);
            return;
        }
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, page)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        boolean replaces = attachmentManager.getAttachment(page, target[2]) != null;
        if (move)
            attachmentManager.moveAttachment(attachment, target[2], page);
        else
            attachmentManager.saveAttachment(page, target[2], attachment.getContentType(), attachment.getData());
        response.setStatus(replaces ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; )
            out.write(chunk, 0, n);
        return out.toByteArray();
    }
}
