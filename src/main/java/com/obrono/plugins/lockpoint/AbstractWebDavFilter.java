package com.obrono.plugins.lockpoint;

import com.obrono.plugins.lockpoint.webdav.WebDavUtil;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the WebDAV method handlers that WebDavFilter runs for one request: isLocked and
 * executeAction before the chain, applyFilter to run it, isRequestLocked after it, and
 * updateWebDavResponse to send a buffered response on.
 */
public abstract class AbstractWebDavFilter {
	private static final Logger log = LoggerFactory.getLogger(AbstractWebDavFilter.class);
	private static final int SC_LOCKED = 423;
	private static final String WEBDAV_PLUGIN_KEY = "com.atlassian.confluence.extra.webdav";

	private final String methodName;
	protected WebDavUtil webDavUtil;
	/** Set by applyFilter when the handler filters input. */
	protected BufferedRequestWrapper wrappedRequest;
	/** Set by applyFilter when the handler filters output. */
	protected BufferedResponseWrapper wrappedResponse;

	public AbstractWebDavFilter(String methodName) {
		this.methodName = methodName;
	}

	public void setWebDavUtil(WebDavUtil webDavUtil) {
		this.webDavUtil = webDavUtil;
	}

	public Boolean checksSourceLock() {
		return false;
	}

	public Boolean filtersInput() {
		return false;
	}

	public Boolean filtersOutput() {
		return false;
	}

	/**
	 * Answers 423 Locked and returns true when the source (if this handler checks it) or the
	 * destination is checked out by another user.
	 */
	public Boolean isLocked(FilterContext context) {
		AttachmentRequest locked = null;
		if (checksSourceLock() && isLockedByOther(context.attachment, context.userName))
			locked = context.attachment;
		else if (isLockedByOther(context.destination, context.userName))
			locked = context.destination;
		if (locked == null)
			return false;
		log.debug(methodName + " refused: " + locked.name + " is checked out by another user");
		context.response.setStatus(SC_LOCKED);
		return true;
	}

	private static boolean isLockedByOther(AttachmentRequest target, String userName) {
		return target != null && new AttachmentCheckout(target.page, target.fileName, userName).isLockedByOther();
	}

	/** The step before the chain; true when the handler answered the request itself. */
	public Boolean executeAction(FilterContext context) throws IOException, ServletException {
		return false;
	}

	public void applyFilter(FilterContext context) throws IOException, ServletException {
		HttpServletRequest request = context.request;
		HttpServletResponse response = context.response;
		if (filtersInput())
			request = wrappedRequest = new BufferedRequestWrapper(context.request);
		if (filtersOutput())
			response = wrappedResponse = new BufferedResponseWrapper(context.response);
		context.chain.doFilter(request, response);
	}

	/** The step after the chain. */
	public Boolean isRequestLocked(FilterContext context) throws IOException, ServletException {
		return false;
	}

	public void updateWebDavResponse(FilterContext context) throws IOException {
		if (wrappedResponse != null)
			WebDavUtil.writeResponse(wrappedResponse, context.response);
	}

	/** null when the bytes are not XML. */
	protected final Document parseXml(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			log.debug("Could not parse XML: " + e);
			return null;
		}
	}

	protected final NodeList selectNodes(XPath xPath, Element element, String expression) {
		try {
			NodeList nodes = (NodeList) xPath.evaluate(expression, element, XPathConstants.NODESET);
			return nodes == null || nodes.getLength() == 0 ? new EmptyNodeList() : nodes;
		} catch (XPathExpressionException e) {
			return new EmptyNodeList();
		}
	}

	/** The host's WebDAV plugin is enabled. */
	public static Boolean isDavEnabled() {
		PluginAccessor pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
		return pluginAccessor != null && pluginAccessor.isPluginEnabled(WEBDAV_PLUGIN_KEY);
	}

	/** Locking is served by the host's WebDAV plugin. */
	public static Boolean supportsLocking() throws IOException, ServletException {
		return isDavEnabled();
	}
}
