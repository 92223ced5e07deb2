// Stand-in for Paper's API (not Paper's code): as in Paper, a sender is also an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
