package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One pak file read from the classpath. Layout (big-endian): u16 entry count, then per entry the
 * key as written by DataOutputStream.writeUTF (e.g. "/mf.png"), an s32 length and the bytes.
 * Entries are stored as they are; lookups of a missing key give null or -1.
 */
public class ResourceLoader {
    /** First four bytes of a packed jar resource, which GameCanvas.readResource unpacks. */
    public static byte[] packedHeader = { 'P', 'A', 'K', '1' };
    /** Same prefix marking data that is stored unpacked behind the header. */
    public static byte[] rawHeader = { 'P', 'A', 'K', '0' };

    public boolean loaded;
    private String[] keys;
    private byte[][] entries;

    /** The flag is what every caller passes (true); the pak is always read whole. */
    public ResourceLoader(String pak, boolean keep) {
        try {
            InputStream in = getClass().getResourceAsStream(pak);
            if (in == null) {
                return;
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedShort();
            keys = new String[count];
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                keys[i] = data.readUTF();
                entries[i] = new byte[data.readInt()];
                data.readFully(entries[i]);
            }
            data.close();
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            keys = null;
            entries = null;
        }
    }

    public void release() {
        keys = null;
        entries = null;
        loaded = false;
    }

    /** Index of the entry, or -1 when the pak lacks it. */
    public int findKey(String key) {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOf(String key) {
        return findKey(key);
    }

    public byte[] readBytes(String key) {
        int i = findKey(key);
        return i < 0 ? null : entries[i];
    }

    public byte[] loadBytes(String key) {
        return readBytes(key);
    }

    public byte[] readResource(String key) {
        return readBytes(key);
    }

    public Image loadImage(String key) {
        byte[] data = readBytes(key);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Image readImage(String key) {
        return loadImage(key);
    }

    /** The entry as UTF-8 text, or null when the pak lacks it. */
    public String getText(String key) {
        byte[] data = readBytes(key);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }
}
