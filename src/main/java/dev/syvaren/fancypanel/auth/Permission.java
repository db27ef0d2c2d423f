/*
 * Defines the four access levels and the capability checks asked of them. Most checks compare
 * ranks through atLeast, so a higher level keeps what the lower ones have; console viewing is open
 * to every level and user management only to OWNER.
 */
package dev.syvaren.fancypanel.auth;

/**
 * Permission levels, ordered by rank (higher = more access).
 */
public enum Permission {
    REGULAR(0),
    STAFF(1),
    DEV(2),
    OWNER(3);

    private final int rank;

    Permission(int rank) {
        this.rank = rank;
    }

    public boolean atLeast(Permission other) {
        return this.rank >= other.rank;
    }

    public boolean canViewConsole() {
        return true;
    }

    public boolean canRunCommands() {
        return atLeast(DEV);
    }

    public boolean canEditFiles() {
        return atLeast(STAFF);
    }

    public boolean canUploadFiles() {
        return atLeast(DEV);
    }

    public boolean canManagePower() {
        return atLeast(DEV);
    }

    public boolean canManageUsers() {
        return this == OWNER;
    }

    public boolean canManageNotifications() {
        return atLeast(DEV);
    }

    /**
     * Null, unknown or misspelled names fall back to REGULAR, the lowest rank, instead of
     * throwing; surrounding spaces and case are ignored, so " dev " gives DEV.
     */
    public static Permission fromString(String value) {
        if (value == null) {
            return REGULAR;
        }
        try {
            return valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return REGULAR;
        }
    }
}
