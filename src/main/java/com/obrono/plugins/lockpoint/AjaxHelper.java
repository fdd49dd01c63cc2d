package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavUtil;
import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.atlassian.user.User;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.opensymphony.webwork.ServletActionContext;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Backend" for Lockpoint's AJAX GUI features.
 * 
 */
public class AjaxHelper extends ConfluenceActionSupport implements Beanable {
    
    private static final Logger log = LoggerFactory.getLogger(AjaxHelper.class);

    private AjaxResponse response;
    /**
     * URLs already answered in this request. handleUrls and handleMockupUrls share it, so a URL
     * sent in both lists is reported only once.
     */
    private HashMap parsedUrls;
    
    private PageManager pageManager;
    private XsrfTokenGenerator xsrfTokenGenerator;
    
    private UserAccessor userAccessor; // for owner display
    
    private StartupAndShutdown startupAndShutdown;
    private PermissionManager permissionManager;
    private WebDavUtil webDavUtil;
    
    public void setLockpointUtil(LockpointUtil lockpointUtil) {
        this.lockpointUtil = lockpointUtil;
    }

    private LockpointUtil lockpointUtil;
    
    public void setStartupAndShutdown(StartupAndShutdown startupAndShutdown) {
        this.startupAndShutdown = startupAndShutdown;
    }
    
