/*
 * Bootstraps the plugin: loads settings and, when the panel is enabled, builds each service in a
 * fixed order, attaches the /fnp executor and decides whether the web panel starts now or waits
 * for a console password. The services live in fields and are handed to other classes through the
 * getters; those classes receive this plugin instance in their constructors. When settings mark
 * the panel disabled, enabling ends right after the config load, so every other getter returns
 * null and no /fnp executor is attached. onPasswordSet later starts a panel that was held back,
 * and onDisable stops whatever was created.
 */
package dev.syvaren.fancypanel;

import dev.syvaren.fancypanel.auth.SubUser;
import dev.syvaren.fancypanel.auth.SubUserManager;
import dev.syvaren.fancypanel.commands.FnpCommand;
import dev.syvaren.fancypanel.config.ConfigManager;
import dev.syvaren.fancypanel.util.ActivityLog;
import dev.syvaren.fancypanel.util.ConsoleCapture;
import dev.syvaren.fancypanel.util.ConsoleHistoryService;
import dev.syvaren.fancypanel.util.NotificationService;
import dev.syvaren.fancypanel.web.DiscordWebhookService;
import dev.syvaren.fancypanel.web.PanelServer;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for FancyPanel.
 */
public class FancyPanel extends JavaPlugin {

    private ConfigManager configManager;
    private SubUserManager subUserManager;
    private ActivityLog activityLog;
    private PanelServer panelServer;
    private ConsoleCapture consoleCapture;
    private ConsoleHistoryService consoleHistoryService;
    private NotificationService notificationService;
    private DiscordWebhookService discordWebhookService;

    /**
     * True only when enabling found no password and immediate start is configured; onPasswordSet
     * reads and clears it so the held-back panel starts once.
     */
    private boolean waitingForPassword = false;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        configManager.load();

        // Returning here leaves every other service field null, which is why onDisable null-checks
        // before touching them.
        if (!configManager.isEnabled()) {
            getLogger().info("FancyPanel is disabled in fancypanel.yml (main.enabled: false).");
            return;
        }

        subUserManager = new SubUserManager(this);
        subUserManager.load();
        // Runs before the panel can be started below, so an Owner account already exists by then;
        // returns null when one was already stored.
        SubUser bootstrappedOwner = subUserManager.ensureOwnerExists();
        if (bootstrappedOwner != null) {
            getLogger().warning("=======================================================");
            getLogger().warning(" FancyPanel: no Owner account existed yet, so one was");
            getLogger().warning(" created automatically: '" + bootstrappedOwner.getUsername() + "'");
            getLogger().warning(" Log in to the panel with that username and the panel");
            getLogger().warning(" password.");
            getLogger().warning("=======================================================");
        }

        activityLog = new ActivityLog(this);
        activityLog.load();

        consoleCapture = ConsoleCapture.createAppender();
        consoleCapture.install();

        consoleHistoryService = new ConsoleHistoryService(this);
        consoleHistoryService.load();

        notificationService = new NotificationService(this);
        notificationService.load();

        discordWebhookService = new DiscordWebhookService(this);
        panelServer = new PanelServer(this);

        // Bukkit timers count in ticks (20 per second nominal): the first update check comes after
        // 200 ticks, about 10 seconds, then every 432000 ticks, about 6 hours, off the main
        // thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> notificationService.checkForUpdate(), 200L, 432000L);

        FnpCommand fnpCommand = new FnpCommand(this);
        PluginCommand command = getCommand("fnp");
        if (command != null) {
            command.setExecutor(fnpCommand);
            command.setTabCompleter(fnpCommand);
        }

        // The panel is not started in either missing-password case; if immediate start is off,
        // waitingForPassword stays false and setting a password later does not start it either.
        if (!configManager.hasPassword()) {
            waitingForPassword = configManager.isImmediateStart();
            getLogger().warning("=======================================================");
            getLogger().warning(" FancyPanel: no panel password set yet.");
            getLogger().warning(" The panel will NOT start until you run, from the server");
            getLogger().warning(" console (not in-game):");
            getLogger().warning("   /fnp password <password>");
            getLogger().warning("=======================================================");
        } else if (configManager.isImmediateStart()) {
            panelServer.start();
        }

        getLogger().info("FancyPanel enabled.");
    }

    /**
     * Called by the console-only password command once a password is set.
     */
    public void onPasswordSet() {
        // The isRunning check stops a repeated password change, or a panel already running, from
        // calling start a second time.
        if (waitingForPassword && panelServer != null && !panelServer.isRunning()) {
            waitingForPassword = false;
            panelServer.start();
        }
    }

    @Override
    public void onDisable() {
        // Also null when onEnable returned early because the panel is disabled in config.
        if (panelServer != null) {
            panelServer.getSessionManager().flush();
            panelServer.stop();
        }
        if (consoleCapture != null) {
            consoleCapture.uninstall();
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SubUserManager getSubUserManager() {
        return subUserManager;
    }

    public ActivityLog getActivityLog() {
        return activityLog;
    }

    public PanelServer getPanelServer() {
        return panelServer;
    }

    public ConsoleCapture getConsoleCapture() {
        return consoleCapture;
    }

    public ConsoleHistoryService getConsoleHistoryService() {
        return consoleHistoryService;
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public DiscordWebhookService getDiscordWebhookService() {
        return discordWebhookService;
    }
}
