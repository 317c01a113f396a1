package IC.itemCheck.gui.framework;

/**
 * Part of the project's small GUI framework (it stands where the author's shaded
 * inventory-GUI library stood): a pane whose items stay where they are put.
 */
public class StaticPane extends Pane {

    private final GuiItem[] items;

    public StaticPane(int x, int y, int length, int height) {
        super(x, y, length, height);
        this.items = new GuiItem[Math.max(0, length) * Math.max(0, height)];
    }

    /**
     * Puts an item at (x, y) relative to the pane, replacing what was there.
     * Positions outside the pane are ignored.
     */
    public void addItem(GuiItem item, int x, int y) {
        if (x >= 0 && y >= 0 && x < length && y < height) {
            items[y * length + x] = item;
        }
    }

    @Override
    void draw(GuiItem[] slots) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                place(slots, items[i], i % length, i / length);
            }
        }
    }
}
