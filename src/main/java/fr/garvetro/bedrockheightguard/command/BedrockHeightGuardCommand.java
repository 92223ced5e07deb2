/*
 * Handles the admin command and its tab completion, both gated by one permission node. onCommand
 * shows help when no argument is given, then dispatches on the lower-cased first argument to a
 * handler. The check, stats and togglewarnings handlers resolve a target player and delegate the
 * text or state change to the listener, which is fetched from the plugin on each call. Every path
 * returns true, so Bukkit never falls back to printing the command's usage string.
 */
package fr.garvetro.bedrockheightguard.command;

import fr.garvetro.bedrockheightguard.BedrockHeightGuardPlugin;
import fr.garvetro.bedrockheightguard.config.ConfigManager;
import fr.garvetro.bedrockheightguard.listener.PlayerHeightListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /bedrockheightguard command.
 *
 * Sub-commands:
 *   reload                  — Reload the configuration from disk
 *   info                    — Display current configuration overview
 *   check [player]          — Inspect height data for a player
 *   stats [player]          — Display violation statistics for a player
 *   togglewarnings [player] — Toggle warning messages for a player
 */
public final class BedrockHeightGuardCommand implements CommandExecutor, TabCompleter {

    /**
     * Drives first-argument tab completion, so a new sub-command needs an entry here as well as a
     * switch case and a help line.
     */
    private static final List<String> SUBCOMMANDS =
            Arrays.asList("reload", "info", "check", "stats", "togglewarnings");
    /**
     * The same node gates both command execution and tab completion.
     */
    private static final String PERMISSION = "bedrockheightguard.admin";

    private final BedrockHeightGuardPlugin plugin;

    public BedrockHeightGuardCommand(BedrockHeightGuardPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // Checked before the help text, so senders without permission learn nothing about the
        // sub-commands.
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        PlayerHeightListener listener = plugin.getListener();

        // Lower-casing lets "Reload" and "RELOAD" match; each handler's boolean becomes the
        // command result.
        return switch (args[0].toLowerCase()) {
            case "reload"         -> handleReload(sender);
            case "info"           -> handleInfo(sender);
            case "check"          -> handleCheck(sender, label, args, listener);
            case "stats"          -> handleStats(sender, label, args, listener);
            case "togglewarnings" -> handleToggleWarnings(sender, label, args, listener);
            default -> {
                sender.sendMessage("§cUnknown subcommand. Use /§e" + label + " §cfor help.");
                yield true;
            }
        };
    }

    // ── Sub-command handlers ──────────────────────────────────────────────────

    private boolean handleReload(CommandSender sender) {
        plugin.reloadPlugin();
        sender.sendMessage("§aBedrockHeightGuard configuration reloaded successfully.");
        return true;
    }

    private boolean handleInfo(CommandSender sender) {
        ConfigManager cfg = plugin.getConfigManager();
        sender.sendMessage("§e=== BedrockHeightGuard Info ===");
        sender.sendMessage("§7Default max Y: §f" + cfg.getDefaultMaxY());
        sender.sendMessage("§7Min Y check: §f" + yn(cfg.isMinYEnabled()));
        sender.sendMessage("§7World filter: §f" + yn(cfg.isWorldFilterEnabled()));
        if (cfg.isWorldFilterEnabled()) {
            sender.sendMessage("§7Limited worlds: §f" + String.join(", ", cfg.getApplyWorlds()));
        }
        sender.sendMessage("§7Build blocking: §f" + yn(cfg.isBlockBuildingAboveLimit()));
        sender.sendMessage("§7Movement check: §f" + yn(cfg.isMovementCheckEnabled()));
        sender.sendMessage("§7Action bar: §f" + yn(cfg.isUseActionBar()));
        sender.sendMessage("§7Warn at Y: §f" + cfg.getWarnAtY());
        sender.sendMessage("§7Fix on join: §f" + yn(cfg.isFixOnJoin()));
        sender.sendMessage("§7Staff notify: §f" + yn(cfg.isStaffNotify()));
        sender.sendMessage("§7Log to console: §f" + yn(cfg.isLogToConsole()));
        sender.sendMessage("§7Teleport on violation: §f" + yn(cfg.isTpEnabled()));
        return true;
    }

    private boolean handleCheck(CommandSender sender, String label,
                                String[] args, PlayerHeightListener listener) {
        // Index 1 is the optional name after the sub-command: "check Steve" looks up an online
        // player named Steve, while plain "check" targets the sender. An offline name, or the
        // console with no name, yields null and the usage hint.
        Player target = resolveTarget(sender, args, 1);
        if (target == null) {
            sender.sendMessage("§cSpecify a player: /§e" + label + " check <player>");
            return true;
        }
        sender.sendMessage(listener.buildCheckDisplay(target));
        return true;
    }

    private boolean handleStats(CommandSender sender, String label,
                                String[] args, PlayerHeightListener listener) {
        Player target = resolveTarget(sender, args, 1);
        if (target == null) {
            sender.sendMessage("§cSpecify a player: /§e" + label + " stats <player>");
            return true;
        }
        sender.sendMessage(listener.buildStatsDisplay(target));
        return true;
    }

    private boolean handleToggleWarnings(CommandSender sender, String label,
                                         String[] args, PlayerHeightListener listener) {
        Player target = resolveTarget(sender, args, 1);
        if (target == null) {
            sender.sendMessage("§cSpecify a player: /§e" + label + " togglewarnings <player>");
            return true;
        }
        // toggleWarnings returns the new state, with true meaning warnings are now on.
        boolean enabled = listener.toggleWarnings(target.getUniqueId());
        String state = enabled ? "§2enabled" : "§cdisabled";
        sender.sendMessage("§aWarnings for §f" + target.getName() + "§a are now " + state + "§a.");
        // Skips the second notice when players toggle their own warnings, since the line above
        // already told them.
        if (!sender.equals(target)) {
            target.sendMessage("§eYour height warnings have been " + state + "§e by an administrator.");
        }
        return true;
    }

    // ── TabCompleter ──────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        // Returns no suggestions at all, so the sub-command names stay hidden from players without
        // permission.
        if (!sender.hasPermission(PERMISSION)) return Collections.emptyList();

        if (args.length == 1) {
            // Prefix match on the lower-cased input: "st" gives [stats], and an empty first
            // argument gives all five.
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Player-name completion is offered only for the sub-commands that take a player
            // argument.
            if (sub.equals("check") || sub.equals("stats") || sub.equals("togglewarnings")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("§e=== BedrockHeightGuard Help ===");
        sender.sendMessage("§e/" + label + " reload §7— Reload the configuration file");
        sender.sendMessage("§e/" + label + " info §7— Display configuration overview");
        sender.sendMessage("§e/" + label + " check [player] §7— Inspect height data for a player");
        sender.sendMessage("§e/" + label + " stats [player] §7— Display violation stats for a player");
        sender.sendMessage("§e/" + label + " togglewarnings [player] §7— Toggle warning messages for a player");
    }

    /**
     * Resolves the player from command arguments.
     * If args.length > index, the specified player must be online.
     * Otherwise, the sender must be a player.
     */
    private Player resolveTarget(CommandSender sender, String[] args, int index) {
        // An explicit name wins even when the sender is a player, so staff can inspect others; a
        // name that matches no online player returns null.
        if (args.length > index) {
            return Bukkit.getPlayerExact(args[index]);
        }
        // Console and command blocks are not players, so without a name argument they fall through
        // to null.
        if (sender instanceof Player p) return p;
        return null;
    }

    private String yn(boolean value) {
        return value ? "yes" : "no";
    }
}
