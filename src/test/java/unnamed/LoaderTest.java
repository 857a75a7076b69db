/*
 * Checks the resource loaders directly, without launching the game screen. It covers pak lookups
 * of present and missing keys, which screen-size pak loads, readResource returning plain files as
 * they are and expanding packed ones, and each .dat's row count against its .das cell count. It
 * also checks that a failed recoloured image load is cached once.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The loaders' rules the jobs rest on: pak lookups, readResource's unpacking, .dat row counts. */
public class LoaderTest
{
    static byte[] file(String path) throws Exception
    {
        // Paths are relative to the working directory, which the source paths below take to be the
        // project root.
        RandomAccessFile f = new RandomAccessFile(path, "r");
        byte[] data = new byte[(int) f.length()];
        f.readFully(data);
        f.close();
        return data;
    }

    @Test
    public void pakGivesPresentKeysAndNullOrMinusOneForMissingOnes() throws Exception
    {
        // A missing key gives -1 from findKey and indexOf and null from readBytes and getText. A
        // present key returns the source file's bytes, and getText decodes them as UTF-8.
        ResourceLoader co = new ResourceLoader("/co.pak", true);
        assertTrue(co.loaded);
        assertEquals(-1, co.findKey("/nosuch.png"));
        assertEquals(-1, co.indexOf("/nosuch.png"));
        assertNull(co.readBytes("/nosuch.png"));
        assertNull(co.getText("/nosuch.das"));
        assertTrue(co.findKey("/a1.das") >= 0);
        assertArrayEquals(file("src/pak/co/a1.das"), co.readBytes("/a1.das"));
        assertEquals(new String(file("src/pak/co/a1.das"), "UTF-8"), co.getText("/a1.das"));
    }

    @Test
    public void onlyTheShippedScreenPakLoads() throws Exception
    {
        // loadResources tries oe_128 ... oe_320 until one has loaded == true: oe_240 ships alone.
        String[] sizes = {"128", "160", "176", "204", "208", "320"};
        for (int i = 0; i < sizes.length; i++) {
            // Each of the other sizes must report loaded as false and still answer lookups with -1
            // and null.
            ResourceLoader missing = new ResourceLoader("/oe_" + sizes[i] + ".pak", true);
            assertFalse(sizes[i], missing.loaded);
            assertEquals(-1, missing.findKey("/var.s"));
            assertNull(missing.readBytes("/var.s"));
        }
        assertTrue(new ResourceLoader("/oe_240.pak", true).loaded);
    }

    @Test
    public void readResourceKeepsPlainDataAndUnpacksPackedData() throws Exception
    {
        assertArrayEquals(file("src/main/resources/startCartoon/wt.crd"),
                GameCanvas.readResource("/wt.crd", "/startCartoon"));
        assertNull(GameCanvas.readResource("/nosuch.crd", "/role"));
        // packed: the header, then (run length, byte) pairs
        byte[] packed = {'P', 'A', 'K', '1', 3, 'a', 2, 'b', 1, 'c'};
        // Two levels above this class file is the class output root, so readResource with a null
        // folder finds the file at /packed.bin.
        File dir = new File(LoaderTest.class.getResource("LoaderTest.class").toURI()).getParentFile().getParentFile();
        FileOutputStream out = new FileOutputStream(new File(dir, "packed.bin"));
        out.write(packed);
        out.close();
        assertEquals("aaabbc", new String(GameCanvas.readResource("/packed.bin", null), "UTF-8"));
    }

    @Test
    public void eachDatCountsTheRowsOfItsTable() throws Exception
    {
        // loadGameData sizes each table by the .dat count; parseTable2D fills cols '|' cells a row.
        String[] names = {"npc", "sellshop", "test", "equitsuit", "arm", "map"};
        int[] cols = {7, 2, 12, 3, 3, 1};
        ResourceLoader oe = new ResourceLoader("/oe_240.pak", true);
        for (int i = 0; i < names.length; i++) {
            DataReader.data = oe.readResource("/" + names[i] + ".dat");
            String text = oe.getText("/" + names[i] + ".das");
            // The '|' cells must fill whole rows, and the row count must equal the first value
            // DataReader reads from the .dat. For example, 24 cells at 12 columns give 2 rows.
            int cells = 0;
            for (int c = 0; c < text.length(); c++) {
                if (text.charAt(c) == '|') {
                    cells++;
                }
            }
            assertEquals(names[i], 0, cells % cols[i]);
            assertEquals(names[i], cells / cols[i], DataReader.read());
        }
    }

    @Test
    public void aRecolouredImageThatFailsToLoadIsCachedOnce() throws Exception
    {
        // Two loads of the same missing image must add one cache entry, not two.
        int n = GameCanvas.cachedAltImageCount;
        assertNull(GameCanvas.loadCharacterImage(null, "/nosuch.png", "/nosuch.plt"));
        assertNull(GameCanvas.loadCharacterImage(null, "/nosuch.png", "/nosuch.plt"));
        assertEquals(n + 1, GameCanvas.cachedAltImageCount);
    }
}
