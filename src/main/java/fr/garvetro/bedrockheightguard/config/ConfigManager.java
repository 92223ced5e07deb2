/*
 * Reads config.yml into cached fields on each reload and serves them through getters, so no other
 * code touches the YAML directly. reload re-reads the file from disk, fills the scalar settings
 * with built-in defaults for missing keys, then rebuilds the world filter, the per-world limit
 * maps and the gamemode set. World names are lower-cased both when stored and when looked up, so
 * matches ignore case. Getters return whatever the last reload left, so reload must run before any
 * getter is used.
 */
package fr.garvetro.bedrockheightguard.config;

import fr.garvetro.bedrockheightguard.BedrockHeightGuardPlugin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Loads and exposes all values from config.yml via typed accessors.
 *
 * Call {@link #reload()} to refresh cached values.
 */
public final class ConfigManager {

    /**
     * Used to re-read and fetch the YAML and to log unknown gamemode keys.
     */
    private final BedrockHeightGuardPlugin plugin;

    // ── Y limits ──────────────────────────────────────────────────────────────
    private double defaultMaxY;
    /**
     * Only consulted while minYEnabled is true; otherwise getMinYFor ignores it.
     */
    private double defaultMinY;
    private boolean minYEnabled;
    /**
     * Keys are lower-cased world names. The map is final and cleared and refilled on each reload,
     * so the instance never changes.
     */
    private final Map<String, Double> perWorldMaxLimits = new HashMap<>();
    private final Map<String, Double> perWorldMinLimits = new HashMap<>();

    // ── World filter ──────────────────────────────────────────────────────────
    private boolean worldFilterEnabled;
    /**
     * An empty set means the filter is off; after a non-empty load it holds an unmodifiable,
     * lower-cased copy.
     */
    private Set<String> applyWorlds = Collections.emptySet();

    // ── Messages ──────────────────────────────────────────────────────────────
    private String prefix;
    private String limitMessage;
    private String buildBlockedMessage;
    private String warnMessage;
    private String staffNotifyMessage;

    // ── Features ──────────────────────────────────────────────────────────────
    private boolean movementCheckEnabled;
    private boolean blockBuildingAboveLimit;
    /**
     * In milliseconds; the default of 2000 means two seconds.
     */
    private long    messageCooldownMs;
    private boolean useActionBar;
    /**
     * Its default is derived from defaultMaxY during reload rather than being a fixed constant.
     */
    private double  warnAtY;

    // ── Bypass / staff ────────────────────────────────────────────────────────
    private String  bypassPermission;
    private boolean staffNotify;
    private String  staffNotifyPermission;

    // ── Logging ───────────────────────────────────────────────────────────────
    private boolean logToConsole;

    // ── Teleport ──────────────────────────────────────────────────────────────
    private boolean tpEnabled;
    private String  tpWorldName;
    private double  tpX, tpY, tpZ;
    private float   tpYaw, tpPitch;

    // ── Fix on join ───────────────────────────────────────────────────────────
    private boolean fixOnJoin;

    // ── Title ─────────────────────────────────────────────────────────────────
    private boolean sendTitleOnFirstViolation;
    private String  titleMain;
    private String  titleSubtitle;
    private long    titleFadeInMs, titleStayMs, titleFadeOutMs;

    // ── Toggle ────────────────────────────────────────────────────────────────
    private boolean warningsEnabledByDefault;

    // ── Extra gamemodes ───────────────────────────────────────────────────────
    private Set<GameMode> enforcedGamemodes = EnumSet.noneOf(GameMode.class);

    public ConfigManager(BedrockHeightGuardPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Load ──────────────────────────────────────────────────────────────────

    public void reload() {
        // Re-reads the file from disk; without it getConfig would return the copy already in
        // memory and edits would be ignored.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        // Read first because the warn-at-y and teleport y defaults derive from it: with max 512,
        // warn-at-y defaults to 492 and the teleport y to 502.
        defaultMaxY = config.getDouble("max-bedrock-y", 512.0);
        minYEnabled = config.getBoolean("enable-min-y-check", false);
        // Read even while the check is disabled, so it also serves as the fallback for per-world
        // min entries.
        defaultMinY = config.getDouble("min-bedrock-y", -64.0);

        // Missing message keys become empty strings, not null.
        prefix              = config.getString("prefix",               "");
        limitMessage        = config.getString("limit-message",        "");
        buildBlockedMessage = config.getString("build-blocked-message","");
        warnMessage         = config.getString("warn-message",         "");
        staffNotifyMessage  = config.getString("staff-notify-message", "");

        movementCheckEnabled        = config.getBoolean("movement-check-enabled",        true);
        blockBuildingAboveLimit     = config.getBoolean("block-building-above-limit",     true);
        messageCooldownMs           = config.getLong   ("message-cooldown-ms",            2000L);
        useActionBar                = config.getBoolean("use-actionbar",                  true);
        warnAtY                     = config.getDouble ("warn-at-y",                      defaultMaxY - 20.0);

        bypassPermission            = config.getString ("bypass-permission",              "bedrockheightguard.bypass");
        staffNotify                 = config.getBoolean("staff-notify",                   true);
        staffNotifyPermission       = config.getString ("staff-notify-permission",        "bedrockheightguard.notify");
        logToConsole                = config.getBoolean("log-to-console",                 false);

        tpEnabled   = config.getBoolean("teleport-on-violation.enabled", false);
        tpWorldName = config.getString ("teleport-on-violation.world",   "");
        tpX         = config.getDouble ("teleport-on-violation.x",       0.5);
        tpY         = config.getDouble ("teleport-on-violation.y",       defaultMaxY - 10.0);
        tpZ         = config.getDouble ("teleport-on-violation.z",       0.5);
        // Read as doubles and narrowed to float, the type Bukkit's Location uses for yaw and
        // pitch.
        tpYaw       = (float) config.getDouble("teleport-on-violation.yaw",   0.0);
        tpPitch     = (float) config.getDouble("teleport-on-violation.pitch", 0.0);

        fixOnJoin                    = config.getBoolean("fix-on-join",                       true);
        sendTitleOnFirstViolation    = config.getBoolean("send-title-on-first-violation",     true);
        titleMain                    = config.getString ("title-main",     "§cHeight limit reached");
        // The %maxy% placeholder is kept as literal text here; no substitution happens in this
        // class.
        titleSubtitle                = config.getString ("title-subtitle", "§7You are restricted to Y=%maxy% on Bedrock.");
        titleFadeInMs                = config.getLong   ("title-fade-in-ms",  500L);
        titleStayMs                  = config.getLong   ("title-stay-ms",    3000L);
        titleFadeOutMs               = config.getLong   ("title-fade-out-ms", 500L);

        warningsEnabledByDefault     = config.getBoolean("warnings-enabled-by-default", true);

        // These run last because the per-world maps fall back to defaultMaxY and defaultMinY,
        // which must already hold this reload's values.
        loadWorldFilter(config);
        loadPerWorldLimits(config);
        loadGamemodes(config);
    }

    private void loadWorldFilter(FileConfiguration config) {
        List<String> worlds = config.getStringList("apply-only-in-worlds");
        // A missing or empty list turns the filter off instead of producing a filter that matches
        // no world.
        if (worlds == null || worlds.isEmpty()) {
            applyWorlds = Collections.emptySet();
            worldFilterEnabled = false;
            return;
        }
        Set<String> tmp = new HashSet<>();
        // Nulls are skipped and names lower-cased, so "World" and "world" collapse into one entry.
        worlds.stream().filter(Objects::nonNull).map(String::toLowerCase).forEach(tmp::add);
        applyWorlds = Collections.unmodifiableSet(tmp);
        worldFilterEnabled = true;
    }

    private void loadPerWorldLimits(FileConfiguration config) {
        // Cleared first so that worlds removed from the file do not keep limits from an earlier
        // reload.
        perWorldMaxLimits.clear();
        ConfigurationSection maxSection = config.getConfigurationSection("per-world-limits");
        if (maxSection != null) {
            // getKeys(false) takes only direct children; a non-numeric value falls back to the
            // global max. For example, "Nether: 128" is stored as "nether" mapped to 128.0.
            maxSection.getKeys(false)
                    .forEach(k -> perWorldMaxLimits.put(k.toLowerCase(),
                            maxSection.getDouble(k, defaultMaxY)));
        }

        perWorldMinLimits.clear();
        ConfigurationSection minSection = config.getConfigurationSection("per-world-min-limits");
        if (minSection != null) {
            // Same scheme as the max map, falling back to defaultMinY; entries are stored even
            // while the min check is disabled.
            minSection.getKeys(false)
                    .forEach(k -> perWorldMinLimits.put(k.toLowerCase(),
                            minSection.getDouble(k, defaultMinY)));
        }
    }

    private void loadGamemodes(FileConfiguration config) {
        // Cleared so that modes removed or set to false do not survive a reload.
        enforcedGamemodes.clear();
        ConfigurationSection section = config.getConfigurationSection("enforce-gamemodes");
        if (section == null) return;
        section.getKeys(false).forEach(key -> {
            try {
                // Locale.ROOT keeps upper-casing independent of the server locale, so "creative"
                // becomes CREATIVE. Unknown names throw, are logged, and the remaining keys are
                // still processed.
                GameMode gm = GameMode.valueOf(key.toUpperCase(Locale.ROOT));
                // A non-boolean value counts as true; only an explicit false leaves the mode out.
                if (section.getBoolean(key, true)) enforcedGamemodes.add(gm);
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Unknown gamemode in config: " + key);
            }
        });
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    public double getDefaultMaxY()  { return defaultMaxY;  }
    public double getDefaultMinY()  { return defaultMinY;  }
    public boolean isMinYEnabled()  { return minYEnabled;  }

    public double getMaxYFor(String world) {
        // The world name must be non-null; "World_Nether" looks up "world_nether", and an unlisted
        // world gets the default max.
        return perWorldMaxLimits.getOrDefault(world.toLowerCase(), defaultMaxY);
    }

    public double getMinYFor(String world) {
        // Negative infinity means no finite Y is ever below the limit, so callers need no separate
        // enabled check.
        if (!minYEnabled) return Double.NEGATIVE_INFINITY;
        return perWorldMinLimits.getOrDefault(world.toLowerCase(), defaultMinY);
    }

    public boolean isWorldFilterEnabled() { return worldFilterEnabled; }
    public Set<String> getApplyWorlds()   { return applyWorlds; }

    public String getPrefix()              { return prefix;                }
    public String getLimitMessage()        { return limitMessage;          }
    public String getBuildBlockedMessage() { return buildBlockedMessage;   }
    public String getWarnMessage()         { return warnMessage;           }
    public String getStaffNotifyMessage()  { return staffNotifyMessage;    }

    public boolean isMovementCheckEnabled()   { return movementCheckEnabled;    }
    public boolean isBlockBuildingAboveLimit() { return blockBuildingAboveLimit; }
    public long    getMessageCooldownMs()      { return messageCooldownMs;      }
    public boolean isUseActionBar()            { return useActionBar;           }
    public double  getWarnAtY()                { return warnAtY;                }

    public String  getBypassPermission()       { return bypassPermission;       }
    public boolean isStaffNotify()             { return staffNotify;            }
    public String  getStaffNotifyPermission()  { return staffNotifyPermission;  }
    public boolean isLogToConsole()            { return logToConsole;           }

    public boolean isTpEnabled()    { return tpEnabled;   }
    public String  getTpWorldName() { return tpWorldName; }
    public double  getTpX()         { return tpX;         }
    public double  getTpY()         { return tpY;         }
    public double  getTpZ()         { return tpZ;         }
    public float   getTpYaw()       { return tpYaw;       }
    public float   getTpPitch()     { return tpPitch;     }

    public boolean isFixOnJoin()                   { return fixOnJoin;                 }
    public boolean isSendTitleOnFirstViolation()   { return sendTitleOnFirstViolation; }
    public String  getTitleMain()                  { return titleMain;                 }
    public String  getTitleSubtitle()              { return titleSubtitle;             }
    public long    getTitleFadeInMs()              { return titleFadeInMs;             }
    public long    getTitleStayMs()                { return titleStayMs;               }
    public long    getTitleFadeOutMs()             { return titleFadeOutMs;            }

    public boolean isWarningsEnabledByDefault()    { return warningsEnabledByDefault;  }
    /**
     * Read-only view of the live set, so callers cannot alter it but still see changes made by
     * later reloads.
     */
    public Set<GameMode> getEnforcedGamemodes()    { return Collections.unmodifiableSet(enforcedGamemodes); }
}
