/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import IC.itemCheck.libs.packetevents.PacketEvents;
import IC.itemCheck.libs.packetevents.PacketEventsAPI;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.WritableBookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The host: loads plugins from their plugin.yml, runs commands, events and ticks, and reads a console.
 * Start: java -jar itemcheck-standin-server-1.0.jar PLUGIN.jar... (the working folder is the server's folder).
 */
public class StandInServer implements Server {
    /** The console lines that stand for what game clients do. */
    private static final String HOST_LINES = "join NAME | quit NAME | as NAME <command> | click NAME SLOT [left|right|shift|shift-right]"
            + " | break NAME MATERIAL | pickup NAME | drag NAME SLOT SLOT... | craft NAME MATERIAL | open NAME TYPE | close NAME"
            + " | interact NAME OTHER | die NAME | respawn NAME | book NAME PAGES CHARS [TITLE] | stop";
    /** How near an item must lie to be picked up: about the reach of a real player's pickup box. */
    private static final double PICKUP_RANGE = 1.5;
    private final File serverFolder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("");
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole(this);
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Object> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, List<String>> permissionChildren = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ItemFactory itemFactory = material -> new ItemStack(material).getItemMeta();
    private final BlockingQueue<String> consoleLines = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile boolean keepInventory;

    public StandInServer(File serverFolder, PrintStream out) {
        this.serverFolder = serverFolder;
        this.out = out;
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { print(getFormatter().format(record)); }
            @Override public void flush() { out.flush(); }
            @Override public void close() { }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                String text = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis())) + " "
                        + record.getLevel() + "]: " + (name == null || name.isEmpty() ? "" : "[" + name + "] ") + formatMessage(record);
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text += System.lineSeparator() + trace.toString().stripTrailing();
                }
                return text;
            }
        });
        logger.addHandler(handler);
        Bukkit.setServer(this);
        disableBStatsUpload();
    }

    /** bStats would send data to its own servers, which this machine does not reach: its own setting turns that off. */
    private void disableBStatsUpload() {
        File bStatsConfig = new File(serverFolder, "plugins/bStats/config.yml");
        if (!bStatsConfig.exists()) {
            try {
                bStatsConfig.getParentFile().mkdirs();
                Files.writeString(bStatsConfig.toPath(), "enabled: false\nserverUuid: " + UUID.randomUUID()
                        + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not write " + bStatsConfig, e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        List<File> jars = new ArrayList<>();
        for (String arg : args) {
            jars.add(new File(arg));
        }
        server.loadPlugins(jars);
        server.enablePlugins();
        server.print("Done! Type a command, or: " + HOST_LINES);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    server.consoleLines.add(line);
                }
            } catch (IOException ignored) {
                // the console closed
            }
            server.consoleLines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long start = System.currentTimeMillis();
            server.tick();
            String line;
            while (server.running && (line = server.consoleLines.poll()) != null) {
                server.handleConsoleLine(line.trim());
            }
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
        System.exit(0);
    }

    // ---- plugins ----

    /** Loads each plugin jar as a real server does: its plugin.yml names the main class. */
    public void loadPlugins(List<File> jars) throws IOException {
        // Jars are loaded in the order given, and plugin.yml depend, softdepend and loadbefore
        // entries are not read, whereas a Bukkit server sorts plugins by those entries before
        // loading them.
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            URL description = loader.findResource("plugin.yml");
            if (description == null) {
                throw new IOException(jar + " holds no plugin.yml");
            }
            loadPlugin(description, loader);
        }
    }

    /** Loads the plugins whose plugin.yml is on the classpath (how tests start them). */
    public void loadPluginsFromClasspath() throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> descriptions = loader.getResources("plugin.yml");
        while (descriptions.hasMoreElements()) {
            loadPlugin(descriptions.nextElement(), loader);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadPlugin(URL descriptionUrl, ClassLoader loader) throws IOException {
        PluginDescriptionFile description;
        try (InputStream in = descriptionUrl.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot load " + description.getMain(), e);
        }
        plugin.initialize(this, description, new File(serverFolder, "plugins/" + description.getName()), loader);
        // Only each command's own name is registered and its aliases list is ignored, so an alias
        // that works on a Bukkit server gives an unknown command here.
        description.getCommands().forEach((name, values) -> {
            Map<String, Object> settings = values == null ? Map.of() : values;
            commands.put(name.toLowerCase(), new PluginCommand(name, String.valueOf(settings.getOrDefault("usage", "/" + name)),
                    (String) settings.get("permission"), plugin));
        });
        description.getPermissions().forEach((name, values) -> {
            if (values != null) {
                permissionDefaults.put(name, values.getOrDefault("default", "op"));
                Object children = values.get("children");
                // Only the child names are kept and their true/false values are ignored, so a
                // child set to false is still granted here, unlike Bukkit, where a false child
                // denies that permission.
                if (children instanceof Map<?, ?> map) {
                    permissionChildren.put(name, new ArrayList<>((Collection<String>) map.keySet()));
                } else if (children instanceof List<?> list) {
                    permissionChildren.put(name, (List<String>) list);
                }
            }
        });
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        logger.info("[" + description.getName() + "] Loading " + description.getFullName());
        plugin.onLoad();
    }

    public void enablePlugins() {
        for (JavaPlugin plugin : plugins) {
            logger.info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName(), t);
                disablePlugin(plugin);
            }
        }
    }

    private void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            logger.info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        }
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Stops the server: players leave, plugins are disabled. */
    public void stop() {
        if (!running) {
            return;
        }
        print("Stopping the server");
        for (StandInPlayer player : new ArrayList<>(players.values())) {
            if (player.isOnline()) {
                quit(player.getName());
            }
        }
        for (JavaPlugin plugin : plugins) {
            disablePlugin(plugin);
        }
        scheduler.shutdown(5000);
        running = false;
    }

    // ---- the main thread ----

    /** One tick of the main thread (the console runs 20 a second; a test calls it itself). */
    public void tick() {
        // Only scheduled tasks run on a tick. Unlike a real server tick, no world, entity or
        // player update happens here.
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A line typed at the console: a host line for what game clients do, or a command. */
    public void handleConsoleLine(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] parts = line.split("\\s+");
        try {
            switch (parts[0].toLowerCase()) {
                case "stop" -> stop();
                case "join" -> join(parts[1]);
                case "quit" -> quit(parts[1]);
                case "as" -> requirePlayer(parts[1]).performCommand(line.split("\\s+", 3)[2].replaceFirst("^/", ""));
                case "click" -> click(requirePlayer(parts[1]), Integer.parseInt(parts[2]), parts.length > 3 ? parts[3] : "left");
                case "break" -> breakBlock(requirePlayer(parts[1]), requireMaterial(parts[2]));
                case "pickup" -> pickup(requirePlayer(parts[1]));
                case "drag" -> drag(requirePlayer(parts[1]), Arrays.stream(parts, 2, parts.length).mapToInt(Integer::parseInt).toArray());
                case "craft" -> craft(requirePlayer(parts[1]), requireMaterial(parts[2]));
                case "open" -> openContainer(requirePlayer(parts[1]), requireMaterial(parts[2]));
                case "close" -> requirePlayer(parts[1]).closeInventory();
                case "interact" -> pluginManager.callEvent(new PlayerInteractEntityEvent(requirePlayer(parts[1]), requirePlayer(parts[2])));
                case "die" -> die(requirePlayer(parts[1]));
                case "respawn" -> respawn(requirePlayer(parts[1]));
                case "book" -> writeBook(requirePlayer(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
                        parts.length > 4 ? line.split("\\s+", 5)[4] : null);
                default -> dispatchCommand(console, line.replaceFirst("^/", ""));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("Usage: " + HOST_LINES + " | <command>");
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        }
    }

    private StandInPlayer requirePlayer(String name) {
        Player player = getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player online named " + name);
        }
        return (StandInPlayer) player;
    }

    private static Material requireMaterial(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown item '" + name + "'");
        }
        return material;
    }

    // ---- players ----

    /** A client connects. */
    public StandInPlayer join(String name) {
        StandInPlayer player = (StandInPlayer) getPlayer(name);
        if (player != null) {
            return player;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = players.computeIfAbsent(id, k -> new StandInPlayer(this, name, world.getSpawnLocation()));
        player.setOnline(true);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) {
            print(event.getJoinMessage());
        }
        return player;
    }

    /** A client disconnects. */
    public void quit(String name) {
        StandInPlayer player = requirePlayer(name);
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + name + " left the game");
        pluginManager.callEvent(event);
        player.setOnline(false);
        if (event.getQuitMessage() != null) {
            print(event.getQuitMessage());
        }
    }

    /** A client clicks a raw slot of the view it has open (-999: outside the window). */
    public void click(StandInPlayer player, int rawSlot, String kind) {
        InventoryView view = player.getOpenInventory();
        if (rawSlot != InventoryView.OUTSIDE) {
            checkSlot(player, view, rawSlot);
        }
        ClickType click = switch (kind.toLowerCase()) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "shift-right" -> ClickType.SHIFT_RIGHT;
            default -> ClickType.LEFT;
        };
        ItemStack current = rawSlot == InventoryView.OUTSIDE ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        InventoryAction action = actionFor(click, current, cursor, rawSlot);
        if (clickPacketCancelled(player, view, rawSlot, click, cursor)) {
            return;
        }
        ItemStack[] before = copyOfTop(view);
        InventoryClickEvent event = new InventoryClickEvent(view, view.getSlotType(rawSlot), rawSlot, click, action);
        pluginManager.callEvent(event);
        if (player.getOpenInventory() != view) {
            return;
        }
        if (!event.isCancelled()) {
            perform(player, view, rawSlot, action);
        }
        printIfChanged(player, view, before);
    }

    private static void checkSlot(StandInPlayer player, InventoryView view, int rawSlot) {
        if (rawSlot < 0 || rawSlot >= view.countSlots()) {
            throw new IllegalArgumentException("Slot " + rawSlot + " is not in " + player.getName() + "'s open inventory (0-" + (view.countSlots() - 1) + ")");
        }
    }

    private static ItemStack[] copyOfTop(InventoryView view) {
        return Arrays.stream(view.getTopInventory().getContents()).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new);
    }

    /** The client sees the window change (a GUI redrawn, an item moved): printed as at the opening. */
    private static void printIfChanged(StandInPlayer player, InventoryView view, ItemStack[] before) {
        if (view.getType() != InventoryType.CRAFTING && !Arrays.equals(before, view.getTopInventory().getContents())) {
            player.printInventory(view.getTitle() + " (changed)", view.getTopInventory());
        }
    }

    /** The client's CLICK_WINDOW packet reaches PacketEvents before the server makes an event of it. */
    private static boolean clickPacketCancelled(StandInPlayer player, InventoryView view, int rawSlot, ClickType click, ItemStack cursor) {
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        if (api == null) {
            return false;
        }
        IC.itemCheck.libs.packetevents.protocol.item.ItemStack carried = cursor == null ? null
                : new IC.itemCheck.libs.packetevents.protocol.item.ItemStack(cursor::getMaxStackSize, cursor.getAmount());
        WrapperPlayClientClickWindow packet = new WrapperPlayClientClickWindow(view.getType() == InventoryType.CRAFTING ? 0 : 1,
                rawSlot, click.isRightClick() ? 1 : 0,
                click.isShiftClick() ? WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE
                        : WrapperPlayClientClickWindow.WindowClickType.PICKUP, carried);
        return api.getEventManager().receive(player, player.getUniqueId(), PacketType.Play.Client.CLICK_WINDOW, packet);
    }

    private static InventoryAction actionFor(ClickType click, ItemStack current, ItemStack cursor, int rawSlot) {
        if (rawSlot == InventoryView.OUTSIDE) {
            return cursor == null ? InventoryAction.NOTHING
                    : click == ClickType.RIGHT ? InventoryAction.DROP_ONE_CURSOR : InventoryAction.DROP_ALL_CURSOR;
        }
        if (click.isShiftClick()) {
            return current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        if (current == null) {
            return cursor == null ? InventoryAction.NOTHING : click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        }
        if (cursor == null) {
            return click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        }
        if (!cursor.isSimilar(current)) {
            return InventoryAction.SWAP_WITH_CURSOR;
        }
        if (click == ClickType.RIGHT) {
            return InventoryAction.PLACE_ONE;
        }
        return current.getAmount() + cursor.getAmount() <= current.getMaxStackSize() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
    }

    private void perform(StandInPlayer player, InventoryView view, int rawSlot, InventoryAction action) {
        ItemStack current = rawSlot == InventoryView.OUTSIDE ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        switch (action) {
            case PICKUP_ALL -> {
                view.setCursor(current);
                view.setItem(rawSlot, null);
            }
            case PICKUP_HALF -> {
                ItemStack taken = current.clone();
                taken.setAmount((current.getAmount() + 1) / 2);
                current.setAmount(current.getAmount() - taken.getAmount());
                view.setCursor(taken);
                view.setItem(rawSlot, current.getAmount() > 0 ? current : null);
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                int moving = action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount();
                ItemStack placed = current == null ? cursor.clone() : current;
                int before = current == null ? 0 : current.getAmount();
                int after = Math.min(before + moving, placed.getMaxStackSize());
                placed.setAmount(after);
                view.setItem(rawSlot, placed);
                cursor.setAmount(cursor.getAmount() - (after - before));
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(rawSlot, cursor);
                view.setCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory clicked = view.getInventory(rawSlot);
                Inventory target = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                if (target.getType() == InventoryType.CRAFTING) {
                    return;
                }
                Map<Integer, ItemStack> leftover = target.addItem(current);
                view.setItem(rawSlot, leftover.isEmpty() ? null : leftover.get(0));
            }
            case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
                ItemStack dropped = cursor.clone();
                if (action == InventoryAction.DROP_ONE_CURSOR) {
                    dropped.setAmount(1);
                }
                cursor.setAmount(cursor.getAmount() - dropped.getAmount());
                view.setCursor(cursor.getAmount() > 0 ? cursor : null);
                org.bukkit.entity.Item entity = world.dropItemNaturally(player.getLocation(), dropped);
                // as a real server: the drop fires PlayerDropItemEvent; cancelled, the item goes back to the cursor
                org.bukkit.event.player.PlayerDropItemEvent drop = new org.bukkit.event.player.PlayerDropItemEvent(player, entity);
                pluginManager.callEvent(drop);
                if (drop.isCancelled()) {
                    entity.remove();
                    cursor.setAmount(cursor.getAmount() + dropped.getAmount());
                    view.setCursor(cursor);
                }
            }
            default -> {
            }
        }
    }

    // ---- what players do (the host lines) ----

    /** The player breaks a block of that type next to it with the item in its main hand. */
    public void breakBlock(StandInPlayer player, Material type) {
        if (!type.isBlock()) {
            throw new IllegalArgumentException(type + " is not a block");
        }
        Block block = world.getBlockAt(player.getLocation().add(1, 0, 0));
        block.setType(type);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE) {
            for (ItemStack drop : block.getDrops(player.getInventory().getItemInMainHand())) {
                world.dropItemNaturally(block.getLocation(), drop);
            }
        }
        block.setType(Material.AIR);
    }

    /** The player walks over the items lying near it: what fits goes into its inventory, the rest stays on the ground. */
    public void pickup(StandInPlayer player) {
        for (Item item : world.getEntitiesByClass(Item.class)) {
            ItemStack stack = item.getItemStack();
            int room = room(player.getInventory(), stack);
            if (item.isDead() || room == 0 || item.getLocation().distance(player.getLocation()) > PICKUP_RANGE) {
                continue;
            }
            int amount = stack.getAmount();
            EntityPickupItemEvent event = new EntityPickupItemEvent(player, item, Math.max(0, amount - room));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                Map<Integer, ItemStack> rest = player.getInventory().addItem(stack);
                if (rest.isEmpty()) {
                    item.remove();
                } else {
                    amount -= rest.get(0).getAmount();
                    stack.setAmount(rest.get(0).getAmount());
                }
            }
            if (!event.isCancelled() || item.isDead()) { // a plugin may have placed the item itself
                print("[world] " + player.getName() + " picked up " + stack.getType() + " x" + amount);
            }
        }
    }

    /** How many of the stack the storage slots can still take. */
    private static int room(Inventory inventory, ItemStack stack) {
        int room = 0;
        for (ItemStack slot : inventory.getStorageContents()) {
            room += slot == null ? stack.getMaxStackSize() : slot.isSimilar(stack) ? Math.max(0, slot.getMaxStackSize() - slot.getAmount()) : 0;
        }
        return room;
    }

    /** The player drags the stack on its cursor over raw slots of its open view, split evenly. */
    public void drag(StandInPlayer player, int... rawSlots) {
        InventoryView view = player.getOpenInventory();
        ItemStack cursor = view.getCursor();
        int[] slots = Arrays.stream(rawSlots).distinct().toArray();
        if (slots.length == 0) {
            throw new IllegalArgumentException("Usage: drag NAME SLOT SLOT...");
        }
        if (cursor == null || slots.length > cursor.getAmount()) {
            throw new IllegalArgumentException(player.getName() + " has " + (cursor == null ? 0 : cursor.getAmount())
                    + " item(s) on the cursor, too few for " + slots.length + " slot(s)");
        }
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int placed = 0;
        for (int slot : slots) {
            checkSlot(player, view, slot);
            ItemStack current = view.getItem(slot);
            if (current != null && !current.isSimilar(cursor)) {
                throw new IllegalArgumentException("Slot " + slot + " holds another item");
            }
            int before = current == null ? 0 : current.getAmount();
            ItemStack result = cursor.clone();
            result.setAmount(Math.min(before + cursor.getAmount() / slots.length, cursor.getMaxStackSize()));
            placed += result.getAmount() - before;
            newItems.put(slot, result);
        }
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(cursor.getAmount() - placed);
        ItemStack[] before = copyOfTop(view);
        InventoryDragEvent event = new InventoryDragEvent(view, newCursor.getAmount() > 0 ? newCursor : null, cursor, false, newItems);
        pluginManager.callEvent(event);
        if (player.getOpenInventory() != view) {
            return;
        }
        if (!event.isCancelled()) {
            newItems.forEach(view::setItem);
            view.setCursor(event.getCursor());
        }
        printIfChanged(player, view, before);
    }

    /** The player crafts from the ingredients in its inventory: the host knows the storage-block recipes (nine make a block, a block makes nine). */
    public void craft(StandInPlayer player, Material result) {
        String base = result.name().replaceAll("_(BLOCK|INGOT)$", "");
        Material block = Material.matchMaterial(base + "_BLOCK");
        Material item = Material.matchMaterial(base + "_INGOT") != null ? Material.matchMaterial(base + "_INGOT") : Material.matchMaterial(base);
        if (block == null || item == null || (result != block && result != item)) {
            throw new IllegalArgumentException("No recipe for " + result + " (the host knows the storage blocks only)");
        }
        Material ingredient = result == block ? item : block;
        int needed = result == block ? 9 : 1;
        int made = result == block ? 1 : 9;
        PlayerInventory inventory = player.getInventory();
        if (Arrays.stream(inventory.getStorageContents()).filter(s -> s != null && s.getType() == ingredient).mapToInt(ItemStack::getAmount).sum() < needed) {
            throw new IllegalArgumentException(player.getName() + " does not have " + needed + " [" + ingredient + "] to craft " + result);
        }
        StandInCraftingInventory grid = new StandInCraftingInventory(player, InventoryType.WORKBENCH);
        grid.setItem(0, new ItemStack(result, made));
        InventoryView view = new StandInInventoryView(player, grid, inventory, InventoryType.WORKBENCH.getDefaultTitle());
        CraftItemEvent event = new CraftItemEvent(() -> new ItemStack(result, made), view, InventoryType.SlotType.RESULT, 0,
                ClickType.LEFT, InventoryAction.PICKUP_ALL);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        int left = needed;
        for (int slot = 0; slot < 36 && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack != null && stack.getType() == ingredient) {
                int taken = Math.min(left, stack.getAmount());
                stack.setAmount(stack.getAmount() - taken);
                inventory.setItem(slot, stack);
                left -= taken;
            }
        }
        inventory.addItem(grid.getResult()).values().forEach(rest -> world.dropItemNaturally(player.getLocation(), rest));
        print(player.getName() + " crafted " + made + " [" + result + "] from " + needed + " [" + ingredient + "]");
    }

    /** The player opens the container block of that type next to it (the same block each time, so what is put in stays). */
    public void openContainer(StandInPlayer player, Material type) {
        if (!StandInBlock.isContainer(type)) {
            throw new IllegalArgumentException(type + " is not a container");
        }
        Block block = world.getBlockAt(player.getLocation().add(0, 0, 1));
        if (block.getType() != type) {
            block.setType(type);
        }
        player.openInventory(((Container) block.getState()).getInventory());
    }

    /** The player dies: without keepInventory its inventory falls where it stood. */
    public void die(StandInPlayer player) {
        player.closeInventory();
        List<ItemStack> drops = new ArrayList<>();
        if (!keepInventory) {
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(drops::add);
        }
        // The dropped experience is always 0 in this stub, while a real server works it out from
        // the player's experience.
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, 0, player.getName() + " died");
        event.setKeepInventory(keepInventory);
        pluginManager.callEvent(event);
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
        }
        event.getDrops().forEach(drop -> world.dropItemNaturally(player.getLocation(), drop));
        if (event.getDeathMessage() != null) {
            print(event.getDeathMessage());
        }
    }

    /** The player respawns at the world's spawn (or where a plugin sends it). */
    public void respawn(StandInPlayer player) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, world.getSpawnLocation(), false);
        pluginManager.callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    /** The player writes pages into the book and quill in its main hand, and signs it when a title is given. */
    public void writeBook(StandInPlayer player, int pages, int chars, String title) {
        ItemStack book = player.getInventory().getItemInMainHand();
        if (book.getType() != Material.WRITABLE_BOOK) {
            throw new IllegalArgumentException(player.getName() + " holds no book and quill");
        }
        BookMeta previous = (BookMeta) new ItemStack(Material.WRITTEN_BOOK).getItemMeta();
        previous.setPages(((WritableBookMeta) book.getItemMeta()).getPages());
        BookMeta written = (BookMeta) previous.clone();
        written.setPages(Collections.nCopies(pages, "a".repeat(chars)));
        if (title != null) {
            written.setTitle(title);
            written.setAuthor(player.getName());
        }
        PlayerEditBookEvent event = new PlayerEditBookEvent(player, player.getInventory().getHeldItemSlot(), previous, written, title != null);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (event.isSigning()) {
            book = new ItemStack(Material.WRITTEN_BOOK);
            book.setItemMeta(event.getNewBookMeta());
        } else {
            WritableBookMeta meta = (WritableBookMeta) book.getItemMeta();
            meta.setPages(event.getNewBookMeta().getPages());
            book.setItemMeta(meta);
        }
        player.getInventory().setItemInMainHand(book);
    }

    // ---- commands and permissions ----

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // The label is looked up only as typed, so a namespaced form such as plugin:command finds
        // nothing here, while Bukkit's command map also registers each plugin command under its
        // plugin-name prefix.
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command == null) {
            return serverCommand(sender, label, args);
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command. "
                    + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        if (sender instanceof Player) {
            logger.info(sender.getName() + " issued server command: /" + commandLine);
        }
        try {
            if (command.getExecutor() != null && !command.getExecutor().onCommand(sender, command, label, args)) {
                for (String line : command.getUsage().replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The server's own commands that the console needs: give, op, gamemode and gamerule keepInventory. */
    private boolean serverCommand(CommandSender sender, String label, String[] args) {
        if (List.of("give", "op", "gamemode", "gamerule").contains(label) && !sender.isOp()) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        if (label.equals("give") && args.length >= 2) {
            Player target = getPlayer(args[0]);
            Material material = Material.matchMaterial(args[1]);
            if (target == null || material == null) {
                sender.sendMessage(target == null ? "No player was found" : "Unknown item '" + args[1] + "'");
                return true;
            }
            int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
            int left = amount;
            while (left > 0) {
                ItemStack stack = new ItemStack(material, Math.min(left, material.getMaxStackSize()));
                left -= stack.getAmount();
                target.getInventory().addItem(stack).values().forEach(rest -> world.dropItemNaturally(target.getLocation(), rest));
            }
            sender.sendMessage("Gave " + amount + " [" + material.name() + "] to " + target.getName());
            return true;
        }
        if (label.equals("op") && args.length == 1) {
            StandInPlayer target = requirePlayer(args[0]);
            target.setOp(true);
            sender.sendMessage("Made " + target.getName() + " a server operator");
            return true;
        }
        if (label.equals("gamemode") && args.length == 2) {
            GameMode mode = Arrays.stream(GameMode.values()).filter(m -> m.name().equalsIgnoreCase(args[0])).findFirst().orElse(null);
            StandInPlayer target = requirePlayer(args[1]);
            if (mode == null) {
                sender.sendMessage("Unknown game mode '" + args[0] + "'");
                return true;
            }
            target.setGameMode(mode);
            sender.sendMessage("Set " + target.getName() + "'s game mode to " + mode.name().charAt(0) + mode.name().substring(1).toLowerCase() + " Mode");
            return true;
        }
        if (label.equals("gamerule") && args.length == 2 && args[0].equals("keepInventory")) {
            keepInventory = Boolean.parseBoolean(args[1]);
            sender.sendMessage("Gamerule keepInventory is now set to: " + keepInventory);
            return true;
        }
        sender.sendMessage("Unknown or incomplete command: " + label);
        return false;
    }

    /** What the client's tab key offers for a command line typed so far. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null
                || (command.getPermission() != null && !sender.hasPermission(command.getPermission()))) {
            return List.of();
        }
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    /** Bukkit's rule: granted permissions and their children, else the default that plugin.yml gives, else ops only. */
    boolean hasPermission(Entity entity, String name) {
        boolean op = entity.isOp();
        if (entity instanceof StandInPlayer player) {
            for (String granted : player.getGrantedPermissions()) {
                // Children are followed only one level down from a granted permission and are not
                // resolved recursively, unlike Bukkit, where a child that has children of its own
                // passes them on as well.
                if (granted.equals(name) || permissionChildren.getOrDefault(granted, List.of()).contains(name)) {
                    return true;
                }
            }
        }
        Object value = permissionDefaults.get(name);
        if (value == null) {
            return op;
        }
        return switch (String.valueOf(value).toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    // ---- output ----

    /** Prints a line of the console (colour codes taken out). */
    public void print(String text) {
        synchronized (out) {
            out.println(ChatColor.stripColor(text));
            out.flush();
        }
    }

    // ---- Server ----

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public String getBukkitVersion() { return "1.21-R0.1-SNAPSHOT"; }
    /**
     * This is always false here, whereas a real server reads online mode from its settings.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public ItemFactory getItemFactory() { return itemFactory; }
    @Override public Logger getLogger() { return logger; }
    @Override public List<World> getWorlds() { return List.of(world); }
    /**
     * The world name is compared case-sensitively here, while CraftBukkit looks worlds up by their
     * lower-cased name, so "World" would find it there but gives null here.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }
    public StandInWorld getWorld() { return world; }
    public File getServerFolder() { return serverFolder; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Each call builds a new list of the players online at that moment, while CraftBukkit
        // hands out an unmodifiable view that follows later joins and quits.
        List<Player> online = new ArrayList<>();
        for (StandInPlayer player : players.values()) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = players.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, ignoring case, matches here. Bukkit's getPlayer(String) falls back
        // to the online player whose name starts with the given text and is the closest in length,
        // so a partial name gives null here but a player there.
        for (StandInPlayer player : players.values()) {
            if (player.isOnline() && player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer known = players.get(id);
        if (known != null) {
            return known;
        }
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return null; }
            @Override public boolean isOnline() { return false; }
            @Override public Player getPlayer() { return null; }
            @Override public long getLastPlayed() { return 0; }
            @Override public boolean hasPlayedBefore() { return false; }
        };
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, InventoryType.CHEST, size, title);
    }
}
