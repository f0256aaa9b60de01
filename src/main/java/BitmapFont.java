import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Custom bitmap font class for displaying text in the game
// Handles loading font character images and rendering text on the screen
public final class BitmapFont {
    private Image[] pageImages;
    private String[] pageChars;
    private int[][] charOffsets;
    private byte[][] charWidths;
    private int spacing = 0;
    public int maxCharWidth = 0;
    public static boolean useSystemFont = false;

    private BitmapFont() {
    }

    /**
     * Draws a string of text at the specified coordinates using the bitmap font.
     * @param g the graphics context
     * @param text the text to draw
     * @param x the x-coordinate of the text
     * @param y the y-coordinate of the text
     * @param anchor the anchor point for the text (e.g., Graphics.TOP | Graphics.LEFT)
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        if (useSystemFont) {
            try {
                g.drawString(text, x, y, anchor);
                return;
            } catch (Exception e) {
                return;
            }
        }
        
        // Save current clip region
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        
        // Adjust coordinates based on anchor
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= getTextWidth(text) >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= getTextWidth(text);
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            y -= getHeight() >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        
        // charIndex is not reset per character, so a missing glyph is reported only when no
        // earlier character was found.
        int charIndex = -1;
        int currentX = x;
        String upperText = text.toUpperCase();
        
        // Draw each character of the text
        for (int i = 0; i < upperText.length(); i++) {
            if (upperText.charAt(i) != ' ') { // Non-space character
                for (int page = 0; page < pageChars.length; page++) {
                    if (pageChars[page] != null && (charIndex = pageChars[page].indexOf(upperText.charAt(i))) != -1) {
                        // The clip limits drawing to one glyph cell of the page strip, and the
                        // image is shifted left by the glyph's offset.
                        g.setClip(currentX, y, charWidths[page][charIndex], pageImages[page].getHeight());
                        g.drawImage(pageImages[page], currentX - charOffsets[page][charIndex], y, Graphics.TOP | Graphics.LEFT);
                        currentX += charWidths[page][charIndex] + spacing;
                        break;
                    }
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                if (charIndex == -1) {
                    System.out.println("Not_found: " + upperText.charAt(i));
                }
            } else {
                // A space advances by the width of glyph 0 on page 0, without the extra spacing.
                currentX += charWidths[0][0]; // Space advances by the first glyph's width
            }
        }
    }

    /**
     * Returns the height of the font.
     * @return the font height
     */
    public final int getHeight() {
        if (useSystemFont) {
            return Font.getDefaultFont().getHeight();
        }
        return pageImages[0].getHeight();
    }

    /**
     * Loads a bitmap font from resources.
     * @param midlet the MIDlet instance for resource loading
     * @param resourcePath the base path for the font resources
     * @param spacing the spacing between characters
     * @param pages the number of font pages to load
     * @return the loaded BitmapFont instance
     */
    public static BitmapFont load(MIDlet midlet, String resourcePath, int spacing, int pages) {
        BitmapFont font = new BitmapFont();
        font.spacing = spacing;
        
        if (useSystemFont) {
            return font;
        }
        
        try {
            font.pageChars = new String[pages];
            font.pageImages = new Image[pages];
            font.charOffsets = new int[pages][];
            font.charWidths = new byte[pages][];
            
            for (int page = 0; page < pages; page++) {
                font.pageImages[page] = Image.createImage(resourcePath + "_" + page + ".png");
                StringBuffer charBuffer = new StringBuffer();
                DataInputStream dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(resourcePath + "_" + page));
                try {
                    byte charCount = dataStream.readByte();
                    // The arrays get one extra slot so charOffsets can hold the running end
                    // offset. For widths 5 and 4, the offsets are 0, 5, 9.
                    font.charOffsets[page] = new int[charCount + 1];
                    font.charWidths[page] = new byte[charCount + 1];
                    
                    for (int i = 0; i < charCount; i++) {
                        // Each readUTF entry is treated as one character, so indexOf positions
                        // line up with the width entries.
                        charBuffer.append(dataStream.readUTF());
                        font.charWidths[page][i] = dataStream.readByte();
                        if (font.maxCharWidth < font.charWidths[page][i]) {
                            font.maxCharWidth = font.charWidths[page][i];
                        }
                        font.charOffsets[page][i + 1] = font.charOffsets[page][i] + font.charWidths[page][i];
                    }
                    dataStream.close();
                    font.pageChars[page] = charBuffer.toString();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if (font.pageImages == null || font.pageImages[0] == null) {
                return null;
            }
        }
        return font;
    }

    /**
     * Calculates the width of a text string.
     * @param text the text to measure
     * @return the width of the text in pixels
     */
    public final int getTextWidth(String text) {
        if (useSystemFont) {
            return Font.getDefaultFont().stringWidth(text);
        }
        
        int width = 0;
        int charIndex = 0;
        String upperText = text.toUpperCase();
        
        for (int i = 0; i < upperText.length(); i++) {
            if (upperText.charAt(i) != ' ') {
                for (int page = 0; page < pageChars.length; page++) {
                    if (pageChars[page] != null && (charIndex = pageChars[page].indexOf(upperText.charAt(i))) != -1) {
                        width += charWidths[page][charIndex] + spacing;
                        break;
                    }
                }
            } else {
                width += charWidths[0][0];
            }
        }
        return width;
    }
}
