/*
 * Launches the MIDlet and checks that it shows the game canvas and starts the game thread, and
 * that Host.stop ends that thread.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void launchShowsCanvasAndStartsGameThread() {
        RPGGame midlet = Host.launch();
        assertSame(RPGGame.canvas, Display.getDisplay(midlet).getCurrent());
        assertTrue(RPGGame.gameThread.isAlive());
        assertTrue("game thread did not stop", Host.stop());
    }
}
