package fr.garvetro.bedrockheightguard.message;

import fr.garvetro.bedrockheightguard.config.ConfigManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

/**
 * Formats and sends all plugin messages using Adventure components.
 * Supports action bar, chat, and title delivery.
 * Enforces per-player message cooldowns.
 */
public final class MessageManager {

    /**
     * Section-sign serializer, so templates and prefix use legacy colour codes; ampersand codes
     * would be shown as literal text.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.legacySection();

    private final ConfigManager config;
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public MessageManager(ConfigManager config) {
        this.config = config;
    }

    // -------------------------------------------------------------------------
    // Placeholder resolution
    // -------------------------------------------------------------------------

    public String format(String template, Player player, double limitY, double currentY) {
        // A missing template yields an empty string, which send() then drops, so an unset message
        // sends nothing.
        if (template == null || template.isEmpty()) return "";
        // Both %maxy% and %miny% take the same limit, truncated toward zero with (int): 319.9
        // becomes "319", -64.5 becomes "-64".
        return template
                .replace("%maxy%",   String.valueOf((int) limitY))
                .replace("%miny%",   String.valueOf((int) limitY))
                .replace("%player%", player.getName())
                .replace("%world%",  player.getWorld().getName())
                .replace("%y%",      String.valueOf((int) currentY));
    }

    // -------------------------------------------------------------------------
    // Message delivery — Adventure Component API
    // -------------------------------------------------------------------------

    /**
     * Sends a message to the player. Delivery method (action bar or chat) is
     * determined by the {@code use-actionbar} config flag.
     * Legacy section color codes are parsed via LegacyComponentSerializer.
     */
    public void send(Player player, String message) {
        // Empty or null messages are skipped before the prefix is added, so a prefix alone is
        // never sent.
        if (message == null || message.isEmpty()) return;
        String full = config.getPrefix() + message;
        if (config.isUseActionBar()) {
            player.sendActionBar(LEGACY.deserialize(full));
        } else {
            player.sendMessage(LEGACY.deserialize(full));
        }
    }

    /**
     * Shows a title screen to the player via Adventure Title API.
     */
    public void sendTitle(Player player, String main, String subtitle) {
        // Fade, stay and fade-out times are read from config on every call, so config reloads
        // apply to the next title.
        Title title = Title.title(
                LEGACY.deserialize(main),
                LEGACY.deserialize(subtitle),
                Title.Times.times(
                        Duration.ofMillis(config.getTitleFadeInMs()),
                        Duration.ofMillis(config.getTitleStayMs()),
                        Duration.ofMillis(config.getTitleFadeOutMs())
                )
        );
        player.showTitle(title);
    }

    // -------------------------------------------------------------------------
    // Cooldown management
    // -------------------------------------------------------------------------

    public boolean isOnCooldown(Player player) {
        long now = System.currentTimeMillis();
        Long last = cooldowns.get(player.getUniqueId());
        // A blocked call leaves the stored time alone, so the window runs from the last message
        // sent, not the last attempt.
        if (last != null && (now - last) < config.getMessageCooldownMs()) {
            return true;
        }
        cooldowns.put(player.getUniqueId(), now);
        return false;
    }

    /**
     * Entries are never removed otherwise, so this is the only way the map shrinks.
     */
    public void clearCooldown(UUID uuid) {
        cooldowns.remove(uuid);
    }
}
