/*
 * Handles the /fnp admin command and its tab completion. onCommand checks the fancypanel.admin
 * permission, dispatches on the first argument case-insensitively and hands user and password to
 * helpers that work on the plugin's SubUserManager and ConfigManager; setting a password also
 * calls back into the plugin so a held-back panel can start. Every path replies through msg with a
 * gold prefix. onTabComplete picks candidates from the argument position and first word, then
 * keeps those starting with the word being typed.
 */
package dev.syvaren.fancypanel.commands;

import dev.syvaren.fancypanel.FancyPanel;
import dev.syvaren.fancypanel.auth.Permission;
import dev.syvaren.fancypanel.auth.SubUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;

/**
 * {@code /fnp} command.
 */
public class FnpCommand implements CommandExecutor, TabCompleter {

    private final FancyPanel plugin;

    public FnpCommand(FancyPanel plugin) {
        this.plugin = plugin;
    }

    private void msg(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.GOLD + "[FancyPanel] " + ChatColor.RESET + message);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so without the node even the usage line is withheld.
        if (!sender.hasPermission("fancypanel.admin")) {
            msg(sender, ChatColor.RED + "You don't have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            msg(sender, "Usage: /fnp <stop|port-set|user|permissions|password>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "stop" -> {
                plugin.getPanelServer().stop();
                msg(sender, "Panel stopped. Use a server restart or a future /fnp start to bring it back.");
            }
            case "port-set" -> {
                if (args.length < 2) {
                    msg(sender, "Usage: /fnp port-set <port>");
                    return true;
                }
                try {
                    int port = Integer.parseInt(args[1]);
                    // Out-of-range values reuse NumberFormatException so "0", "70000" and "abc"
                    // all reach the same error message.
                    if (port < 1 || port > 65535) {
                        throw new NumberFormatException();
                    }
                    plugin.getConfigManager().setPort(port);
                    msg(sender, "Panel port set to " + port + ". Restart the panel (or the server) for it to take effect.");
                } catch (NumberFormatException e) {
                    msg(sender, ChatColor.RED + "That's not a valid port (1-65535).");
                }
            }
            case "user" -> handleUser(sender, args);
            case "password" -> handlePassword(sender, args);
            case "permissions" -> {
                if (args.length >= 2 && args[1].equalsIgnoreCase("list")) {
                    msg(sender, "Available permissions: " + Arrays.stream(Permission.values())
                            .map(Enum::name)
                            .collect(Collectors.joining(", ")));
                } else {
                    msg(sender, "Usage: /fnp permissions list");
                }
            }
            default -> msg(sender, "Unknown subcommand. Usage: /fnp <stop|port-set|user|permissions|password>");
        }

        // Always true, so Bukkit never prints the plugin.yml usage text; each branch sends its own
        // usage message instead.
        return true;
    }

    private void handlePassword(CommandSender sender, String[] args) {
        // Only the console passes; players and any other sender type are refused even when they
        // hold fancypanel.admin.
        if (!(sender instanceof ConsoleCommandSender)) {
            msg(sender, ChatColor.RED + "This can only be run from the server console, not in-game or via the panel - even OWNER/OP can't change it this way.");
            return;
        }
        if (args.length < 2 || args[1].isBlank()) {
            msg(sender, "Usage: /fnp password <password>");
            return;
        }
        // Everything after "password" is rejoined with single spaces, so "/fnp password my secret"
        // stores "my secret".
        String newPassword = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        plugin.getConfigManager().setPassword(newPassword);
        msg(sender, "Panel password set. Every registered user now logs in with it.");
        // Comes after setPassword so that, if onPasswordSet starts the panel, a password is
        // already set.
        plugin.onPasswordSet();
    }

    private void handleUser(CommandSender sender, String[] args) {
        if (args.length < 2) {
            msg(sender, "Usage: /fnp user <add|remove> <name> [permission]  OR  /fnp user <name> permission <grant|remove> <permission>");
            return;
        }

        if (args[1].equalsIgnoreCase("add")) {
            if (args.length < 3) {
                msg(sender, "Usage: /fnp user add <name> [permission]");
                return;
            }
            String name = args[2];
            // exists ignores case, so "Steve" is refused when "steve" is stored.
            if (plugin.getSubUserManager().exists(name)) {
                msg(sender, ChatColor.RED + "A sub-user named '" + name + "' already exists.");
                return;
            }
            // A missing permission gives REGULAR, and so does an unknown one because fromString
            // falls back to it: "/fnp user add bob admin" creates bob as REGULAR.
            Permission perm = args.length >= 4 ? Permission.fromString(args[3]) : Permission.REGULAR;
            plugin.getSubUserManager().addUser(name, perm);
            msg(sender, "Created sub-user '" + name + "' with permission " + perm.name() + ".");
            msg(sender, "They log in with username '" + name + "' and the panel's regular password - there's no separate password to give them.");
            return;
        }

        if (args[1].equalsIgnoreCase("remove")) {
            if (args.length < 3) {
                msg(sender, "Usage: /fnp user remove <name>");
                return;
            }
            boolean removed = plugin.getSubUserManager().removeUser(args[2]);
            msg(sender, removed ? "Removed sub-user '" + args[2] + "'." : ChatColor.RED + "No such sub-user.");
            return;
        }

        // Any second word other than add or remove is taken as a username for the permission form.
        String name = args[1];

        // Needs all five words even for remove, whose permission argument is parsed but not used.
        if (args.length >= 5 && args[2].equalsIgnoreCase("permission")) {
            Optional<SubUser> userOpt = plugin.getSubUserManager().get(name);
            if (userOpt.isEmpty()) {
                msg(sender, ChatColor.RED + "No such sub-user.");
                return;
            }
            Permission perm = Permission.fromString(args[4]);
            String action = args[3];
            if (action.equalsIgnoreCase("grant")) {
                plugin.getSubUserManager().setPermission(name, perm);
                msg(sender, "Set '" + name + "' permission to " + perm.name() + ".");
            } else if (action.equalsIgnoreCase("remove")) {
                plugin.getSubUserManager().setPermission(name, Permission.REGULAR);
                msg(sender, "Reset '" + name + "' permission to REGULAR.");
            } else {
                msg(sender, "Usage: /fnp user <name> permission <grant|remove> <permission>");
            }
            return;
        }

        msg(sender, "Usage: /fnp user <name> permission <grant|remove> <permission>");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();

        if (args.length == 1) {
            options.addAll(Arrays.asList("stop", "port-set", "user", "permissions", "password"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("password")) {
            // no completions for the password argument
        } else if (args.length == 2 && args[0].equalsIgnoreCase("user")) {
            options.addAll(Arrays.asList("add", "remove"));
            // Usernames are offered next to add and remove because the second word may also be a
            // name for the permission form.
            for (SubUser u : plugin.getSubUserManager().all()) {
                options.add(u.getUsername());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("permissions")) {
            options.add("list");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("user")) {
            options.add("permission");
        } else if (args.length == 4 && args[0].equalsIgnoreCase("user")) {
            options.addAll(Arrays.asList("grant", "remove"));
        } else if (args.length == 5 && args[0].equalsIgnoreCase("user")) {
            for (Permission p : Permission.values()) {
                options.add(p.name());
            }
        }

        // Case-insensitive prefix filter on the last word; when that word is empty, every option
        // is kept.
        String current = args[args.length - 1].toLowerCase();
        return options.stream()
                .filter(o -> o.toLowerCase().startsWith(current))
                .collect(Collectors.toList());
    }
}
