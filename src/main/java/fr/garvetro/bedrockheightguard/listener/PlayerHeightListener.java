/*
 * Keeps Bedrock players, as reported by FloodgateHook, within a per-world vertical band by
 * reacting to join, move, teleport and block events. Each handler first passes shouldEnforce, then
 * compares Y with the world's maximum and optional minimum from ConfigManager. Violations either
 * clamp the position or send the player to a configured point, while block actions outside the
 * band are cancelled. Violations feed StatsManager and trigger player messages through
 * MessageManager, gated by per-player warning toggles and its cooldown, plus optional staff
 * broadcasts. Two in-memory UUID sets hold warning toggles and title state, and quit clears the
 * title state and cooldown and saves stats.
 */
package fr.garvetro.bedrockheightguard.listener;

import fr.garvetro.bedrockheightguard.BedrockHeightGuardPlugin;
import fr.garvetro.bedrockheightguard.config.ConfigManager;
import fr.garvetro.bedrockheightguard.hook.FloodgateHook;
import fr.garvetro.bedrockheightguard.message.MessageManager;
import fr.garvetro.bedrockheightguard.stats.StatsManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class PlayerHeightListener implements Listener {

    /**
     * Turns strings carrying § colour codes into Adventure components for staff messages.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final BedrockHeightGuardPlugin plugin;
    private final ConfigManager config;
    private final MessageManager messages;
    private final StatsManager stats;
    private final FloodgateHook floodgate;

    // Players who have flipped their warnings away from warnings-enabled-by-default
    private final Set<UUID> warningsToggled = new HashSet<>();

    // Players who have already received their one-time title (if feature enabled)
    private final Set<UUID> titleSent = new HashSet<>();

    public PlayerHeightListener(BedrockHeightGuardPlugin plugin, ConfigManager config,
                                MessageManager messages, StatsManager stats, FloodgateHook floodgate) {
        this.plugin    = plugin;
        this.config    = config;
        this.messages  = messages;
        this.stats     = stats;
        this.floodgate = floodgate;
    }

    private boolean shouldEnforce(Player player, World world) {
        // All four conditions must hold, and the Floodgate check short-circuits first, so
        // non-Bedrock players exit before any permission, gamemode or world lookup.
        return floodgate.isBedrock(player) && !hasBypass(player)
            && isGamemodeEnforced(player) && isInLimitedWorld(world);
    }

    private boolean hasBypass(Player player) {
        String perm = config.getBypassPermission();
        // A null or empty bypass permission means no one bypasses.
        return perm != null && !perm.isEmpty() && player.hasPermission(perm);
    }

    private boolean isInLimitedWorld(World world) {
        if (world == null) return false;
        // With the filter off, every non-null world is limited.
        if (!config.isWorldFilterEnabled()) return true;
        // ConfigManager lowercases the configured names on load, so lowercasing the world name
        // here makes the match case-insensitive.
        return config.getApplyWorlds().contains(world.getName().toLowerCase());
    }

    private boolean isGamemodeEnforced(Player player) {
        Set<GameMode> enforced = config.getEnforcedGamemodes();
        // An empty enforced set means every gamemode is enforced.
        return enforced.isEmpty() || enforced.contains(player.getGameMode());
    }

    private boolean areWarningsEnabled(Player player) {
        // Membership in the set inverts the default: with warnings on by default a toggled player
        // gets false, and with them off by default a toggled player gets true.
        return config.isWarningsEnabledByDefault() != warningsToggled.contains(player.getUniqueId());
    }

    /**
     * Returns the new state: true when warnings are now on. The set lives in memory only and is
     * never cleared on quit.
     */
    public boolean toggleWarnings(UUID uuid) {
        if (warningsToggled.contains(uuid)) {
            warningsToggled.remove(uuid);
            return config.isWarningsEnabledByDefault(); // back to the default
        }
        warningsToggled.add(uuid);
        return !config.isWarningsEnabledByDefault(); // flipped from the default
    }

    /**
     * Limits are resolved per world by name through ConfigManager on each call.
     */
    private double maxY(World world) { return config.getMaxYFor(world.getName()); }
    private double minY(World world) { return config.getMinYFor(world.getName()); }

    private boolean isAboveMax(double y, double maxY) { return y > maxY; }
    private boolean isBelowMin(double y, double minY) {
        // The minimum only counts when enabled in config; the maximum check has no such switch.
        return config.isMinYEnabled() && y < minY;
    }

    private void handleViolation(Player player, double limitY, double currentY) {
        // Stats are recorded on every violation, even when the message is suppressed by a toggle
        // or the cooldown.
        stats.recordLimitHit(player.getUniqueId(), currentY);

        if (areWarningsEnabled(player) && !messages.isOnCooldown(player)) {
            String msg = messages.format(config.getLimitMessage(), player, limitY, currentY);
            messages.send(player, msg);
        }

        // One-time title (first limit hit since joining, if feature enabled)
        if (config.isSendTitleOnFirstViolation() && titleSent.add(player.getUniqueId())) {
            messages.sendTitle(player,
                messages.format(config.getTitleMain(), player, limitY, currentY),
                messages.format(config.getTitleSubtitle(), player, limitY, currentY));
        }

        // Staff notification ignores the player's warning toggle and cooldown.
        notifyStaff(player, limitY, currentY);
    }

    private void handleBuildBlocked(Player player, double limitY, double blockY) {
        stats.recordBuildBlocked(player.getUniqueId(), blockY);

        // Unlike handleViolation, a blocked build never produces a title or a staff notice.
        if (!areWarningsEnabled(player) || messages.isOnCooldown(player)) return;
        messages.send(player, messages.format(config.getBuildBlockedMessage(), player, limitY, blockY));
    }

    private void notifyStaff(Player player, double limitY, double currentY) {
        if (!config.isStaffNotify()) return;

        String base = config.getStaffNotifyMessage();
        if (base == null || base.isEmpty()) return;

        String formatted = messages.format(base, player, limitY, currentY);
        // The prefix is added only for in-game staff; the console line uses the unprefixed text.
        String full = config.getPrefix() + formatted;

        // Every online player except the violator receives it when the permission is null or
        // empty; otherwise only holders of that permission do.
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> !p.equals(player))
            .filter(p -> {
                String perm = config.getStaffNotifyPermission();
                return perm == null || perm.isEmpty() || p.hasPermission(perm);
            })
            .forEach(p -> p.sendMessage(LEGACY.deserialize(full)));

        if (config.isLogToConsole()) {
            // Drops each § together with the character after it, so colour codes do not reach the
            // log.
            plugin.getLogger().info(formatted.replaceAll("§.", ""));
        }
    }

    private void maybeSendProximityWarn(Player player, double limitY, double y) {
        String msg = config.getWarnMessage();
        if (msg == null || msg.isEmpty()) return;
        if (!areWarningsEnabled(player)) return;
        // Warns only within [warnAtY, limitY): with warnAtY 250 and a limit of 256, y 252 warns
        // but 249 and 256 do not. Only the upper limit is passed in, so nothing warns near the
        // minimum.
        if (y < config.getWarnAtY() || y >= limitY) return;
        if (messages.isOnCooldown(player)) return;
        messages.send(player, messages.format(msg, player, limitY, y));
    }

    /**
     * With teleport configured, the player goes to the fixed point whichever limit was crossed;
     * otherwise only Y is clamped while X, Z and facing stay, e.g. y 300 with max 256 becomes 256.
     */
    private Location resolveDestination(Location origin, double maxY, double minY, World world) {
        if (config.isTpEnabled()) {
            return buildTpTarget(world);
        }
        Location dest = origin.clone();
        if (origin.getY() > maxY) {
            dest.setY(maxY);
        } else if (config.isMinYEnabled() && origin.getY() < minY) {
            dest.setY(minY);
        }
        return dest;
    }

    /**
     * Falls back to the player's current world when the configured name is empty or that world is
     * not loaded.
     */
    private Location buildTpTarget(World current) {
        World target = current;
        String name = config.getTpWorldName();
        if (name != null && !name.isEmpty()) {
            World w = plugin.getServer().getWorld(name);
            if (w != null) target = w;
        }
        return new Location(target, config.getTpX(), config.getTpY(), config.getTpZ(),
            config.getTpYaw(), config.getTpPitch());
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!config.isFixOnJoin()) return;
        Player player = event.getPlayer();
        World world = player.getWorld();
        if (!shouldEnforce(player, world)) return;

        // The copy is edited and teleported only if a limit was crossed.
        Location loc = player.getLocation().clone();
        double maxY = maxY(world), minY = minY(world);
        boolean moved = false;

        // Both clamps run in turn, so the minimum check sees the already clamped Y. Join always
        // clamps in place and ignores the teleport-to-point setting.
        if (loc.getY() > maxY) { loc.setY(maxY); moved = true; }
        if (config.isMinYEnabled() && loc.getY() < minY) { loc.setY(minY); moved = true; }

        if (moved) player.teleport(loc);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!config.isMovementCheckEnabled()) return;
        Location to = event.getTo();
        if (to == null) return;
        // Moves within the same block, including pure head rotation, are skipped, so a fractional
        // limit inside one block is only checked once the block coordinates change.
        if (event.getFrom().getBlockX() == to.getBlockX()
                && event.getFrom().getBlockY() == to.getBlockY()
                && event.getFrom().getBlockZ() == to.getBlockZ()) return;

        Player player = event.getPlayer();
        World world = to.getWorld();
        if (!shouldEnforce(player, world)) return;

        double maxY = maxY(world), minY = minY(world), y = to.getY();

        // The peak Y is recorded before the limit check, so an over-limit position still counts
        // toward it.
        stats.updateMaxY(player.getUniqueId(), y);

        if (isAboveMax(y, maxY) || isBelowMin(y, minY)) {
            Location dest = resolveDestination(to, maxY, minY, world);
            // Replacing the destination keeps the player out of the forbidden position.
            event.setTo(dest);
            // The limit is chosen from the original Y, while the reported current Y is the
            // destination's: the clamped limit, or the teleport point's Y.
            handleViolation(player, isAboveMax(y, maxY) ? maxY : minY, dest.getY());
        } else {
            maybeSendProximityWarn(player, maxY, y);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Teleports share the movement switch and, unlike moves, are checked even when the block
        // coordinates are unchanged.
        if (!config.isMovementCheckEnabled()) return;
        Location to = event.getTo();
        if (to == null) return;

        Player player = event.getPlayer();
        World world = to.getWorld();
        if (!shouldEnforce(player, world)) return;

        double maxY = maxY(world), minY = minY(world), y = to.getY();

        stats.updateMaxY(player.getUniqueId(), y);

        if (isAboveMax(y, maxY) || isBelowMin(y, minY)) {
            Location dest = resolveDestination(to, maxY, minY, world);
            event.setTo(dest);
            handleViolation(player, isAboveMax(y, maxY) ? maxY : minY, dest.getY());
        } else {
            maybeSendProximityWarn(player, maxY, y);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // This one setting guards both the upper limit and the enabled lower limit.
        if (!config.isBlockBuildingAboveLimit()) return;

        Player player = event.getPlayer();
        World world = event.getBlock().getWorld();
        if (!shouldEnforce(player, world)) return;

        double maxY = maxY(world), minY = minY(world);
        // The int block Y is compared with a double limit, e.g. max 256.0 blocks a placement at
        // 257 but allows 256.
        int y = event.getBlock().getY();

        if (isAboveMax(y, maxY) || isBelowMin(y, minY)) {
            event.setCancelled(true);
            handleBuildBlocked(player, isAboveMax(y, maxY) ? maxY : minY, y);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Breaking follows the same rule as placing.
        if (!config.isBlockBuildingAboveLimit()) return;

        Player player = event.getPlayer();
        World world = event.getBlock().getWorld();
        if (!shouldEnforce(player, world)) return;

        double maxY = maxY(world), minY = minY(world);
        int y = event.getBlock().getY();

        if (isAboveMax(y, maxY) || isBelowMin(y, minY)) {
            event.setCancelled(true);
            handleBuildBlocked(player, isAboveMax(y, maxY) ? maxY : minY, y);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Cooldown and title state last one session, so the title can show again after a rejoin;
        // stats are persisted here.
        messages.clearCooldown(uuid);
        titleSent.remove(uuid);
        stats.savePlayer(uuid);
    }

    /** Check command output */
    public String buildCheckDisplay(Player target) {
        World world = target.getWorld();
        double maxY = maxY(world), minY = minY(world);
        // Y values are cast to int, truncating toward zero, e.g. -3.7 shows as -3 and 255.9 as
        // 255. The report ignores the world filter, and the min line appears only when the minimum
        // is enabled.
        return "§e=== BedrockHeightGuard Check: §f" + target.getName() + " §e===\n"
            + "§7Bedrock client: §f" + (floodgate.isBedrock(target) ? "yes" : "no") + "\n"
            + "§7World: §f" + world.getName() + "\n"
            + "§7Current Y: §f" + (int) target.getLocation().getY() + "\n"
            + "§7Max limit: §f" + (int) maxY + "\n"
            + (config.isMinYEnabled() ? "§7Min limit: §f" + (int) minY + "\n" : "")
            + "§7Gamemode enforced: §f" + (isGamemodeEnforced(target) ? "yes" : "no") + "\n"
            + "§7Bypass active: §f" + (hasBypass(target) ? "yes" : "no") + "\n"
            + "§7Warnings: §f" + (areWarningsEnabled(target) ? "enabled" : "disabled");
    }

    /** Stats command output */
    public String buildStatsDisplay(Player target) {
        return stats.buildStatsDisplay(target);
    }

    public double getDefaultMaxBedrockY()      { return config.getDefaultMaxY(); }
    public boolean isWorldFilterEnabled()      { return config.isWorldFilterEnabled(); }
    /**
     * Wraps the config's set in a read-only view, so callers cannot alter it through this getter.
     */
    public Set<String> getApplyWorlds()        { return Collections.unmodifiableSet(config.getApplyWorlds()); }
    public boolean isBlockBuildingAboveLimit() { return config.isBlockBuildingAboveLimit(); }
    public boolean isMovementCheckEnabled()    { return config.isMovementCheckEnabled(); }
    public boolean isUseActionBar()            { return config.isUseActionBar(); }
    public double  getWarnAtY()               { return config.getWarnAtY(); }
    public boolean isFixOnJoin()              { return config.isFixOnJoin(); }
}
