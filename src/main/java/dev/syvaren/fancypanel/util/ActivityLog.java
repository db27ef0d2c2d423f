/*
 * Keeps a bounded, newest-first list of panel actions in memory and rewrites the whole list as a
 * JSON array after each log() call. load() replaces memory with the file's contents in stored
 * order. log() adds at the head, drops the oldest entries past 500 and saves. recent() hands out a
 * copy. One ReentrantLock guards the deque for all three, so each save writes a consistent
 * snapshot.
 */
package dev.syvaren.fancypanel.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.syvaren.fancypanel.FancyPanel;
import dev.syvaren.fancypanel.auth.Permission;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persists a simple record of actions taken through the FancyPanel web UI.
 *
 * <p>Entries are kept in memory, newest first, and mirrored as a JSON array to
 * {@code fancypanel-activity.json} in the plugin data folder.</p>
 */
public class ActivityLog {

    /**
     * Gson needs this captured generic type to read and write List<Entry> rather than a list of
     * maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<Entry>>() {}.getType();

    public static class Entry {
        public String username;
        public String permission;
        public String action;
        public String detail;
        public long   timestamp;

        /**
         * Used by Gson when rebuilding entries from the file.
         */
        Entry() {}

        Entry(String username, Permission permission, String action, String detail) {
            this.username   = username;
            // Only the name string is kept, so the JSON holds plain text.
            this.permission = permission.name();
            this.action     = action;
            this.detail     = detail;
            this.timestamp  = System.currentTimeMillis();
        }
    }

    private static final int MAX_ENTRIES = 500;

    private final FancyPanel plugin;
    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Deque<Entry> entries = new ArrayDeque<>();

    private final ReentrantLock lock = new ReentrantLock();

    public ActivityLog(FancyPanel plugin) {
        this.plugin = plugin;
        this.file   = new File(plugin.getDataFolder(), "fancypanel-activity.json");
    }

    /** Reads any previously saved activity entries from disk. */
    public void load() {
        lock.lock();
        try {
            entries.clear();
            if (!file.exists()) return;
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Gson returns null for an empty file, and the null check below turns that into an
            // empty log.
            List<Entry> list = gson.fromJson(json, LIST_TYPE);
            if (list != null) {
                // addLast keeps the file's order, which is already newest first because save()
                // writes the deque head first.
                for (Entry e : list) entries.addLast(e);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to read fancypanel-activity.json: " + e.getMessage());
            // Going on with no entries would let the next log() save over the stored ones.
            throw new UncheckedIOException(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The caller must hold lock so the written copy matches the deque; a failed write is only
     * logged.
     */
    private void save() {
        try {
            Files.writeString(file.toPath(), gson.toJson(new ArrayList<>(entries), LIST_TYPE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to write fancypanel-activity.json: " + e.getMessage());
        }
    }

    public void log(String username, Permission permission, String action) {
        log(username, permission, action, null);
    }

    public void log(String username, Permission permission, String action, String detail) {
        lock.lock();
        try {
            entries.addFirst(new Entry(username, permission, action, detail));
            while (entries.size() > MAX_ENTRIES) entries.removeLast();
            save();
        } finally {
            lock.unlock();
        }
    }

    /** Returns the most recent activity entries, newest first. */
    public List<Entry> recent() {
        lock.lock();
        try {
            // Returns a copy, so callers can iterate it after the lock is released.
            return new ArrayList<>(entries);
        } finally {
            lock.unlock();
        }
    }
}
