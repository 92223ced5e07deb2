// Stand-in for Paper's API (not Paper's code): a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener { }
