// Stand-in for Paper's API (not Paper's code).
package org.bukkit.command;

public abstract class Command { }
