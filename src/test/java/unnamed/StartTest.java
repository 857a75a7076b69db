package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: launch shows the splash, the music prompt, the intro and the title. */
public class StartTest
{
    @Test
    public void launchReachesTheTitle() throws Exception
    {
        GameHarness.toTitle();
        assertEquals(101, GameCanvas.screenState);
        assertTrue(GameHarness.hasRecordStore("Tra_seting"));
    }
}
