// Stand-in for Paper's API (not Paper's code): what the server fires to registered listeners.
package org.bukkit.event;

public abstract class Event { }
