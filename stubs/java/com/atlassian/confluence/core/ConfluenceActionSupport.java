// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.event.EventManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Base of the host's actions: i18n text, action errors and result names. */
public class ConfluenceActionSupport {
    public static final String SUCCESS = "success", ERROR = "error", INPUT = "input";
    protected EventManager eventManager;
    protected PermissionManager permissionManager;
    private final List<String> actionErrors = new ArrayList<String>();

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /** Whether the signed-in user may run this action at all; the host refuses it otherwise. */
    public boolean isPermitted() {
        return true;
    }

    private static I18NBean getI18n() {
        return ((I18NBeanFactory) ContainerManager.getComponent("i18NBeanFactory")).getI18NBean();
    }

    public String getText(String key) {
        return getI18n().getText(key);
    }

    public String getText(String key, Object[] args) {
        return getI18n().getText(key, args);
    }

    public static String getTextStatic(String key, Object[] args) {
        return getI18n().getText(key, args);
    }

    public void addActionError(String message) {
        actionErrors.add(message);
    }

    /** The message is a key or a text; either way the arguments are filled in. */
    public void addActionError(String message, Object[] args) {
        actionErrors.add(getText(message, args));
    }

    public Collection getActionErrors() {
        return actionErrors;
    }

    public boolean hasActionErrors() {
        return !actionErrors.isEmpty();
    }

    public void validate() {
    }

    public String execute() {
        return SUCCESS;
    }

    public String doDefault() {
        return INPUT;
    }
}
