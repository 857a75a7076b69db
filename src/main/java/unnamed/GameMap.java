package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The in-game web page view (GameCanvas.webPageView): fetches a page of the portal over HTTP on
 * its own thread and shows its text, tags stripped, in a box that scrolls with up/down and
 * closes with the right soft key or clear.
 */
public class GameMap implements Runnable {
    static final int LOADING = 0;
    static final int SHOWN = 1;
    static final int FAILED = 2;
    static final int CLOSED = 4;

    int state = LOADING;
    int x;
    int y;
    int width;
    int height;
    // The handset model the portal is told, as the User-Agent
    String model;
    String baseUrl;
    String url;
    // The page's text; draw wraps it into lines on the paint thread
    String text;
    String[] lines;
    // Index of the first line shown
    int top;

    // The view needs nothing from the MIDlet.
    public GameMap(MIDlet midlet, int x, int y, int width, int height, String model, String baseUrl) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.model = model;
        this.baseUrl = baseUrl;
    }

    // path is relative to baseUrl. Both callers pass false for the flag, which changes nothing.
    public void loadPage(String path, boolean flag) {
        url = baseUrl + path;
        text = null;
        lines = null;
        top = 0;
        state = LOADING;
        new Thread(this).start();
    }

    public void run() {
        String page = null;
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            connection.setRequestProperty("User-Agent", model);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                in.close();
                page = stripTags(new String(out.toByteArray(), "UTF-8"));
            }
            connection.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A view closed while loading stays closed.
        if (state == LOADING) {
            text = page;
            state = page == null ? FAILED : SHOWN;
        }
    }

    // The page's text: tags dropped, <br> and </p> made line breaks, carriage returns dropped
    static String stripTags(String html) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < html.length(); i++) {
            char c = html.charAt(i);
            if (c == '<') {
                int end = html.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                String tag = html.substring(i + 1, end).toLowerCase();
                if (tag.startsWith("br") || tag.startsWith("/p")) {
                    text.append('\n');
                }
                i = end;
            } else if (c != '\r') {
                text.append(c);
            }
        }
        return text.toString();
    }

    int lineHeight() {
        return BitmapFont.height + 2;
    }

    // Lines that fit above the bottom row, which holds the 返回 label
    int visibleRows() {
        return (height - 8) / lineHeight() - 1;
    }

    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0xffffff);
        g.drawRect(x, y, width - 1, height - 1);
        int lineHeight = lineHeight();
        if (state == LOADING) {
            BitmapFont.drawString("载入中...", g, x + 4, y + 4, 0xffffff, 12, 0);
        } else if (state == FAILED) {
            BitmapFont.drawString("无法连接", g, x + 4, y + 4, 0xffffff, 12, 0);
        } else {
            if (lines == null) {
                lines = GameCanvas.wrapText(text, width - 8);
            }
            int rows = visibleRows();
            for (int i = 0; i < rows && top + i < lines.length; i++) {
                BitmapFont.drawString(lines[top + i], g, x + 4, y + 4 + i * lineHeight, 0xffffff, 12, 0);
            }
        }
        String back = "返回";
        BitmapFont.drawString(back, g, x + width - 4 - BitmapFont.stringWidth(back), y + height - 4 - lineHeight, 0xffffff, 12, 0);
    }

    public void handleKey(int key) {
        switch (key) {
            case 1:
            case 50:
                if (top > 0) {
                    top--;
                }
                break;
            case 2:
            case 56:
                if (lines != null && top + visibleRows() < lines.length) {
                    top++;
                }
                break;
            case 7:
            case 11:
                state = CLOSED;
                break;
        }
    }
}
