import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional bitmap font read from an .ssf file: the glyph image (a PNG of the given byte
 * length), then the line height, the glyph count and for each glyph its char, x in the image and
 * width. Glyphs stand side by side in one row of the image. Chars the font lacks are skipped.
 */
public final class BitmapFont {
    public int height;
    private Image glyphs;
    private char[] chars;
    private int[] glyphX;
    private int[] glyphWidth;
    private boolean clipping;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public BitmapFont(DataInputStream stream, int imageLength) {
        try {
            byte[] image = GameCanvas.readBytes(stream, imageLength);
            glyphs = Image.createImage(image, 0, imageLength);
            height = stream.readShort();
            int count = stream.readShort();
            chars = new char[count];
            glyphX = new int[count];
            glyphWidth = new int[count];
            for (int i = 0; i < count; i++) {
                chars[i] = stream.readChar();
                glyphX[i] = stream.readShort();
                glyphWidth[i] = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int measure(char[] text) {
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            int index = indexOf(text[i]);
            if (index != -1) {
                width += glyphWidth[index];
            }
        }
        return width;
    }

    /**
     * While on, glyphs are drawn only inside this region as well as the Graphics clip.
     */
    public void clipRegion(boolean on, int x, int y, int width, int height) {
        clipping = on;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * One line; the anchor's HCENTER or RIGHT bit places it around or before x, and y is its top.
     */
    public void drawAt(Graphics g, String text, int x, int y, int anchor) {
        char[] line = text.toCharArray();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= measure(line) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= measure(line);
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedWidth = g.getClipWidth();
        int savedHeight = g.getClipHeight();
        for (int i = 0; i < line.length; i++) {
            int index = indexOf(line[i]);
            if (index == -1) {
                continue;
            }
            g.clipRect(x, y, glyphWidth[index], height);
            if (clipping) {
                g.clipRect(clipX, clipY, clipWidth, clipHeight);
            }
            g.drawImage(glyphs, x - glyphX[index], y, Graphics.TOP | Graphics.LEFT);
            g.setClip(savedX, savedY, savedWidth, savedHeight);
            x += glyphWidth[index];
        }
    }

    /**
     * Wraps at '\n' and between words at the box width, then places the lines in the box by the
     * anchor: LEFT, HCENTER or RIGHT across it, and VCENTER or TOP down it.
     */
    public void drawInBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        String[] lines = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String rest = text.substring(start, end);
            while (measure(rest.toCharArray()) > width && rest.indexOf(' ') != -1) {
                int cut = rest.indexOf(' ');
                for (int next = cut; next != -1 && measure(rest.substring(0, next).toCharArray()) <= width;
                        next = rest.indexOf(' ', next + 1)) {
                    cut = next;
                }
                lines[count++] = rest.substring(0, cut);
                rest = rest.substring(cut + 1);
            }
            lines[count++] = rest;
            start = end + 1;
        }
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (height - count * this.height) / 2;
        }
        int lineX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            lineX = x + width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lineX = x + width;
        }
        for (int i = 0; i < count; i++) {
            drawAt(g, lines[i], lineX, top + i * this.height, anchor);
        }
    }
}
