// The stand-in server's console (not Paper's code): loads the plug-in into a server folder
// (target/server unless given), then reads one verb a line from standard input until "stop" or the
// end of input, and disables the plug-in. The verbs are listed in README.md.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPlaceEvent;

public final class Console {

    private final Server server;

    public Console(Server server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "target/server"));
        server.loadPlugin();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                console.handle(line);
            } catch (RuntimeException e) {
                server.out("Could not run \"" + line + "\": " + e);
            }
        }
        server.stop();
    }

    public void handle(String line) {
        if (line.isBlank()) return;
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] a = line.trim().split(" +");
        switch (a[0]) {
            case "join" -> {
                World world = world(a.length > 3 ? a[3] : "world");
                if (world != null) {
                    double y = a.length > 4 ? Double.parseDouble(a[4]) : 64;
                    where(server.join(a[1], a[2].equalsIgnoreCase("bedrock"), new Location(world, 0.5, y, 0.5, 0, 0)));
                }
            }
            case "move", "tp", "place", "break", "gamemode", "perm", "quit" -> {
                Player player = player(a[1]);
                if (player != null) act(player, a);
            }
            case "tab" -> {
                CommandSender sender = a[1].equals("console") ? server.getConsoleSender() : player(a[1]);
                String command = line.stripLeading().split(" +", 3)[2].substring(1);
                if (sender != null) server.out("Completions: " + String.join(", ", server.tabComplete(sender, command)));
            }
            default -> {
                if (!a[0].endsWith(":")) {
                    server.out("Unknown verb: " + a[0]);
                    return;
                }
                // "<player>: /<command> [args]"
                Player player = player(a[0].substring(0, a[0].length() - 1));
                if (player != null) server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
            }
        }
    }

    private void act(Player player, String[] a) {
        Location at = player.getLocation();
        switch (a[0]) {
            case "move" -> {
                at.setY(Double.parseDouble(a[2]));
                player.walk(at);
                where(player);
            }
            case "tp" -> {
                World world = world(a[2]);
                if (world == null) return;
                at.setWorld(world);
                at.setY(Double.parseDouble(a[3]));
                player.teleport(at);
                where(player);
            }
            case "place", "break" -> {
                at.setY(Double.parseDouble(a[2]));
                Block block = new Block(at);
                BlockEvent event = server.getPluginManager().callEvent(
                        a[0].equals("place") ? new BlockPlaceEvent(block, player) : new BlockBreakEvent(block, player));
                server.out(a[0] + " at Y " + block.getY() + (event.isCancelled() ? " cancelled" : " allowed"));
            }
            case "gamemode" -> player.setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "perm" -> player.addPermission(a[2]);
            default -> server.quit(player);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) server.out("Unknown player: " + name);
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) server.out("Unknown world: " + name);
        return world;
    }

    private void where(Player player) {
        server.out(player.getName() + " is in " + player.getWorld().getName() + " at Y " + player.getLocation().getY());
    }
}
