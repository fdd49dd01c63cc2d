/*
 * WebDAV handler that filters both the request and the response, and after a 200 response records
 * a WebDAV-realm checkout of the target attachment for the requesting user when that user does not
 * already hold one. It parses the request's lock body and the response XML with XPath along the
 * way. isRequestLocked returns false on every path, so this class never refuses a request.
 */
package com.obrono.plugins.lockpoint;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebDavLockChecker extends SourceLockMethodHandler {
    private static final Logger logger = LoggerFactory.getLogger(WebDavLockChecker.class);

    public WebDavLockChecker(String name) {
        super(name);
    }

    @Override
    public final Boolean filtersOutput() {
        return true;
    }

    @Override
    public final Boolean filtersInput() {
        return true;
    }

    @Override
    public final Boolean isRequestLocked(FilterContext context) {
        byte[] responseBody = this.wrappedResponse.getContent();
        // Any status other than 200 leaves the attachment's checkout state unchanged.
        if (this.wrappedResponse.getStatus() != HttpServletResponse.SC_OK) {
            return false;
        } else {
            this.parseLockHeaders();
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xPath = xPathFactory.newXPath();
            Document document = this.parseXml(responseBody);
            Element documentElement = document.getDocumentElement();
            this.selectNodes(xPath, documentElement, "/prop/lockdiscovery/activelock/locktoken/href/text()");
            this.selectNodes(xPath, documentElement, "/prop/lockdiscovery/activelock/timeout/text()");
            // The checkout is keyed by the request's page, file name and user name.
            AttachmentCheckout checkout = new AttachmentCheckout(context.attachment.page, context.attachment.fileName, context.userName);
            // An existing checkout is left as it is; only a missing one is created, in the WEBDAV
            // realm.
            if (checkout.isCheckedOut()) {
                return false;
            } else {
                logger.debug("Locked file " + context.attachment.name);
                checkout.setCheckedOutInRealm(true, IntAttachmentRealm.WEBDAV);
                return false;
            }
        }
    }

    /**
     * An empty request body returns a fresh LockHeaders without any parsing, and a body that does
     * not parse to a document is skipped. An UnsupportedEncodingException is logged, and
     * LockHeaders is returned in every case.
     */
    private LockHeaders parseLockHeaders() {
        LockHeaders lockHeaders = new LockHeaders(this);
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xPath = xPathFactory.newXPath();
        this.wrappedRequest.getHeader("If");
        this.wrappedRequest.getHeader("Lock-Token");
        this.wrappedRequest.getHeader("Timeout");

        try {
            byte[] requestBody = this.wrappedRequest.getBody();
            if (requestBody.length == 0) {
                return lockHeaders;
            }

            Document document;
            if ((document = this.parseXml(requestBody)) != null) {
                Element documentElement = document.getDocumentElement();
                NodeList lockTypes = this.selectNodes(xPath, documentElement, "/lockinfo/locktype/*");
                NodeList lockScopes = this.selectNodes(xPath, documentElement, "/lockinfo/lockscope/*");
                // Lock type and scope are read only when exactly one element is present under
                // each.
                if (lockTypes != null && lockTypes.getLength() == 1) {
                    lockTypes.item(0).getNodeValue();
                }

                if (lockScopes != null && lockScopes.getLength() == 1) {
                    lockScopes.item(0).getNodeValue();
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("Could not parse lock headers: " + e);
        }

        return lockHeaders;
    }
}