    /**
     * Setter for injecting the Confluence Permission Manager Bean.
     */
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }
    
    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }
    
    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }
    
    public void setWebDavUtil(WebDavUtil webDavUtil) {
        this.webDavUtil = webDavUtil;
    }

    public void setXsrfTokenGenerator(XsrfTokenGenerator xsrfTokenGenerator) {
        this.xsrfTokenGenerator = xsrfTokenGenerator;
    }

    /**
     * Returns the response built by the last doAjaxHelper call. It is null before the first call.
     */
    public Object getBean() {
        return response;
    }
    
    private void putI18nMessage(String key) {
        response.i18n.put(key, getText(key));
    }
    
    /**
     * Returns HTML for the owner column. No owner gives a non-breaking space. An unknown user
     * gives the escaped username. A user without an e-mail address gives the escaped full name.
     * Otherwise it gives a mailto link. Every value taken from the user is HTML-encoded.
     */
    private String formatOwnerDisplay(String attachmentUsername) {
        if ((attachmentUsername == null) || (StringUtils.isEmpty(attachmentUsername))) {
            return "&nbsp;";
        }
        
        // find user name that we want to display
        User user = userAccessor.getUserIfAvailable(attachmentUsername);
        if (user == null) {
            return GeneralUtil.htmlEncode(attachmentUsername);
        }
        String email = user.getEmail();
        if ((email == null) || (StringUtils.isEmpty(email))) {
            return GeneralUtil.htmlEncode(user.getFullName());
        }
        
        // link to user's mailbox
        return "<a href=\"mailto:" + GeneralUtil.htmlEncode(email) + "\">" + GeneralUtil.htmlEncode(user.getFullName()) + "</a>";
    }
    
    /**
     * Builds a fresh response on each call and always returns "success". The i18n strings are
     * filled before any early return, so the browser gets them even when the attachment list stays
     * empty.
     */
    public String doAjaxHelper() {
        response = new AjaxResponse();
        response.attachments = new LinkedList();
        parsedUrls = new HashMap();
        response.i18n = new HashMap();
        
        // I18N strings sent back to the browser
        putI18nMessage("com.obrono.plugins.lockpoint.gliffylocklink");
        putI18nMessage("com.obrono.plugins.lockpoint.gliffyunlocklink");
        putI18nMessage("com.obrono.plugins.lockpoint.tooltip.lockedby");
        putI18nMessage("com.obrono.plugins.lockpoint.tooltip.lockedon");
        putI18nMessage("com.obrono.plugins.lockpoint.tooltip.lockedbysentence");
        putI18nMessage("com.obrono.plugins.lockpoint.ajax.lockedby");
        putI18nMessage("com.obrono.plugins.lockpoint.filemustbecheckedout");
        putI18nMessage("com.obrono.plugins.lockpoint.filecheckedouttootheruser");

        // Before startup, only the i18n strings are sent back.
        if (!startupAndShutdown.isStarted()) return "success";
        
        // get HTTP request      
        if (!(ServletActionContext.getRequest() instanceof PluginHttpRequestWrapper)) {
            log.debug("Request was not PluginHttpRequestWrapper: " + ServletActionContext.getRequest());
            return "success";
        }
        PluginHttpRequestWrapper request = (PluginHttpRequestWrapper) ServletActionContext.getRequest();
        
        // get URLs to get status for
        String[] urls = request.getParameterValues("urls");
        // Plain URLs are handled before Mockups URLs. A URL that is in both lists is answered by
        // handleUrls and skipped by the Mockups pass.
        if (urls != null) {
            handleUrls(request, urls);
        }
        
        // get other URLs to get status for (Mockups)     
        String[] moreUrls = request.getParameterValues("mockupUrls");
        if (moreUrls != null) {
            handleMockupUrls(request, moreUrls);
        }
        
        // Gliffy object referenced on a page
        String[] gliffyObjects = request.getParameterValues("gliffyObjects");
        if (gliffyObjects != null) {
            handleGliffyObjects(gliffyObjects);
        }

        
        return "success";
    }
    
    /**
     * Handles getting status for Gliffy objects.
     * 
     * @param gliffyObjects
     */
    private void handleGliffyObjects(String[] gliffyObjects) {
        // Each item has the form method:pageId:filename. Only the first two colons split it, so
        // the filename may itself contain colons. For example, "lock:12345:a:b.gliffy" locks file
        // "a:b.gliffy" on page 12345. These items get no entry in the response: malformed items,
        // unknown methods, missing pages or attachments, and attachments the user may not view.
        for (String item : gliffyObjects) {
            Boolean doLock = false;
            Boolean doUnlock = false;
            Boolean doStatus = false;
            log.debug("Requested Gliffy status for " + item);
            
            // we expect the object to be in this format:
            // 0               1            2
            // [method]:[page ID]:[filename]
            
            int methodIndex = item.indexOf(':');
            if (methodIndex == -1) {
                log.error("Received invalid Gliffy object: " + item);
                continue;
            }
            String gliffyMethod = item.substring(0, methodIndex);
            // After this chain exactly one of the three flags is set, so jsonAttachmentData below
            // always gets a value.
            if (gliffyMethod.equals("status")) {
                doStatus = true;
            } else if (gliffyMethod.equals("lock")) {
                doLock = true;
            } else if (gliffyMethod.equals("unlock")) {
                doUnlock = true;
            } else {
                log.error("Received invalid Gliffy method: " + gliffyMethod);
                continue;
            }
            
            String rawGliffyObject = item.substring(methodIndex+1); // remainder
            int fileNameIndex = rawGliffyObject.indexOf(':');
            if (fileNameIndex == -1) {
                log.error("Received invalid Gliffy page: " + rawGliffyObject);
                continue;
            }
            
            // extract page ID
            Long pageId;
            try {
                pageId = Long.parseLong(rawGliffyObject.substring(0, fileNameIndex));
            } catch (NumberFormatException e) {
                log.error("Received invalid Gliffy page ID: " + rawGliffyObject);
                continue;
            }
            String attachmentFilename = rawGliffyObject.substring(fileNameIndex+1); // remainder
            
            log.debug("Gliffy method " + gliffyMethod + " for page ID " + pageId + " and filename " + attachmentFilename);
            
            // get page
            AbstractPage parentPage = pageManager.getAbstractPage(pageId);
            if (parentPage == null) {
                log.error("Could not find Page for page ID " + pageId);
                continue;
            }
            
            // get attachment checkout
            AttachmentCheckout checkout = new AttachmentCheckout(parentPage, attachmentFilename);
            if (checkout.getAttachment() == null) {
                continue;
            }
            // if we don't have permission to access the attachment, don't return any data about it
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, checkout.getAttachment())) {
                log.warn("User " + AuthenticatedUserThreadLocal.getUsername() + " requested status information for a file that he/she is not allowed to access: page " + pageId + ", file " + attachmentFilename);
                continue;
            }
            
            // determine status (note: since every method responds with a JsonAttachmentData,
            // I don't have to worry about the case where none of the methods match)
            JsonAttachmentData jsonAttachmentData = null;
            if (doStatus) {
                jsonAttachmentData = new JsonAttachmentData(checkout, attachmentFilename);
            } else if (doLock) {
                // Locking a file that is already checked out fails. The message gets the file name
                // as {0} and the current holder as {1}.
                Boolean success = false;
                String errorMessage = "";
                if (checkout.isCheckedOut()) {
                    if (checkout.isCheckedOutByCurrentUser()) {
                        errorMessage = "com.obrono.plugins.lockpoint.filealreadylocked";
                    } else {
                        errorMessage = "com.obrono.plugins.lockpoint.filecheckedouttootheruser";
                    }
                } else {
                    // The response is built after this change, so it reports the new lock.
                    checkout.setCheckedOut(true);
                    success = true;
                }
                
                // generate response
                jsonAttachmentData = new JsonAttachmentData(checkout, attachmentFilename);
                jsonAttachmentData.setSuccess(success);
                if (!StringUtils.isEmpty(errorMessage)) {
                    jsonAttachmentData.setErrorMessage(MessageFormat.format(getText(errorMessage), attachmentFilename, checkout.getCheckedOutUsername()));
                }
                
            } else if (doUnlock) {
                Boolean success = false;
                String errorMessage = "";
                // check permissions: either the current user has the file checked out, or
                // the user has permission to modify the space
                if (checkout.isCheckedOutByCurrentUser()) {
                    checkout.setCheckedOut(false);
                    success = true;
                } else if (checkout.isCheckedOut() && lockpointUtil.hasCheckoutPermission(AuthenticatedUserThreadLocal.getUser(), parentPage.getSpace())) {
                    checkout.setCheckedOut(false);
                    success = true;
                } else {
                    errorMessage = "com.obrono.plugins.lockpoint.filealreadycheckedin";
                }
                
                // generate response after the change, so it reports the release
                jsonAttachmentData = new JsonAttachmentData(checkout, attachmentFilename);
                jsonAttachmentData.setSuccess(success);
                if (!StringUtils.isEmpty(errorMessage)) {
                    jsonAttachmentData.setErrorMessage(MessageFormat.format(getText(errorMessage), attachmentFilename));
                }
            }
            
            // we can skip checking for null pointer; if jsonAttachmentData was null, we would already have exited the loop
            jsonAttachmentData.setOwnerDisplayStringHtml(formatOwnerDisplay(checkout.getCheckedOutUsername()));
            response.attachments.add(jsonAttachmentData);
            log.debug("AJAX status for filename " + jsonAttachmentData.getFilename() + ": " + jsonAttachmentData.getSuccess() + ", error=" + jsonAttachmentData.getErrorMessage());
        } // for each Gliffy object
        
    }
    
    /**
     * Handles getting status for URLs.
     * 
     * @param request
     * @param urls
     */
    private void handleUrls(PluginHttpRequestWrapper request, String[] urls) {
        // Repeated URLs are skipped. A URL gets no entry if it fails to split, fails to resolve,
        // has no attachment, or points to an attachment the user may not view.
        for (String url : urls) {
            log.debug("Requested status for " + url);
            
            // skip URLs that were already handled in this request
            if (parsedUrls.get(url) != null) continue;
            // The URL is marked before any check, so one that fails is not tried again later in
            // this request, including in the Mockups list.
            parsedUrls.put(url, true);
            
            // try splitting, as the URL format is described in
            // WebDavUtil.splitRequestPath
            String[] pathParts = WebDavUtil.splitRequestPath(request, url);
            if (pathParts == null) continue;
            
            // try finding page to which the request refers
            AttachmentRequest target = webDavUtil.resolveTarget(AuthenticatedUserThreadLocal.getUser(), pathParts);
            if (target == null) continue;
            
            // get the attachment checkout
            AttachmentCheckout checkout = new AttachmentCheckout(target.page, target.fileName);
            if (checkout.getAttachment() == null) continue;
            
            // if we don't have permission to access the attachment, don't return any data about it
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, checkout.getAttachment())) {
                log.warn("User " + AuthenticatedUserThreadLocal.getUsername() + " requested status information for a file that he/she is not allowed to access: " + url);
                continue;
            }
            
            // report the status under the URL we received
            JsonAttachmentData jsonAttachmentData = new JsonAttachmentData(checkout, url);
            
            // format the owner for display: a "mailto:" link, or just
            // the name if we don't have an e-mail address
            jsonAttachmentData.setOwnerDisplayStringHtml(formatOwnerDisplay(checkout.getCheckedOutUsername()));
            
            // add to list of entries to be returned back to browser
            response.attachments.add(jsonAttachmentData);
            log.debug("Got attachment " + target.fileName + " from space " + target.spaceKey);
        } // for each URL
        
    }
    
    /**
     * Handles getting status for Mockups URLs.
     * 
     * @param request
     * @param urls
     */
    private void handleMockupUrls(PluginHttpRequestWrapper request, String[] urls) {
        // Expects an edit URL whose query holds do=edit, mockup and page. For example,
        // "...?do=edit&mockup=Home&page=98304" maps to attachment "mockup_Home.bmml" on page
        // 98304. Values are used as they appear in the query, without URL-decoding.
        for (String url : urls) {
            log.debug("Requested status for " + url);
            
            // skip URLs that were already handled in this request
            if (parsedUrls.get(url) != null) continue;
            parsedUrls.put(url, true);
            
            // parse the query string
            int questionIndex = url.lastIndexOf('?');
            if (questionIndex == -1) continue;
            String queryString = url.substring(questionIndex + 1);
            StringTokenizer tokenizer = new StringTokenizer(queryString,"&");
            Map parts = new HashMap();
            // Tokens without '=' are ignored. When a key repeats, its last value wins.
            while (tokenizer.hasMoreTokens()) {
                String currentToken = tokenizer.nextToken();
                int equalsPos = currentToken.indexOf('=');
                if (equalsPos == -1) continue;
                if (equalsPos >= currentToken.length()) continue;
                String key = currentToken.substring(0, equalsPos);
                String value = currentToken.substring(equalsPos+1);
                parts.put(key, value);
            }
            
            // sift through the parts
            String doParam = (String) parts.get("do");
            String mockupParam = (String) parts.get("mockup");
            String pageParam = (String) parts.get("page");
            if (doParam == null) continue;
            if (!(doParam.equals("edit"))) continue;
            if (mockupParam == null) continue;
            if (pageParam == null) continue;
            
            // build actual filename
            String mockupFilename = "mockup_" + mockupParam + ".bmml";
            
            // parse parent page ID
            long pageId;
            try {
                pageId = Long.parseLong(pageParam);
            } catch (NumberFormatException e) {
                continue;
            }
            
            // try finding page to which the request refers
            AbstractPage parentPage = pageManager.getAbstractPage(pageId);
            if (parentPage == null) continue;
            
            // get the attachment checkout
            AttachmentCheckout checkout = new AttachmentCheckout(parentPage, mockupFilename);
            if (checkout.getAttachment() == null) continue;
            
            // if we don't have permission to access the attachment, don't return any data about it
            if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, checkout.getAttachment())) {
                log.warn("User " + AuthenticatedUserThreadLocal.getUsername() + " requested status information for a file that he/she is not allowed to access: page #" + pageId + ", file " + mockupFilename);
                continue;
            }
            
            // set the normal stuff, filling in the check-in and check-out URLs
            String checkinUrl = LockpointUtil.buildLockUrl(true, request, checkout, parentPage, xsrfTokenGenerator, false);
            String checkoutUrl = LockpointUtil.buildLockUrl(false, request, checkout, parentPage, xsrfTokenGenerator, false);
            JsonAttachmentData jsonAttachmentData = new JsonAttachmentData(checkout, url);
            jsonAttachmentData.setCheckinUrl(checkinUrl);
            jsonAttachmentData.setCheckoutUrl(checkoutUrl);
            
            // Url to edit Mockup even if we have it checked out
            String safeEditUrl;
            try {
                // The mockup name came raw from the query, so it is URL-encoded before it goes
                // into the edit URL.
                safeEditUrl = request.getContextPath() + "/plugins/servlet/mockups?do=edit&mockup=" + URLEncoder.encode(mockupParam, "UTF-8") + "&page=" + pageId; 
            } catch (UnsupportedEncodingException e) {
                safeEditUrl = url; //this should never happen! 
            }
            safeEditUrl = VelocityHelper.addSafeEditPrefix(safeEditUrl, parentPage, mockupFilename);
            jsonAttachmentData.setSafeEditUrl(safeEditUrl);
            
            // format the owner for display: a "mailto:" link, or just
            // the name if we don't have an e-mail address
            jsonAttachmentData.setOwnerDisplayStringHtml(formatOwnerDisplay(checkout.getCheckedOutUsername()));
            
            // add to list of entries to be returned back to browser
            response.attachments.add(jsonAttachmentData);
        } // for each URL
        
    }
    
}
