/*
 * Draws one frame of an animation cut from a shared SpriteSheet and advances the animation. frames
 * maps each step to a sheet frame, and offsetX and offsetY shift each step. While looping is set,
 * the step advances every ticksPerFrame draws. finished turns true each time the animation wraps
 * to step 0.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    /**
     * Starts finished, so callers waiting on finished treat an unplayed sprite as done.
     */
    public Sprite()
    {
        looping = true;
        visible = 1;
        finished = true;
    }

    public final void draw(int x, int y)
    {
        if (visible == 0)
            return;
        int xCode = 0;
        int yCode = 0;
        if (offsetX != null)
            xCode = offsetX[frameIndex];
        if (offsetY != null)
            yCode = offsetY[frameIndex];
        // Clips to one frame and shifts the sheet by that frame's anchor, so only the frame shows.
        // The clip stays set afterwards.
        RPGGame.screenGraphics.setClip(xCode + x, yCode + y, spriteSheet.frameWidths[frames[frameIndex]], spriteSheet.frameHeights[frames[frameIndex]]);
        RPGGame.screenGraphics.drawImage(spriteSheet.image, (xCode + x - spriteSheet.anchorX[frames[frameIndex]]), (yCode + y - spriteSheet.anchorY[frames[frameIndex]]), Graphics.TOP | Graphics.LEFT);
        if (!looping)
            return;
        // With 4 frames and ticksPerFrame 2, the sprite wraps and reports finished after 8 draws;
        // finished turns false on the next step advance.
        if (++frameTicks == ticksPerFrame)
        {
            frameTicks = 0;
            frameIndex++;
            if (frameIndex == frames.length)
            {
                finished = true;
                frameIndex = 0;
            } else
            {
                finished = false;
            }
        }
    }

    public final void drawAt(int x, int y)
    {
        draw(x, y);
        return;
    }

    public boolean finished;
    public boolean looping;
    public SpriteSheet spriteSheet;
    public int frames[];
    public int frameIndex;
    public int frameTicks;
    public int ticksPerFrame = 1;
    public int overlays[];
    public int offsetX[];
    public int offsetY[];
    public int visible;
}
