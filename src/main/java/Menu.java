import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A window of entries, drawn as icons (grids and bars) or as text lines (lists and message boxes).
 * rows and cols give the visible cells, so a longer list scrolls. A visible menu takes keys: the
 * arrows move the selection and a confirm hands the menu and the selected index to the canvas's
 * onMenuSelect, which holds the handling of every menu. Message, info and help boxes are made
 * with visible false and ignore keys.
 */
public final class Menu {
    public int x;
    public int y;
    public String[] items;
    public Image[] icons;
    // captions of an icon menu; the selected one is drawn under the bar
    public String[] labels;
    // large icons drawn in place of the small one for the selected entry
    public Image[] iconImages;
    public int itemWidth;
    public int itemHeight;
    public boolean visible = true;
    public int selected = 0;
    // the entry drawn as unavailable, -1 for none
    public int disabledIndex = -1;
    public boolean wrap = true;
    public boolean centered;
    public boolean framed = true;
    public boolean scrollable = true;
    // quantities by item id; the icon in slot k stands for item GameCanvas.equipItemIds[k]
    public int[] counts;
    public byte resultCode;
    public int itemOffset;
    public String[] detailLines;
    public boolean showDetail;
    private int rows;
    private int cols;
    private int width;
    private int first;
    private int tick;
    private int[] positionsX;
    private int[] positionsY;

    public Menu(Image[] icons, int x, int y, int rows, int cols) {
        this.icons = icons;
        this.x = x;
        this.y = y;
        this.rows = rows;
        this.cols = cols;
        itemWidth = 20;
        itemHeight = 20;
    }

    public Menu(Image[] icons, String[] items, int x, int y, int rows, int cols, int width) {
        this(icons, x, y, rows, cols);
        this.items = items;
        this.width = width;
        itemWidth = width;
        itemHeight = 17;
    }

    private int count() {
        if (items != null) {
            return items.length;
        }
        return icons == null ? 0 : icons.length;
    }

    public final int getWidth() {
        if (positionsX != null) {
            int right = 0;
            for (int i = 0; i < positionsX.length; i++) {
                right = Math.max(right, positionsX[i] + itemWidth);
            }
            return right;
        }
        return items != null ? width : cols * itemWidth;
    }

    public final int getHeight() {
        return rows * itemHeight;
    }

    public final int getSelected() {
        return selected;
    }

    // custom cell positions, relative to x and y
    public final void setPositions(int[] xs, int[] ys) {
        positionsX = xs;
        positionsY = ys;
    }

    // centres a menu placed at 0 on that axis
    public final void layout() {
        if (x == 0) {
            x = (GameCanvas.screenWidth - getWidth()) / 2;
        }
        if (y == 0) {
            y = (GameCanvas.screenHeight - getHeight()) / 2;
        }
        resetSelection();
    }

    // makes the menu take keys again after a submenu or message has closed
    public final void close() {
        visible = true;
    }

    // scrolls so that the selected row is in view
    public final void resetSelection() {
        int row = selected < 0 ? 0 : selected / cols;
        if (row < first) {
            first = row;
        } else if (row >= first + rows) {
            first = row - rows + 1;
        }
    }

    // scrolls an inactive text box one line every ten ticks
    public final void update() {
        if (++tick % 10 != 0) {
            return;
        }
        if (first + rows < count()) {
            first++;
        } else if (wrap) {
            first = 0;
        }
    }

