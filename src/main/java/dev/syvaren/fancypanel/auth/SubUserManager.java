/*
 * Keeps sub-user accounts in a map keyed by lower-cased username, loaded from and written back to
 * a JSON list in the plugin data folder. load replaces the map from disk; each mutating method
 * changes the map first and then rewrites the whole file through save, so a failed write leaves
 * memory and disk out of step until the next successful save. Lookups ignore case while each
 * account keeps its name as typed. FancyPanel calls ensureOwnerExists right after load, which
 * creates an Owner when none is stored.
 */
package dev.syvaren.fancypanel.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.syvaren.fancypanel.FancyPanel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persists and queries sub-user accounts from fancypanel-users.json.
 */
public class SubUserManager {

    private static final Type LIST_TYPE = new TypeToken<List<SubUser>>() {}.getType();

    private final FancyPanel plugin;
    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Key is the lower-cased username; the value keeps the original spelling for display and for
     * the file.
     */
    private final ConcurrentHashMap<String, SubUser> users = new ConcurrentHashMap<>();
    /**
     * Serialises savers so two saves from different threads cannot interleave their file writes.
     */
    private final ReentrantLock ioLock = new ReentrantLock();

    public SubUserManager(FancyPanel plugin) {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "fancypanel-users.json");
    }

    public void load() {
        // Cleared first, so a missing file means no accounts rather than leftovers from an earlier
        // load.
        users.clear();
        if (!file.exists()) {
            return;
        }

        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            List<SubUser> list = gson.fromJson(json, LIST_TYPE);
            if (list != null) {
                for (SubUser u : list) {
                    users.put(u.getUsername().toLowerCase(), u);
                }
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read fancypanel-users.json: " + e.getMessage());
            // Going on with no users would let ensureOwnerExists() save over every stored account.
            throw new UncheckedIOException(e);
        }
    }

    public void save() {
        ioLock.lock();
        try {
            // Snapshot of the map values taken under the lock; map changes made after this point
            // are written by the next save.
            String json = gson.toJson(new ArrayList<>(users.values()), LIST_TYPE);
            Files.writeString(file.toPath(), json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Write errors are only logged: the in-memory change stays and the caller is not told.
            plugin.getLogger().severe("Failed to write fancypanel-users.json: " + e.getMessage());
        } finally {
            ioLock.unlock();
        }
    }

    public Optional<SubUser> get(String username) {
        if (username == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(users.get(username.toLowerCase()));
    }

    public boolean exists(String username) {
        return users.containsKey(username.toLowerCase());
    }

    public void addUser(String username, Permission permission) {
        users.put(username.toLowerCase(), new SubUser(username, permission));
        save();
    }

    public boolean removeUser(String username) {
        boolean removed = users.remove(username.toLowerCase()) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public boolean setPermission(String username, Permission permission) {
        SubUser user = users.get(username.toLowerCase());
        if (user == null) {
            return false;
        }
        // Changes the object held in the map in place, so every holder of this SubUser sees the
        // new level before the save.
        user.setPermission(permission);
        save();
        return true;
    }

    public List<SubUser> all() {
        return new ArrayList<>(users.values());
    }

    public boolean hasOwner() {
        return users.values().stream()
                .anyMatch(u -> u.getPermission() == Permission.OWNER);
    }

    public long countOwners() {
        return users.values().stream()
                .filter(u -> u.getPermission() == Permission.OWNER)
                .count();
    }

    public SubUser ensureOwnerExists() {
        if (hasOwner()) {
            return null;
        }

        String name = "owner";
        // Pre-increment makes the first retry "owner2", not "owner1": with "owner" and "owner2"
        // taken but neither an Owner, the result is "owner3".
        int suffix = 1;
        while (users.containsKey(name.toLowerCase())) {
            name = "owner" + ++suffix;
        }

        SubUser owner = new SubUser(name, Permission.OWNER);
        users.put(name.toLowerCase(), owner);
        save();
        return owner;
    }
}
