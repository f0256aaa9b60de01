import org.junit.Test;
public class ScratchTimingTest {
    @Test public void timing() throws Exception {
        for (int i = 0; i < 3; i++) {
            RPGGame.initDone = false; RPGGame.screenGraphics = null;
            Host.launch();
            long t0 = System.nanoTime();
            Thread t = RPGGame.gameThread;
            t.join(2000);
            System.out.println("TIMING alive-for-ms " + (System.nanoTime() - t0) / 1e6 + " alive=" + t.isAlive() + " gs=" + RPGGame.screenGraphics);
            for (StackTraceElement e : t.getStackTrace()) System.out.println("TIMING   " + e);
        }
    }
}
