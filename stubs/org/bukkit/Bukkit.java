// Stand-in for Paper's API (not Paper's code): the static door to the running stand-in server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    /**
     * Replaced by each new server; Paper's setServer throws once a server is set.
     */
    private static Server server;

    private Bukkit() { }

    /** Set by each stand-in server as it is created. */
    public static void setServer(Server server)                  { Bukkit.server = server;               }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers();     }
    public static Player getPlayerExact(String name)              { return server.getPlayerExact(name);   }
}
