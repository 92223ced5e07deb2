/*
 * Keeps per-player counters (limit hits, blocked builds, highest Y seen) in an in-memory cache
 * backed by stats.yml in the plugin's data folder. The constructor loads the file into the cache.
 * The record and update methods change only the cache. Nothing reaches disk until saveAll or
 * savePlayer copies entries into the YAML configuration and saves it. getStats, hasStats and
 * buildStatsDisplay read from the cache alone.
 */
package fr.garvetro.bedrockheightguard.stats;

import fr.garvetro.bedrockheightguard.BedrockHeightGuardPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Persists per-player statistics in a separate {@code stats.yml} file.
 * Statistics include: limit hits, build blocked attempts, and max Y seen.
 */
public final class StatsManager {

    private final BedrockHeightGuardPlugin plugin;
    private final File dataFile;
    /**
     * Replaced on every load call, and all later writes go into whichever instance is current.
     */
    private FileConfiguration dataConfig;

    /** In-memory cache keyed by player UUID. */
    private final Map<UUID, PlayerStats> cache = new HashMap<>();

    public StatsManager(BedrockHeightGuardPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "stats.yml");
        load();
    }

    // -------------------------------------------------------------------------
    // IO
    // -------------------------------------------------------------------------

    /** Loads the stats file from disk. */
    public void load() {
        // A failure to create the file is only logged, and loading still goes ahead.
        if (!dataFile.exists()) {
            try {
                plugin.getDataFolder().mkdirs();
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create stats.yml: " + e.getMessage());
            }
        }
        // load never clears the cache, so cached players missing from the file stay, and players
        // in the file overwrite their cached entry.
        this.dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        // Pre-load all known entries into cache
        for (String key : dataConfig.getKeys(false)) {
            try {
                // Top-level keys must be UUID strings; a key that fails to parse throws
                // IllegalArgumentException and is skipped.
                UUID uuid = UUID.fromString(key);
                PlayerStats stats = new PlayerStats();
                stats.limitHits    = dataConfig.getInt(key + ".limitHits",    0);
                stats.buildBlocked = dataConfig.getInt(key + ".buildBlocked", 0);
                // This default matches the PlayerStats default, meaning no height has been
                // recorded.
                stats.maxYSeen     = dataConfig.getDouble(key + ".maxYSeen", Double.NEGATIVE_INFINITY);
                cache.put(uuid, stats);
            } catch (IllegalArgumentException ignored) {
                // skip malformed UUIDs
            }
        }
    }

    /** Flushes all cached stats to disk. */
    public void saveAll() {
        // Every cached entry is written first, so the file is saved only once.
        cache.forEach((uuid, stats) -> writeToConfig(uuid, stats));
        persist();
    }

    /** Flushes a single player's stats to disk. */
    public void savePlayer(UUID uuid) {
        PlayerStats stats = cache.get(uuid);
        // A player with no cache entry causes no write at all.
        if (stats == null) return;
        writeToConfig(uuid, stats);
        persist();
    }

    private void writeToConfig(UUID uuid, PlayerStats stats) {
        String key = uuid.toString();
        dataConfig.set(key + ".limitHits",    stats.limitHits);
        dataConfig.set(key + ".buildBlocked", stats.buildBlocked);
        // Negative infinity is stored as YAML's -.inf, so on reload a player with no height still
        // shows as "none".
        dataConfig.set(key + ".maxYSeen",     stats.maxYSeen);
    }

    private void persist() {
        try {
            // Saves the whole configuration, so other players' pending entries in dataConfig are
            // written too.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save stats.yml: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Stat updates
    // -------------------------------------------------------------------------

    public void recordLimitHit(UUID uuid, double y) {
        PlayerStats s = getOrCreate(uuid);
        s.limitHits++;
        // For example, with maxYSeen 120.5 and a hit at 118, limitHits goes up by one and maxYSeen
        // stays 120.5.
        s.maxYSeen = Math.max(s.maxYSeen, y);
    }

    public void recordBuildBlocked(UUID uuid, double y) {
        PlayerStats s = getOrCreate(uuid);
        s.buildBlocked++;
        s.maxYSeen = Math.max(s.maxYSeen, y);
    }

    public void updateMaxY(UUID uuid, double y) {
        // The first getOrCreate call creates the entry if it is absent, and the second returns
        // that same object.
        getOrCreate(uuid).maxYSeen = Math.max(getOrCreate(uuid).maxYSeen, y);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public PlayerStats getStats(UUID uuid) {
        // An unknown player gets a fresh zeroed object that is not stored, so changes made to it
        // are lost.
        return cache.getOrDefault(uuid, new PlayerStats());
    }

    public boolean hasStats(UUID uuid) {
        return cache.containsKey(uuid);
    }

    private PlayerStats getOrCreate(UUID uuid) {
        return cache.computeIfAbsent(uuid, k -> new PlayerStats());
    }

    /**
     * Returns a formatted stats string for display.
     */
    public String buildStatsDisplay(Player target) {
        // hasStats is checked because getStats would return zeros for unknown players rather than
        // report no data.
        if (!hasStats(target.getUniqueId())) {
            return "§eStats for §f" + target.getName() + "§7: no data recorded yet.";
        }
        PlayerStats s = getStats(target.getUniqueId());
        // The int cast truncates toward zero, so 319.9 shows 319.
        return "§e=== BedrockHeightGuard Stats: §f" + target.getName() + " §e===" +
               "\n§7Limit hits: §f" + s.limitHits +
               "\n§7Builds blocked: §f" + s.buildBlocked +
               "\n§7Max Y seen: §f" + (s.maxYSeen > Double.NEGATIVE_INFINITY ? (int) s.maxYSeen : "none");
    }

    // -------------------------------------------------------------------------
    // Data class
    // -------------------------------------------------------------------------

    public static final class PlayerStats {
        public int limitHits    = 0;
        public int buildBlocked = 0;
        /**
         * Starting at negative infinity lets the first Math.max with any real y take that y.
         */
        public double maxYSeen  = Double.NEGATIVE_INFINITY;
    }
}
