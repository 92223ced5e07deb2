// Stand-in for Paper's API (not Paper's code): an online player, a CommandSender and an Adventure
// Audience as in Paper. What it is sent is printed through the server, one line a message.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player implements CommandSender {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(Server server, String name, UUID uuid, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.location = location.clone();
    }

    public String   getName()                       { return name;                   }
    public UUID     getUniqueId()                   { return uuid;                   }
    public Location getLocation()                   { return location.clone();       }
    public World    getWorld()                      { return location.getWorld();    }
    public GameMode getGameMode()                    { return gameMode;               }
    public void     setGameMode(GameMode gameMode)  { this.gameMode = gameMode;      }
    /**
     * Only nodes added through addPermission count here; Paper also grants permission defaults
     * from plugin.yml and those given to operators.
     */
    public boolean  hasPermission(String node)      { return permissions.contains(node); }
    /** Stand-in server only. */
    public void     addPermission(String node)      { permissions.add(node);         }

    @Override public void sendMessage(String message)      { server.out("[" + name + " chat] " + message);  }
    @Override public void sendMessage(Component message)   { sendMessage(LEGACY.serialize(message));         }
    @Override public void sendActionBar(Component message) { server.out("[" + name + " action bar] " + LEGACY.serialize(message)); }
    @Override public void showTitle(Title title) {
        server.out("[" + name + " title] " + LEGACY.serialize(title.title()) + " | " + LEGACY.serialize(title.subtitle()));
    }

    /** Fires PlayerTeleportEvent; the player moves to its destination unless it was cancelled. */
    public boolean teleport(Location to) { return moveBy(new PlayerTeleportEvent(this, getLocation(), to)); }

    /** Stand-in server only: a walk to the spot, through PlayerMoveEvent. */
    public boolean walk(Location to)     { return moveBy(new PlayerMoveEvent(this, getLocation(), to));     }

    private boolean moveBy(PlayerMoveEvent event) {
        if (server.getPluginManager().callEvent(event).isCancelled()) return false;
        location = event.getTo().clone();
        return true;
    }
}
