// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/** The users and groups, with their members. */
public class UserAccessor {
    private final SettingsManager settingsManager;
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, Group> groups = new ConcurrentHashMap<String, Group>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<String, Set<String>>();
    private final Set<String> superUsers = new CopyOnWriteArraySet<String>();

    public UserAccessor(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void addUser(User user, List<String> groupNames, boolean superUser) {
        users.put(user.getName(), user);
        if (superUser)
            superUsers.add(user.getName());
        for (String groupName : groupNames) {
            if (!groups.containsKey(groupName)) {
                groups.put(groupName, new Group(groupName));
                members.put(groupName, new CopyOnWriteArraySet<String>());
            }
            members.get(groupName).add(user.getName());
        }
    }

    public User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    public User getUserIfAvailable(String name) {
        return getUser(name);
    }

    public Group getGroup(String name) {
        return name == null ? null : groups.get(name);
    }

    public List getMemberNamesAsList(Group group) {
        return new ArrayList<String>(members.get(group.getName()));
    }

    public boolean hasMembership(String groupName, String userName) {
        Set<String> names = members.get(groupName);
        return names != null && names.contains(userName);
    }

    public List getGroupsAsList(User user) {
        List<Group> found = new ArrayList<Group>();
        for (Group group : groups.values())
            if (hasMembership(group.getName(), user.getName()))
                found.add(group);
        return found;
    }

    public boolean isSuperUser(User user) {
        return user != null && superUsers.contains(user.getName());
    }

    /**
     * The user argument is ignored in this stub: every user gets the site's global time zone,
     * whereas Confluence returns the preferences stored for that user.
     */
    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(settingsManager.getGlobalSettings().getTimeZone());
    }

    /** The user whose name and password match, or null. */
    public User authenticate(String name, String password) {
        User user = getUser(name);
        return user != null && user.checkPassword(password) ? user : null;
    }
}