    public final void handleKey(int key) {
        if (!visible) {
            return;
        }
        int n = count();
        int step = 0;
        boolean bar = rows == 1 && cols > 1;
        if (key == -1 || key == Canvas.KEY_NUM2) {
            step = bar ? 0 : -cols;
        } else if (key == -2 || key == Canvas.KEY_NUM8) {
            step = bar ? 0 : cols;
        } else if (key == -3 || key == Canvas.KEY_NUM4) {
            step = cols > 1 ? -1 : 0;
        } else if (key == -4 || key == Canvas.KEY_NUM6) {
            step = cols > 1 ? 1 : 0;
        } else if (key == -6 || key == -5 || key == Canvas.KEY_NUM5) {
            GameMidlet.game.onMenuSelect(this, selected / cols, selected);
            return;
        }
        if (step == 0 || n == 0) {
            return;
        }
        int next = selected + step;
        if (next < 0 || next >= n) {
            if (!wrap) {
                return;
            }
            next = (next + n) % n;
        }
        selected = next;
        resetSelection();
    }

    public final void draw(Graphics g) {
        if (framed) {
            GameCanvas.drawFrame(g, x - 2, y - 2, getWidth() + 4, getHeight() + 4, true);
        }
        int n = count();
        int fontHeight = GameCanvas.smallFont.getHeight();
        g.setFont(GameCanvas.smallFont);
        for (int cell = 0; cell < rows * cols && first * cols + cell < n; cell++) {
            int i = first * cols + cell;
            int cellX = x + (positionsX != null ? positionsX[i] : cell % cols * itemWidth);
            int cellY = y + (positionsY != null ? positionsY[i] : cell / cols * itemHeight);
            int textX = cellX + itemOffset + 4;
            Image icon = icons != null && i < icons.length ? icons[i] : null;
            if (i == selected && iconImages != null && i < iconImages.length) {
                icon = iconImages[i];
            }
            if (icon != null) {
                if (items == null) {
                    g.drawImage(icon, cellX + itemWidth / 2, cellY + itemHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(icon, textX, cellY + itemHeight / 2, Graphics.LEFT | Graphics.VCENTER);
                    textX += icon.getWidth() + 2;
                }
            }
            if (counts != null && GameCanvas.numberImage != null && GameCanvas.equipItemIds[i] >= 0) {
                GameCanvas.drawDigits(g, GameCanvas.numberImage, "" + counts[GameCanvas.equipItemIds[i]], cellX + itemWidth - 10, cellY + itemHeight - 8, 5, 5);
            }
            if (items != null && items[i] != null) {
                if (centered) {
                    textX = cellX + (itemWidth - GameCanvas.measureWidth(items[i], GameCanvas.smallFont)) / 2;
                }
                int color = i == disabledIndex ? 0x808080 : i == selected ? GameCanvas.colorYellow : GameCanvas.colorWhite;
                GameCanvas.drawOutlinedString(g, items[i], textX, cellY + (itemHeight - fontHeight) / 2, GameCanvas.colorBlack, color);
            }
            if (i == selected && visible) {
                g.setColor(GameCanvas.colorYellow);
                g.drawRect(cellX, cellY, itemWidth - 1, itemHeight - 1);
            }
        }
        if (scrollable && first > 0) {
            g.setColor(GameCanvas.colorWhite);
            g.fillTriangle(x + getWidth() - 8, y + 4, x + getWidth() - 4, y, x + getWidth(), y + 4);
        }
        if (scrollable && (first + rows) * cols < n) {
            int bottom = y + getHeight();
            g.setColor(GameCanvas.colorWhite);
            g.fillTriangle(x + getWidth() - 8, bottom - 4, x + getWidth() - 4, bottom, x + getWidth(), bottom - 4);
        }
        if (labels != null && selected >= 0 && selected < labels.length) {
            String label = labels[selected];
            GameCanvas.drawOutlinedString(g, label, x + (getWidth() - GameCanvas.measureWidth(label, GameCanvas.smallFont)) / 2, y + getHeight(), GameCanvas.colorBlack, GameCanvas.colorWhite);
        }
        if (showDetail && detailLines != null) {
            for (int line = 0; line < detailLines.length; line++) {
                GameCanvas.drawOutlinedString(g, detailLines[line], x + 4, y + getHeight() + 4 + line * fontHeight, GameCanvas.colorBlack, GameCanvas.colorWhite);
            }
        }
    }
}
