/**
 * The screen change shown when a new page or effect opens over the world (level-up, the phase-0
 * action): start() makes the next frame repaint the whole view.
 */
public final class Transition {
    public void start() {
        GameWorld.needsRedraw = true;
    }
}
