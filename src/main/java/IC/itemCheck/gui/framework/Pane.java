package IC.itemCheck.gui.framework;

/**
 * Part of the project's small GUI framework (it stands where the author's shaded
 * inventory-GUI library stood): the rectangle of a chest GUI that a pane fills.
 */
abstract class Pane {

    final int x;
    final int y;
    final int length;
    final int height;

    Pane(int x, int y, int length, int height) {
        this.x = x;
        this.y = y;
        this.length = length;
        this.height = height;
    }

    /**
     * Draws this pane's items into the GUI's slots (index = raw slot).
     */
    abstract void draw(GuiItem[] slots);

    /**
     * Puts an item at a position relative to this pane: slot (y + row) * 9 + (x + col).
     * Positions outside the pane or the GUI are skipped.
     */
    void place(GuiItem[] slots, GuiItem item, int col, int row) {
        if (col < 0 || row < 0 || col >= length || row >= height || x + col > 8) {
            return;
        }
        int slot = (y + row) * 9 + (x + col);
        if (slot >= 0 && slot < slots.length) {
            slots[slot] = item;
        }
    }
}
