/*
 * Detects whether a player joined through Floodgate by calling its API through reflection, so the
 * plugin loads even without Floodgate present. The constructor resolves the API handle once, and
 * isBedrock reuses it on every check, reporting false whenever that lookup failed.
 */
package fr.garvetro.bedrockheightguard.hook;

import fr.garvetro.bedrockheightguard.BedrockHeightGuardPlugin;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class FloodgateHook {

    private final Object api;
    private final Method isFloodgatePlayer;
    private final boolean available;

    /**
     * Looks up Floodgate's public API (FloodgateApi.getInstance().isFloodgatePlayer(uuid))
     * via reflection. If Floodgate is missing or incompatible, Bedrock detection
     * stays disabled instead of failing.
     */
    public FloodgateHook(BedrockHeightGuardPlugin plugin) {
        Object tempApi = null;
        Method tempMethod = null;
        boolean tempAvail = false;

        try {
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            // getInstance is static, so it is invoked with a null receiver.
            tempApi = apiClass.getMethod("getInstance").invoke(null);
            tempMethod = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            tempAvail = true;
            plugin.getLogger().info("Floodgate integration active.");
        } catch (Exception e) {
            plugin.getLogger().warning("Floodgate not found or incompatible — Bedrock enforcement disabled.");
        }

        this.api = tempApi;
        this.isFloodgatePlayer = tempMethod;
        this.available = tempAvail;
    }

    public boolean isBedrock(Player player) {
        if (!available) return false;
        try {
            // The reflective result is unboxed to boolean; any invocation failure counts as a
            // non-Bedrock player.
            return (boolean) isFloodgatePlayer.invoke(api, player.getUniqueId());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAvailable() {
        return available;
    }
}
