package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One coloured row of a drawItemList box: a label and an optional value drawn against the
 * right edge. Made by TextUtil.infoLine, statLine and coloredLine.
 */
public class ListItem {
    String label;
    int labelColor;
    String value;
    int valueColor;

    public ListItem(String label, int labelColor, String value, int valueColor) {
        this.label = label;
        this.labelColor = labelColor;
        this.value = value;
        this.valueColor = valueColor;
    }

    // x, y: top-left of the row, 3px inside the box; width: the box's width
    public void paint(Graphics g, int x, int y, int width) {
        BitmapFont.drawString(label, g, x, y, labelColor, 12, 0);
        if (value != null) {
            BitmapFont.drawString(value, g, x + width - 6 - BitmapFont.stringWidth(value), y, valueColor, 12, 0);
        }
    }
}
