// Stand-in for Paper's server (not Paper's code): one server folder with the worlds world,
// world_nether and world_the_end, the online players, the one plug-in that plugin.yml on the class
// path names, and its commands. Everything sent to players or the console, and every log line, is
// printed without colour codes and kept in the transcript.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<String> transcript = new ArrayList<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message)   { out("[console] " + message); }
        @Override public boolean hasPermission(String node) { return true; }
    };

    public Server(File folder) {
        this.folder = folder;
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new World(name));
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml, creates the main class it names and enables it. */
    public void loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")), description);
        plugin.onEnable();
    }

    public void stop() { plugin.onDisable(); }

    public PluginManager getPluginManager()            { return pluginManager;                               }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values());           }
    public Player getPlayerExact(String name)          { return players.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * Exact case here; Paper looks worlds up by their lower-cased name.
     */
    public World getWorld(String name)                 { return worlds.get(name);                            }
    public CommandSender getConsoleSender()            { return console;                                     }
    public List<String> getTranscript()                { return transcript;                                  }

    /**
     * A client joins. Floodgate gives a Bedrock player a UUID whose upper 64 bits are zero; a Java
     * player gets the offline-mode UUID of the name. Both stay the same from one session to the next.
     */
    public Player join(String name, boolean bedrock, Location location) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        if (bedrock) uuid = new UUID(0, uuid.getLeastSignificantBits());
        Player player = new Player(this, name, uuid, location);
        players.put(name.toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName().toLowerCase(Locale.ROOT));
    }

    /** A command line without its slash, such as "bedrockheightguard check Alex". */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Keeps trailing empty words; Paper's dispatch drops them, though its tab completion keeps
        // them.
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Prints a line without its colour codes, and keeps it. */
    public void out(String line) {
        String plain = line.replaceAll("§.", "");
        System.out.println(plain);
        transcript.add(plain);
    }
}
