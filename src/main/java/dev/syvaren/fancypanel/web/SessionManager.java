/*
 * Keeps logged-in web sessions in memory keyed by token and mirrors them to
 * fancypanel-sessions.json in the plugin's data folder so they survive restarts. load merges
 * unexpired stored sessions into the map without clearing it, while create and invalidate rewrite
 * the whole file through save. get drops expired sessions and pushes the expiry of live ones
 * forward in memory only, so renewed times reach disk on the next save, for example through flush.
 */
package dev.syvaren.fancypanel.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.syvaren.fancypanel.FancyPanel;
import dev.syvaren.fancypanel.auth.Permission;
import dev.syvaren.fancypanel.util.PasswordUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    public static final String COOKIE_NAME = "fnp_session";
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    public static final long SESSION_TTL_MS = 7L * 24 * 60 * 60 * 1000;

    private final FancyPanel plugin;
    private final File file;

    public static class Session {
        public final String token;
        public final String username;
        public final Permission permission;
        /**
         * Volatile so that the renewal written by get on one thread is seen by threads checking
         * isExpired.
         */
        public volatile long expiresAt;

        Session(String token, String username, Permission permission) {
            this.token = token;
            this.username = username;
            this.permission = permission;
            this.expiresAt = System.currentTimeMillis() + SESSION_TTL_MS;
        }

        Session(String token, String username, Permission permission, long expiresAt) {
            this.token = token;
            this.username = username;
            this.permission = permission;
            this.expiresAt = expiresAt;
        }

        boolean isExpired() {
            // Strictly greater, so a session is still valid at the exact expiry instant.
            return System.currentTimeMillis() > expiresAt;
        }
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();

    public SessionManager(FancyPanel plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "fancypanel-sessions.json");
    }

    /**
     * Flat on-disk form; the permission is stored by its enum name and turned back into a
     * Permission on load.
     */
    private static class StoredSession {
        String token;
        String username;
        String permission;
        long expiresAt;
    }

    public void load() {
        if (!file.exists()) {
            return;
        }
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            if (json.isBlank()) {
                return;
            }
            Type type = new TypeToken<List<StoredSession>>() {}.getType();
            List<StoredSession> stored = gson.fromJson(json, type);
            if (stored == null) {
                return;
            }
            long now = System.currentTimeMillis();
            for (StoredSession s : stored) {
                // Entries without a token, or expiring at or before now, are dropped rather than
                // restored.
                if (s.token == null || s.expiresAt <= now) {
                    continue;
                }
                Permission permission = Permission.fromString(s.permission);
                sessions.put(s.token, new Session(s.token, s.username, permission, s.expiresAt));
            }
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not read fancypanel-sessions.json: " + e.getMessage());
        }
    }

    /**
     * Synchronized so concurrent callers never write the file at the same time; each call rewrites
     * the whole file with the unexpired sessions.
     */
    private synchronized void save() {
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            List<StoredSession> stored = new ArrayList<>();
            for (Session s : sessions.values()) {
                if (s.isExpired()) {
                    continue;
                }
                StoredSession ss = new StoredSession();
                ss.token = s.token;
                ss.username = s.username;
                ss.permission = s.permission.name();
                ss.expiresAt = s.expiresAt;
                stored.add(ss);
            }
            Files.writeString(file.toPath(), gson.toJson(stored), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write fancypanel-sessions.json: " + e.getMessage());
        }
    }

    public Session create(String username, Permission permission) {
        String token = PasswordUtil.generateSessionToken();
        Session session = new Session(token, username, permission);
        // The fresh token is the map key; the file is rewritten at once so the new session
        // survives a restart.
        sessions.put(token, session);
        save();
        return session;
    }

    public Session get(String token) {
        if (token == null) {
            return null;
        }
        Session session = sessions.get(token);
        if (session == null) {
            return null;
        }
        if (session.isExpired()) {
            // An expired session is removed on first lookup and the file rewritten, so it is not
            // restored later.
            sessions.remove(token);
            save();
            return null;
        }
        // Rolling expiry: an active session stays alive as long as it keeps
        // getting used.
        session.expiresAt = System.currentTimeMillis() + SESSION_TTL_MS;
        return session;
    }

    public void invalidate(String token) {
        if (token == null) {
            return;
        }
        // The file is rewritten only when a session was actually removed, so unknown tokens cause
        // no disk write.
        if (sessions.remove(token) != null) {
            save();
        }
    }

    public void flush() {
        // Persists expiry times renewed by get, which get itself never writes.
        save();
    }
}
