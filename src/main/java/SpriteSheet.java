import javax.microedition.lcdui.Image;

/**
 * One image cut into frames, shared by the sprites RPGGame.readSprites reads from a set. A frame's
 * x and y in the image are its anchor; the offsets are the frame's distances to the image's right
 * and bottom edges.
 */
public final class SpriteSheet {
    public Image image;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] anchorX;
    public int[] anchorY;
    public int[] rightOffsets;
    public int[] bottomOffsets;
    public int[] tileRightOffsets;
}
