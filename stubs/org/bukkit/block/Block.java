// Stand-in for Paper's API (not Paper's code): the block at a location.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;

public class Block {

    private final Location location;

    public Block(Location location) { this.location = location.clone(); }

    public World getWorld() { return location.getWorld();     }
    public int   getY()     { return location.getBlockY();    }
}
