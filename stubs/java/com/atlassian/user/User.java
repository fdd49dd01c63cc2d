// Stand-in for the host's API: Confluence can't be had here, so this does the part the plugin calls.
package com.atlassian.user;

/** A user, with the password the stand-in's sign-in checks. */
public class User {
    private final String name;
    private final String fullName;
    private final String email;
    private final String password;

    public User(String name, String fullName, String email, String password) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public boolean checkPassword(String given) {
        return password != null && password.equals(given);
    }

    public String toString() {
        return name;
    }
}
