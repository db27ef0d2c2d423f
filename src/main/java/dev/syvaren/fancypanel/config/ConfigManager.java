/*
 * Keeps the plugin's YAML settings and the panel password in the data folder. load() creates the
 * folder, copies the bundled default fancypanel.yml when none exists, and parses it into the
 * config field that every accessor and setter reads, so it must run before any of them. Setters
 * call save() at once, so the file follows each change. The password is kept outside the YAML, as
 * a PasswordUtil.sha256 result in its own key file.
 */
package dev.syvaren.fancypanel.config;

import dev.syvaren.fancypanel.FancyPanel;
import dev.syvaren.fancypanel.util.PasswordUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final FancyPanel plugin;
    private final File configFile;
    private final File passKeyFile;
    /**
     * Null until load(); reload() replaces it with a freshly parsed copy.
     */
    private FileConfiguration config;

    public ConfigManager(FancyPanel plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "fancypanel.yml");
        this.passKeyFile = new File(plugin.getDataFolder(), "fancypanel-pass.key");
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        if (!configFile.exists()) {
            // With replace set to false an existing file is never overwritten; the exists check
            // above already skips the copy in that case.
            plugin.saveResource("fancypanel.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    // ---- Panel password (hashed, stored in separate pass-key file) ----

    public boolean hasPassword() {
        // Only the key file's presence is checked, not its contents.
        return passKeyFile.exists();
    }

    public void setPassword(String rawPassword) {
        writePasswordKey(rawPassword);
    }

    private void writePasswordKey(String rawPassword) {
        try {
            if (!passKeyFile.getParentFile().exists()) {
                passKeyFile.getParentFile().mkdirs();
            }
            // Overwrites any earlier digest. On failure only a warning is logged, so the caller is
            // not told the password was not stored.
            Files.writeString(passKeyFile.toPath(), PasswordUtil.sha256(rawPassword));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write fancypanel-pass.key: " + e.getMessage());
        }
    }

    /**
     * Returns the stored SHA-256 hash of the panel password, or "" if none is set.
     */
    public String getStoredPasswordHash() {
        try {
            if (!passKeyFile.exists()) return "";
            // trim() drops surrounding whitespace such as a trailing newline, leaving only the
            // stored digest text.
            return Files.readString(passKeyFile.toPath()).trim();
        } catch (IOException e) {
            return "";
        }
    }

    // ---- Generic save/reload helpers ----

    public void save() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save fancypanel.yml: " + e.getMessage());
        }
    }

    public void reload() {
        // Re-reads the file, so edits made on disk while the server runs take effect.
        this.config = YamlConfiguration.loadConfiguration(configFile);
    }

    // ---- Accessors ----

    public boolean isEnabled() {
        return config.getBoolean("main.enabled", true);
    }

    public boolean isImmediateStart() {
        return config.getBoolean("main.immediateStart", true);
    }

    public int getPort() {
        // Falls back to 25565 when main.port is missing.
        return config.getInt("main.port", 25565);
    }

    public void setPort(int port) {
        config.set("main.port", port);
        save();
    }

    public String getProtocol() {
        return config.getString("main.protocol", "TCP");
    }

    public String getDiscordWebhookUrl() {
        return config.getString("notifications.discordWebhookUrl", "");
    }

    public void setDiscordWebhookUrl(String url) {
        // A null URL is stored as an empty string, so the key stays in the file.
        config.set("notifications.discordWebhookUrl", url == null ? "" : url);
        save();
    }
}
