// Stand-in server, not a game server: loads a plugin from its jar (or classes folder) as a server
// would, and takes console input one line at a time. The input lines are listed in the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    /** How far a click or a break reaches. */
    private static final double REACH = 5.0D;
    private static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("join", "join <player> [op]"),
            Map.entry("perm", "perm <player> <node>"),
            Map.entry("unperm", "unperm <player> <node>"),
            Map.entry("deop", "deop <player>"),
            Map.entry("as", "as <player> <command line>"),
            Map.entry("tab", "tab <player|console> <partial command line>"),
            Map.entry("move", "move <player> <x> <y> <z> [world]"),
            Map.entry("look", "look <player> <x> <y> <z> | look <player> none"),
            Map.entry("left", "left <player>"),
            Map.entry("right", "right <player>"),
            Map.entry("break", "break <player> (looking at a block)"),
            Map.entry("setblock", "setblock <world> <x> <y> <z> <material>"),
            Map.entry("tick", "tick [n]"),
            Map.entry("inv", "inv <player>"),
            Map.entry("entities", "entities <world>"),
            Map.entry("quit", "quit <player>"));

    private final Server server;
    private final JavaPlugin plugin;
    private final CommandSender console;
    private boolean enabled;

    /**
     * Reads plugin.yml, declares its commands, creates the main class in a class loader over the
     * source and enables it with the data folder pluginsFolder/<name>. An exception from onEnable is
     * logged and the plugin disabled.
     */
    public Console(Server server, File source, File pluginsFolder) throws IOException, ReflectiveOperationException {
        this.server = server;
        this.console = new CommandSender() {
            @Override
            public void sendMessage(Component message) {
                server.print("[console] " + PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public boolean isOp() {
                return true;
            }

            @Override
            public boolean hasPermission(String node) {
                return true;
            }
        };
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, Console.class.getClassLoader());
        URL descriptionUrl = Objects.requireNonNull(loader.findResource("plugin.yml"), "no plugin.yml in " + source);
        Map<String, Object> description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        if (description.get("commands") instanceof Map<?, ?> commands) {
            for (Object command : commands.keySet()) {
                // Only the command names are taken from plugin.yml, so aliases are not registered
                // and a command's permission is never checked; a server does both.
                server.commands().put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
            }
        }
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getConstructor().newInstance();
        plugin.init(server, name, new File(pluginsFolder, name), loader);
        enabled = true;
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + name, exception);
            disable();
        }
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        if (args.length != 1) {
            System.out.println("usage: java -jar standin-server-1.0.jar <plugin jar or classes folder>");
            System.exit(2);
        }
        Console console = new Console(new Server(System.out::println), new File(args[0]), new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            // Each line is handled as it comes.
        }
        console.disable();
    }

    /**
     * Calls onDisable once, and drops the plugin's commands and listeners.
     */
    public void disable() {
        if (enabled) {
            enabled = false;
            plugin.onDisable();
            server.commands().clear();
            server.getPluginManager().clear();
        }
    }

    /**
     * Handles one console line; false once the line is stop.
     */
    public boolean handle(String line) {
        if (line.isBlank() || line.trim().startsWith("#")) {
            return true;
        }
        server.print("> " + line);
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                // Joining fires no event here, while a server fires PlayerJoinEvent, so listeners
                // first meet the player through a later event.
                case "join" -> server.players().put(words[1], new Player(server, words[1], words.length > 2 && "op".equals(words[2]),
                        new Location(server.world("world"), 0.5D, 64.0D, 0.5D)));
                case "perm" -> player(words[1]).permissions().add(words[2]);
                case "unperm" -> player(words[1]).permissions().remove(words[2]);
                case "deop" -> player(words[1]).setOp(false);
                case "as" -> command(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "tab" -> tab("console".equals(words[1]) ? console : player(words[1]), line.replaceFirst("^\\s*tab\\s+\\S+\\s+", ""));
                case "move" -> move(player(words[1]), words);
                case "look" -> player(words[1]).setTarget("none".equals(words[2]) ? null
                        : player(words[1]).getWorld().getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])));
                case "left", "right" -> click(player(words[1]), "left".equals(words[0]));
                case "break" -> breakBlock(player(words[1]));
                case "setblock" -> server.world(words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]))
                        .setType(Material.valueOf(words[5].toUpperCase()));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "inv" -> inventory(player(words[1]));
                case "entities" -> entities(Objects.requireNonNull(server.getWorld(words[1]), "no world " + words[1]));
                case "quit" -> {
                    fire(new PlayerQuitEvent(player(words[1])));
                    server.players().remove(words[1]);
                }
                default -> command(console, line.trim());
            }
        } catch (RuntimeException exception) {
            server.print("usage: " + USAGE.getOrDefault(words[0], "<command line>") + " (" + exception.getMessage() + ")");
        }
        return true;
    }

    private Player player(String name) {
        return Objects.requireNonNull(server.getPlayerExact(name), "no player " + name);
    }

    private void fire(Event event) {
        server.getPluginManager().callEvent(event);
    }

    private void command(CommandSender sender, String commandLine) {
        String[] words = commandLine.split("\\s+");
        PluginCommand command = server.getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
        } else {
            // A false result from the executor sends nothing here, whereas a server replies with
            // the command's usage text from plugin.yml.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /**
     * A trailing space starts a new, empty word.
     */
    private void tab(CommandSender sender, String partial) {
        String[] words = partial.split(" ", -1);
        PluginCommand command = Objects.requireNonNull(server.getPluginCommand(words[0]), "unknown command " + words[0]);
        server.print("[tab] " + String.join(" ", command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length))));
    }

    /**
     * The player ends at the target unless the move is cancelled; a move into another world is
     * followed by a PlayerChangedWorldEvent.
     */
    private void move(Player player, String[] words) {
        World world = words.length > 5 ? server.world(words[5]) : player.getWorld();
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(world, Double.parseDouble(words[2]),
                Double.parseDouble(words[3]), Double.parseDouble(words[4]), from.getYaw(), from.getPitch()));
        fire(event);
        if (event.isCancelled()) {
            server.print("[" + player.getName() + "] move cancelled");
            return;
        }
        player.teleport(event.getTo());
        if (from.getWorld() != world) {
            fire(new PlayerChangedWorldEvent(player, from.getWorld()));
        }
    }

    private void click(Player player, boolean left) {
        boolean onBlock = player.rayTraceBlocks(REACH, FluidCollisionMode.NEVER) != null;
        Action action = left ? (onBlock ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR) : (onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        fire(new PlayerInteractEvent(player, action, EquipmentSlot.HAND));
    }

    private void breakBlock(Player player) {
        RayTraceResult hit = Objects.requireNonNull(player.rayTraceBlocks(REACH, FluidCollisionMode.NEVER), "no block in reach");
        Block block = hit.getHitBlock();
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        fire(event);
        if (!event.isCancelled()) {
            // The block becomes AIR and drops nothing, unlike a server, which also drops the
            // block's items when the break goes through.
            block.setType(Material.AIR);
        }
        server.print("[" + block.getWorld().getName() + "] break at " + block.getLocation() + (event.isCancelled() ? " cancelled" : " done"));
    }

    /**
     * After each tick, the particles each player received in it.
     */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Time passes only through this command, one scheduler step per tick, whereas a server
            // ticks on its own about twenty times a second.
            server.getScheduler().tick();
            for (Player player : server.getOnlinePlayers()) {
                player.takeParticles().forEach((particle, count) -> server.print("[" + player.getName() + " particles] " + count + " " + particle));
            }
        }
    }

    private void inventory(Player player) {
        List<String> stacks = new ArrayList<>();
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null) {
                stacks.add(stack.getAmount() + " " + stack.getType());
            }
        }
        server.print("[" + player.getName() + " inventory] " + (stacks.isEmpty() ? "(empty)" : String.join(", ", stacks)));
    }

    private void entities(World world) {
        for (Entity entity : world.getEntities()) {
            server.print("[" + world.getName() + "] " + entity.getType() + " at " + entity.getLocation()
                    + (entity instanceof TNTPrimed tnt ? " fuse " + tnt.getFuseTicks() : ""));
        }
    }
}
