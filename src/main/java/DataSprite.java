import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. The .dat file holds a frame count, then per frame its rectangle in
 * the image (x, y, width, height) and the offset (x, y) at which it is drawn from the given point.
 */
public class DataSprite {
    protected Image image;
    protected int[][] frames;
    protected int frame;

    public DataSprite(String datPath, String pngPath) throws IOException {
        this(datPath, Image.createImage(pngPath));
    }

    protected DataSprite(String datPath, Image image) throws IOException {
        this.image = image;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(datPath));
        frames = new int[stream.readShort()][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = stream.readShort();
            }
        }
        readMore(stream);
        stream.close();
    }

    // The rest of the file, after the frames; a .dat has none.
    protected void readMore(DataInputStream stream) throws IOException {
    }

    public void select(int frame) {
        this.frame = frame;
    }

    public void draw(Graphics g, int x, int y) {
        int[] f = frames[frame];
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedWidth = g.getClipWidth();
        int savedHeight = g.getClipHeight();
        g.clipRect(x + f[4], y + f[5], f[2], f[3]);
        g.drawImage(image, x + f[4] - f[0], y + f[5] - f[1], Graphics.TOP | Graphics.LEFT);
        g.setClip(savedX, savedY, savedWidth, savedHeight);
    }
}
