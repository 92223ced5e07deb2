/*
 * Wires the plugin together on enable: it writes the default config file if absent, loads
 * configuration, builds the message, stats and hook helpers, then registers the height listener
 * and the command executor. The config manager is reloaded before anything else receives it, so
 * dependents and the startup log line see configured values instead of unset field defaults.
 * Getters expose each helper, and the command handler reads them on every call. On disable, the
 * stats manager's saveAll is called if it was ever created.
 */
package fr.garvetro.bedrockheightguard;

import fr.garvetro.bedrockheightguard.command.BedrockHeightGuardCommand;
import fr.garvetro.bedrockheightguard.config.ConfigManager;
import fr.garvetro.bedrockheightguard.hook.FloodgateHook;
import fr.garvetro.bedrockheightguard.listener.PlayerHeightListener;
import fr.garvetro.bedrockheightguard.message.MessageManager;
import fr.garvetro.bedrockheightguard.stats.StatsManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class BedrockHeightGuardPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private StatsManager statsManager;
    private FloodgateHook floodgateHook;
    private PlayerHeightListener listener;

    @Override
    public void onEnable() {
        // Bukkit copies the bundled config.yml into the data folder only when no file exists
        // there, so edits made by server owners are never overwritten.
        saveDefaultConfig();

        configManager  = new ConfigManager(this);
        // Must run before the log line below and before the message manager and listener get the
        // config manager; otherwise getDefaultMaxY would still return 0.0.
        configManager.reload();

        messageManager = new MessageManager(configManager);
        statsManager   = new StatsManager(this);
        floodgateHook  = new FloodgateHook(this);

        listener = new PlayerHeightListener(
                this, configManager, messageManager, statsManager, floodgateHook);
        getServer().getPluginManager().registerEvents(listener, this);

        PluginCommand cmd = getCommand("bedrockheightguard");
        // getCommand returns null when the command is not declared in plugin.yml; the plugin then
        // keeps running with only the listener active.
        if (cmd != null) {
            BedrockHeightGuardCommand executor = new BedrockHeightGuardCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        getLogger().info("BedrockHeightGuard enabled — default Bedrock limit: "
                + configManager.getDefaultMaxY());
    }

    @Override
    public void onDisable() {
        // Guards against onDisable running after an onEnable that stopped before the stats manager
        // was assigned.
        if (statsManager != null) statsManager.saveAll();
        getLogger().info("BedrockHeightGuard disabled — stats saved.");
    }

    /** Reloads the configuration (called by the reload sub-command). */
    public void reloadPlugin() {
        // Only config values are refreshed; the listener, message and stats instances are kept, so
        // they pick up new values only where they read through the config manager.
        configManager.reload();
        getLogger().info("BedrockHeightGuard configuration reloaded.");
    }

    public ConfigManager    getConfigManager()    { return configManager;    }
    public MessageManager   getMessageManager()   { return messageManager;   }
    public StatsManager     getStatsManager()     { return statsManager;     }
    public FloodgateHook    getFloodgateHook()    { return floodgateHook;    }
    public PlayerHeightListener getListener()     { return listener;         }
}
