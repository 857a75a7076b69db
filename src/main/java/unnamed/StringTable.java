package unnamed;

import java.util.Vector;

/**
 * The tips shown on the loading screen, read from /tips.das in co.pak: '|'-terminated cells, one
 * tip each. The three names are the one table.
 */
public class StringTable {
    public static String[] entries = readTips("/tips.das");
    public static String[] hints = entries;
    public static String[] tips = entries;

    private static String[] readTips(String key) {
        String text = GameCanvas.resourceLoader.getText(key);
        Vector cells = new Vector();
        int start = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '|') {
                cells.addElement(text.substring(start, pos).trim());
                start = pos + 1;
            }
        }
        String[] result = new String[cells.size()];
        cells.copyInto(result);
        return result;
    }
}
