import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A DataSprite whose .act file goes on, after the frames, with an animation count and per
 * animation a loop flag, a length and that many frame numbers. draw shows the current frame and
 * steps to the next; an animation that does not loop sets hidden when it has shown its last frame.
 */
public final class AnimSprite extends DataSprite {
    public boolean hidden;
    public int currentAnim;
    private boolean[] loops;
    private int[][] anims;
    private int step;

    public AnimSprite(String actPath, String pngPath) throws IOException {
        super(actPath, Image.createImage(pngPath));
    }

    public AnimSprite(String actPath, Image image) throws IOException {
        super(actPath, image);
    }

    protected void readMore(DataInputStream stream) throws IOException {
        anims = new int[stream.readShort()][];
        loops = new boolean[anims.length];
        for (int i = 0; i < anims.length; i++) {
            loops[i] = stream.readBoolean();
            anims[i] = new int[stream.readShort()];
            for (int j = 0; j < anims[i].length; j++) {
                anims[i][j] = stream.readShort();
            }
        }
    }

    public void play(int anim) {
        currentAnim = anim;
        step = 0;
        hidden = false;
    }

    public void draw(Graphics g, int x, int y) {
        select(anims[currentAnim][step]);
        super.draw(g, x, y);
        step++;
        if (step >= anims[currentAnim].length) {
            step = 0;
            if (!loops[currentAnim]) {
                hidden = true;
            }
        }
    }
}
