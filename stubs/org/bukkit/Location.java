// Stand-in for Paper's API (not Paper's code): a position and facing in a world.
package org.bukkit;

public class Location implements Cloneable {

    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * This stub keeps the world directly, so getWorld never fails; Paper throws once the world is
     * unloaded.
     */
    public World  getWorld()            { return world;               }
    public void   setWorld(World world) { this.world = world;         }
    public double getY()                { return y;                   }
    public void   setY(double y)        { this.y = y;                 }
    public int    getBlockX()           { return (int) Math.floor(x); }
    public int    getBlockY()           { return (int) Math.floor(y); }
    public int    getBlockZ()           { return (int) Math.floor(z); }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
