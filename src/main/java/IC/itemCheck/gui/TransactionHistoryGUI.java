/*
 * Builds a six-row chest menu listing one player's logged item transactions for a viewer, with
 * type filters, paging, a back button and a text-file export. All view state lives in the filter
 * and currentPage fields. Every filter or page click changes them and then calls createGui, which
 * drops the old menu, re-reads the log through getFilteredTransactions and rebuilds every pane
 * before showing it again. The constructor builds the first menu, so open only has to show it.
 * Rows 0 to 3 hold transaction entries and rows 4 and 5 hold the controls, over a black glass pane
 * added first across all 54 slots.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.PaginatedPane;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.transaction.Transaction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TransactionHistoryGUI {
    
    private final ItemCheck plugin;
    private final Player viewer;
    private final OfflinePlayer target;
    /**
     * Replaced by a new instance on each rebuild; open and the click handlers show whichever
     * instance is current.
     */
    private ChestGui gui;
    /**
     * Zero-based page index, reset to 0 whenever a filter is picked; the page label shows it plus
     * one.
     */
    private int currentPage = 0;
    /**
     * Either ALL or a TransactionType constant name; getFilteredTransactions matches it against
     * type names exactly.
     */
    private String filter = "ALL";
    
    public TransactionHistoryGUI(ItemCheck plugin, Player viewer, OfflinePlayer target) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        
        // The menu must exist before open is called, since open only shows the gui field.
        createGui();
    }
    
    private void createGui() {
        // Six rows give 54 slots, the 9 by 6 grid that every pane below is placed on.
        gui = new ChestGui(6, "§4§lTransaction History §c§l- §f" + target.getName());
        // Cancels each click in the menu so the display items can't be taken or moved by the
        // viewer.
        gui.setOnGlobalClick(event -> event.setCancelled(true));
        
        StaticPane background = new StaticPane(0, 0, 9, 6);
        fillBackground(background);
        gui.addPane(background);
        
        // Covers rows 0 to 3, which is 36 slots, the same 36 that the paging checks use as the
        // page size.
        PaginatedPane paginatedPane = new PaginatedPane(0, 0, 9, 4);
        
        List<Transaction> transactions = getFilteredTransactions();
        
        // With nothing to list, a barrier sits in the middle of the list area and the paginated
        // pane is added empty.
        if (transactions.isEmpty()) {
            StaticPane emptyPane = new StaticPane(4, 2, 1, 1);
            emptyPane.addItem(createEmptyItem(), 0, 0);
            gui.addPane(emptyPane);
        } else {
            populateTransactions(paginatedPane, transactions);
        }
        
        // Rows 4 and 5: filter buttons across the upper row at x 2 to 6, back at bottom left,
        // export at bottom right.
        StaticPane controlPane = new StaticPane(0, 4, 9, 2);
        controlPane.addItem(createBackItem(), 0, 1);
        controlPane.addItem(createFilterItem("ALL"), 2, 0);
        controlPane.addItem(createFilterItem("TRADE"), 3, 0);
        controlPane.addItem(createFilterItem("CRAFT"), 4, 0);
        controlPane.addItem(createFilterItem("DROP"), 5, 0);
        controlPane.addItem(createFilterItem("PICKUP"), 6, 0);
        controlPane.addItem(createExportItem(), 8, 1);
        
        // Paging buttons appear only when the list needs more than one page; for example 36
        // entries fit one page and show none, while 37 need two.
        if (transactions.size() > 36) {
            controlPane.addItem(createPreviousPageItem(), 3, 1);
            controlPane.addItem(createPageInfoItem(), 4, 1);
            controlPane.addItem(createNextPageItem(), 5, 1);
        }
        
        gui.addPane(controlPane);
        gui.addPane(paginatedPane);
    }
    
    /**
     * One shared ItemStack fills all 54 cells; its display name is a colour code alone, so the
     * glass shows no visible label.
     */
    private void fillBackground(StaticPane pane) {
        ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = blackGlass.getItemMeta();
        meta.setDisplayName("§c");
        blackGlass.setItemMeta(meta);
        
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                pane.addItem(new GuiItem(blackGlass), x, y);
            }
        }
    }
    
    private void populateTransactions(PaginatedPane pane, List<Transaction> transactions) {
        List<GuiItem> items = new ArrayList<>();
        
        // A single formatter is shared by every entry built in this call; it formats in the
        // server's default time zone and leaves out the year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
        
        // Newest transactions first
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Transaction txn = transactions.get(i);
            items.add(createTransactionItem(txn, sdf));
        }
        
        // Entries are added in reversed order, so the last transaction in the logger's list lands
        // in the first slot of page one.
        pane.populateWithGuiItems(items);
        // Reapplies the stored page because the pane is newly created on each rebuild.
        pane.setPage(currentPage);
    }
    
    private GuiItem createTransactionItem(Transaction txn, SimpleDateFormat sdf) {
        Material material = getTransactionMaterial(txn.getType());
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        meta.setDisplayName("§c§l" + formatTransactionType(txn.getType()));
        
        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fTime: §c" + sdf.format(new Date(txn.getTimestamp())));
        lore.add("§fItem: §c" + txn.getItemStack().getType().name());
        lore.add("§fAmount: §c" + txn.getAmount());
        
        if (txn.getItemId() != null) {
            // Shows at most the first eight characters; the full transaction ID is sent in chat
            // when the entry is clicked.
            lore.add("§fItem ID: §c" + txn.getItemId().substring(0, Math.min(8, txn.getItemId().length())) + "...");
        }
        
        lore.add("§fSource: §c" + (txn.getSource() != null ? txn.getSource() : "Unknown"));
        lore.add("§fDestination: §c" + (txn.getDestination() != null ? txn.getDestination() : "Unknown"));
        lore.add("§7");
        lore.add("§c▸ §fClick for details");
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        
        // Clicking only reports the transaction ID in chat; it does not change the menu.
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fTransaction ID: §c" + txn.getTransactionId());
        });
    }
    
    /**
     * Types without a case here fall back to paper.
     */
    private Material getTransactionMaterial(Transaction.TransactionType type) {
        switch (type) {
            case PICKUP: return Material.GOLD_BLOCK;
            case DROP: return Material.REDSTONE_BLOCK;
            case CRAFT: return Material.CRAFTING_TABLE;
            case TRADE: return Material.EMERALD;
            case CHEST_DEPOSIT: return Material.CHEST;
            case CHEST_WITHDRAW: return Material.ENDER_CHEST;
            case HOPPER_TRANSFER: return Material.HOPPER;
            case INVENTORY_MOVE: return Material.CHEST_MINECART;
            case ANVIL_RENAME: return Material.ANVIL;
            case ENCHANT: return Material.ENCHANTING_TABLE;
            default: return Material.PAPER;
        }
    }
    
    private String formatTransactionType(Transaction.TransactionType type) {
        // For example CHEST_DEPOSIT becomes CHEST DEPOSIT.
        return type.name().replace("_", " ");
    }
    
    private GuiItem createEmptyItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNo Transactions");
        meta.setLore(List.of("§7", "§fNo transactions recorded", "§ffor this player"));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        });
    }
    
    /**
     * The parameter shadows the filter field, so the lambda copies it into this.filter to switch
     * the view. Only the five labels placed by createGui are built, so types such as ENCHANT or
     * HOPPER_TRANSFER show up only under ALL.
     */
    private GuiItem createFilterItem(String filter) {
        Material material;
        switch (filter) {
            case "ALL": material = Material.NETHER_STAR; break;
            case "TRADE": material = Material.EMERALD; break;
            case "DROP": material = Material.REDSTONE_BLOCK; break;
            case "PICKUP": material = Material.GOLD_BLOCK; break;
            case "CRAFT": material = Material.CRAFTING_TABLE; break;
            default: material = Material.PAPER;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l" + filter);
        
        meta.setLore(List.of(
            "§7",
            "§fFilter by: §c" + filter.toLowerCase(),
            "§7",
            "§c▸ §fClick to filter"
        ));
        
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fFiltered by: §c" + filter);
            this.filter = filter;
            // A new filter can have fewer pages than the old one, so the page is reset to keep it
            // from pointing past the end.
            currentPage = 0;
            // Rebuild then show, since createGui only replaces the gui field and does not display
            // it.
            createGui();
            gui.show(viewer);
        });
    }
    
    private GuiItem createPreviousPageItem() {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Previous Page");
        meta.setLore(List.of(
            "§7",
            "§fGo to previous page"
        ));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            // Page 0 is the lower bound; clicking there only plays the refusal sound.
            if (currentPage > 0) {
                currentPage--;
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                createGui();
                gui.show(viewer);
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });
    }
    
    private GuiItem createNextPageItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNext Page →");
        meta.setLore(List.of(
            "§7",
            "§fGo to next page"
        ));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            // Re-reads the log at click time, so the bound follows the log as it is now rather
            // than when the button was made.
            List<Transaction> transactions = getFilteredTransactions();
            // Last valid page index: with 80 entries, 79 / 36 is 2, so pages 0 to 2 exist.
            int maxPage = (transactions.size() - 1) / 36;
            
            if (currentPage < maxPage) {
                currentPage++;
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                createGui();
                gui.show(viewer);
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });
    }
    
    private GuiItem createPageInfoItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        
        List<Transaction> transactions = getFilteredTransactions();
        // Integer division truncates toward zero, so an empty list gives -1 / 36 = 0 and the
        // result stays at least zero; 80 entries read as Page 1 of 3.
        int maxPage = Math.max(0, (transactions.size() - 1) / 36);
        
        meta.setDisplayName("§c§lPage " + (currentPage + 1) + " of " + (maxPage + 1));
        meta.setLore(List.of(
            "§7",
            "§fTotal Transactions: §c" + transactions.size()
        ));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }
    
    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");
        meta.setLore(List.of("§7", "§fReturn to player profile"));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Opens a fresh profile menu for the same target; no state from this menu is passed
            // on.
            new PlayerProfileGUI(plugin, viewer, target).open();
        });
    }
    
    private GuiItem createExportItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lExport History");
        meta.setLore(List.of(
            "§7",
            "§fExport to file",
            "§7",
            "§c▸ §fClick to export"
        ));
        
        // The hidden enchantment gives the book the enchanted glint without listing the
        // enchantment in its tooltip.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            // Write the listed transactions (the filter applies) to a file
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<String> lines = new ArrayList<>();
            // Unlike the menu, lines keep the order the logger returned, without reversal; each
            // line is the formatted time followed by the transaction's own string form.
            for (Transaction txn : getFilteredTransactions()) {
                lines.add(sdf.format(new Date(txn.getTimestamp())) + " " + txn);
            }
            // The name carries the time down to the second, and Files.write replaces an existing
            // file, so two exports for the same target in the same second leave only the later
            // one.
            File file = new File(plugin.getDataFolder(), "exports/transactions-" + target.getName() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt");
            try {
                // Creates the exports folder on first use; its boolean result is not checked, so a
                // failure shows up as the IOException from the write.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), lines);
            } catch (IOException e) {
                viewer.sendMessage("§c§lItemCheck §f§l→ §cExport failed: " + e.getMessage());
                // Returning here skips the success sound and message.
                return;
            }
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fTransaction history exported!");
        });
    }
    
    private List<Transaction> getFilteredTransactions() {
        // Queries the logger anew on every call, so each caller sees the current log; ALL keeps
        // every entry, and any other value keeps only types whose name equals it exactly.
        return plugin.getTransactionLogger().getPlayerTransactions(target.getUniqueId()).stream()
            .filter(txn -> filter.equals("ALL") || txn.getType().name().equals(filter))
            .collect(Collectors.toList());
    }
    
    public void open() {
        // Shows the menu built by the constructor or by the latest rebuild.
        gui.show(viewer);
    }
}
