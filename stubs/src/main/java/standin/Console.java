// Stand-in for a Paper server's console: loads the named stand-in plugins (Vault's economy, WorldGuard's
// protection) and then SmeltPickup from the classpath, and runs the lines it reads as players and the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import io.papermc.paper.plugin.configuration.PluginMeta;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {

    // A string of its own, compared by identity, so no typed line can end the input early.
    private static final String END_OF_INPUT = new String("end of input");
    private static final Set<String> PROTECTED_WORLDS = ConcurrentHashMap.newKeySet();

    private final Server server;
    private final File pluginsFolder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender consoleSender = new ConsoleSender();
    private Economy economy;

    private Console(File serverFolder, PrintStream output) {
        this.server = new Server(output);
        this.pluginsFolder = new File(serverFolder, "plugins");
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: FOLDER [Vault] [WorldGuard]");
            System.exit(2);
        }

        run(
                new File(args[0]),
                Arrays.asList(args).subList(1, args.length),
                new InputStreamReader(System.in, StandardCharsets.UTF_8),
                System.out
        );
    }

    /**
     * Runs one server session on the folder: start, the lines of the input, then the shutdown.
     */
    public static void run(File serverFolder, List<String> standInPlugins, Reader input, PrintStream output)
            throws Exception {
        PROTECTED_WORLDS.clear();
        Console console = new Console(serverFolder, output);
        console.loadPlugins(standInPlugins);
        console.readLines(input);
        console.server.getScheduler().finishRunningTasks();

        for (int index = console.plugins.size() - 1; index >= 0; index--) {
            console.plugins.get(index).onDisable();
        }
    }

    public static boolean isProtected(String worldName) {
        return PROTECTED_WORLDS.contains(worldName);
    }

    private void loadPlugins(List<String> standInPlugins) throws Exception {
        for (String name : standInPlugins) {
            switch (name) {
                case "Vault" -> {
                    economy = new Economy();
                    JavaPlugin vault = addPlugin(new JavaPlugin(), "Vault", "1.7.3", List.of());
                    server.getServicesManager().register(Economy.class, economy, vault);
                }
                case "WorldGuard" -> addPlugin(new WorldGuardPlugin(), "WorldGuard", "7.0.12", List.of());
                default -> throw new IllegalArgumentException("There is no stand-in plugin named " + name);
            }
        }

        YamlConfiguration description;

        try (Reader reader = new InputStreamReader(
                Console.class.getClassLoader().getResourceAsStream("plugin.yml"),
                StandardCharsets.UTF_8
        )) {
            description = YamlConfiguration.loadConfiguration(reader);
        }

        ConfigurationSection commands = description.getConfigurationSection("commands");
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"))
                .getDeclaredConstructor()
                .newInstance();
        // Only the names under commands are registered, whereas Bukkit also reads each command's
        // aliases, permission and usage from plugin.yml.
        addPlugin(
                plugin,
                description.getString("name"),
                description.getString("version"),
                commands == null ? List.of() : commands.getKeys(false)
        );

        for (JavaPlugin loaded : plugins) {
            loaded.onEnable();
        }
    }

    private JavaPlugin addPlugin(JavaPlugin plugin, String name, String version, Collection<String> commandNames) {
        plugin.initialize(server, new PluginMeta(name, version), new File(pluginsFolder, name), commandNames);
        plugins.add(plugin);
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /**
     * A thread of its own reads the input, so tasks still run while a typed line is awaited.
     */
    private void readLines(Reader input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader bufferedReader = new BufferedReader(input)) {
                for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }

            lines.add(END_OF_INPUT);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            server.getScheduler().runDueTasks();

            if (line == END_OF_INPUT) {
                return;
            }

            if (line == null || line.isBlank() || line.strip().startsWith("#")) {
                continue;
            }

            try {
                handleLine(line.stripLeading());
            } catch (RuntimeException exception) {
                server.print("! " + exception.getMessage());
            }
        }
    }

    private void handleLine(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+");
        String first = words[0];

        if (first.endsWith(":") || first.endsWith("?")) {
            String senderName = first.substring(0, first.length() - 1);
            CommandSender sender = senderName.equals("console") ? consoleSender : player(senderName);
            String rest = line.substring(first.length()).stripLeading();

            if (first.endsWith(":")) {
                runCommand(sender, rest.trim().split("\\s+"));
            } else {
                completeCommand(sender, rest.split(" ", -1));
            }

            return;
        }

        switch (first) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "perm" -> Arrays.stream(words, 2, words.length).forEach(player(words[1])::grantPermission);
            case "give" -> give(words);
            case "break" -> breakBlock(words);
            case "inv" -> printInventory(player(words[1]));
            case "money" -> setBalance(player(words[1]), Double.parseDouble(words[2]));
            case "protect" -> PROTECTED_WORLDS.add(words[1]);
            case "wait" -> waitFor(Double.parseDouble(words[1]));
            default -> throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);

        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }

        return player;
    }

    private Material material(String name) {
        Material material = Material.matchMaterial(name);

        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }

        return material;
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.toLowerCase(Locale.ROOT));

            if (command != null) {
                return command;
            }
        }

        return null;
    }

    private void runCommand(CommandSender sender, String[] words) {
        PluginCommand command = findCommand(words[0]);

        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }

        // The executor is called directly, whereas Bukkit's PluginCommand first checks the
        // command's permission and sends the usage message when onCommand returns false.
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void completeCommand(CommandSender sender, String[] words) {
        PluginCommand command = findCommand(words[0]);
        // A completer that returns null is not replaced by online player names as it is in Bukkit,
        // so String.join fails and the line reports an error.
        List<String> completions = command == null || command.getTabCompleter() == null
                ? List.of()
                : command.getTabCompleter().onTabComplete(
                        sender,
                        command,
                        words[0],
                        Arrays.copyOfRange(words, 1, words.length)
                );

        server.print(sender.getName() + "? " + String.join(" ", completions));
    }

    private void join(String name, boolean op) {
        Player player = server.getPlayerExact(name);

        if (player == null) {
            player = new Player(server, name, server.getWorld("world"));
            server.addPlayer(player);
        }

        player.setOp(op);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void give(String[] words) {
        Player player = player(words[1]);
        int enchantmentsFrom = words.length > 3 && words[3].matches("\\d+") ? 4 : 3;
        ItemStack item = new ItemStack(
                material(words[2]),
                enchantmentsFrom == 4 ? Integer.parseInt(words[3]) : 1
        );

        for (int index = enchantmentsFrom; index < words.length; index++) {
            item.addUnsafeEnchantment(Enchantment.valueOf(words[index].toUpperCase(Locale.ROOT)), 1);
        }

        player.getInventory().addItem(item);
    }

    /**
     * The block stands where the player does, or in the named world; its drops fall unless a
     * listener cancelled the event or took them.
     */
    private void breakBlock(String[] words) {
        Player player = player(words[1]);
        World world = words.length > 3 ? server.getWorld(words[3]) : player.getWorld();
        Block block = new Block(material(words[2]), new Location(world));
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);

        // Unlike Bukkit, the block is not turned to air, no BlockDropItemEvent is fired for the
        // drops, and no experience is spawned.
        if (!event.isCancelled() && event.isDropItems()) {
            for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand(), player)) {
                world.dropItemNaturally(block.getLocation(), drop);
            }
        }
    }

    private void printInventory(Player player) {
        List<String> stacks = new ArrayList<>();
        ItemStack[] contents = player.getInventory().getContents();

        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];

            if (item != null) {
                String displayName = item.hasItemMeta() && item.getItemMeta().displayName() != null
                        ? " \"" + plainText(item.getItemMeta().displayName()) + "\""
                        : "";
                stacks.add(slot + ": " + item.getAmount() + " " + item.getType() + displayName);
            }
        }

        server.print(player.getName() + "'s inventory: "
                + (stacks.isEmpty() ? "empty" : String.join(", ", stacks))
                + "; xp " + player.getTotalExperience()
                + (economy != null ? "; balance " + economy.getBalance(player) : ""));
    }

    private void setBalance(Player player, double amount) {
        if (economy == null) {
            throw new IllegalArgumentException("Vault is not running");
        }

        economy.withdrawPlayer(player, economy.getBalance(player));
        economy.depositPlayer(player, amount);
    }

    private void waitFor(double seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + (long) (seconds * 1000);

        while (System.currentTimeMillis() < deadline) {
            server.getScheduler().runDueTasks();
            Thread.sleep(10);
        }

        server.getScheduler().runDueTasks();
    }

    private static String plainText(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private final class ConsoleSender implements CommandSender {

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }

        @Override
        public void sendMessage(Component message) {
            server.print("[console] " + plainText(message));
        }
    }
}
