/*
 * Draws a scroll bar for a Menu, reading the menu's totalRows, rows and scrollTop on each paint,
 * so it keeps no scroll state of its own. The setters only store an image or colours; paint draws
 * the track, then the thumb, then the border on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed scroll bar beside a Menu: the track shows the menu's rows, the thumb the rows in view.
 * The track is the background image tiled, or else the track colour.
 */
public class MenuLayout {
    int x;
    int y;
    int width;
    int height;
    Menu menu;
    Image background;
    int trackColor;
    int borderColor = 0xFFFFFF;
    int thumbColor = 0xFF0000;

    public MenuLayout(int x, int y, int width, int height, Menu menu) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.menu = menu;
    }

    public void setBackground(Image image) {
        background = image;
    }

    public void setBarImage(Image image) {
        background = image;
    }

    public void setBackgroundColor(int color) {
        trackColor = color;
    }

    public void setTrackColor(int color) {
        trackColor = color;
    }

    public void setFillColor(int color) {
        trackColor = color;
    }

    public void setBarColor(int color) {
        thumbColor = color;
    }

    public void setThumbColor(int color) {
        thumbColor = color;
    }

    public void setTextColor(int color) {
        thumbColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void paint(Graphics g) {
        if (background != null) {
            // The clip is saved because clipRect only narrows it; restoring it afterwards keeps
            // later drawing from being cut to the bar.
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            g.clipRect(x, y, width, height);
            // Tiles start at the bar's corner; the last row and column may overhang and are
            // trimmed by the clip.
            for (int ty = y; ty < y + height; ty += background.getHeight()) {
                for (int tx = x; tx < x + width; tx += background.getWidth()) {
                    g.drawImage(background, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(cx, cy, cw, ch);
        } else {
            // trackColor stays 0 (black) unless a setter gives one.
            g.setColor(trackColor);
            g.fillRect(x, y, width, height);
        }
        int total = menu.totalRows();
        int shown = menu.rows;
        int thumbHeight = height;
        int thumbY = y;
        // Example: height 60, rows 4, 10 rows in all gives a thumb of max(4, 24) = 24; scrollTop 3
        // puts it at y + 36 * 3 / 6 = y + 18.
        if (total > shown) {
            thumbHeight = Math.max(4, height * shown / total);
            thumbY += (height - thumbHeight) * menu.scrollTop / (total - shown);
        }
        g.setColor(thumbColor);
        g.fillRect(x, thumbY, width, thumbHeight);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
