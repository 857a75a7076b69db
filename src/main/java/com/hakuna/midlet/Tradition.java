package com.hakuna.midlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;

/**
 * The MIDlet: shows the one GameCanvas, which runs the whole game on its own thread.
 */
public class Tradition extends MIDlet {
    public static Tradition INSTANCE;

    /** Lines "Key: value" of /Tradition.jad, read on the first property the platform lacks. */
    private static Hashtable jadProperties;

    private GameCanvas canvas;

    public Tradition() {
        INSTANCE = this;
    }

    protected void startApp() {
        // startApp also runs on every resume after pauseApp; the canvas is made only once.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void exit() {
        INSTANCE.destroyApp(true);
        INSTANCE.notifyDestroyed();
    }

    // Hands the URL to the phone (browser); the game keeps running.
    public void gotoURL(String url) {
        try {
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * An application property: the platform's own (JAD or manifest) when it has one, else the
     * same key in /Tradition.jad on the classpath. MicroEmulator launched with the class name
     * has neither a JAD nor a manifest to read (unless given --propertiesjad).
     */
    public static String getProperty(String key) {
        String value = INSTANCE.getAppProperty(key);
        if (value == null) {
            if (jadProperties == null) {
                jadProperties = readJad("/Tradition.jad");
            }
            value = (String) jadProperties.get(key);
        }
        return value;
    }

    private static Hashtable readJad(String path) {
        Hashtable table = new Hashtable();
        try {
            InputStream in = Tradition.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                int colon = line.indexOf(':');
                if (colon > 0) {
                    table.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                start = end + 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }
}
