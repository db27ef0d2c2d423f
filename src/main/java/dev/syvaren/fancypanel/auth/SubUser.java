/*
 * Holds one account as stored in the users JSON, with the permission kept as its enum name and
 * parsed on every read, so a stored value matching no constant reads back as REGULAR.
 */
package dev.syvaren.fancypanel.auth;

/**
 * A sub-user account.
 */
public class SubUser {

    private String username;

    private String permission;

    public SubUser() {
    }

    public SubUser(String username, Permission permission) {
        this.username = username;
        this.permission = permission.name();
    }

    public String getUsername() {
        return username;
    }

    public Permission getPermission() {
        return Permission.fromString(permission);
    }

    public void setPermission(Permission permission) {
        this.permission = permission.name();
    }
}
