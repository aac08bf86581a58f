import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * What the player sees, for the play-through tests: the texts a frame draws and the phone's
 * screen as the last frame left it. Abstract, so it runs no tests of its own.
 */
public abstract class ScreenTest {
    /** Clip width each text of the last shown() call was drawn with (the typewriter reveal). */
    static final List<Integer> clips = new ArrayList<Integer>();

    /** Paints the current frame and returns the texts it draws. */
    static List<String> shown() {
        final List<String> texts = new ArrayList<String>();
        clips.clear();
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) ((BufferedImage) image.getImage()).getGraphics();
        awt.setClip(0, 0, 240, 320);
        Play.game.render(new J2SEDisplayGraphics(awt, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
                clips.add(getClipWidth());
                super.drawString(s, x, y, anchor);
            }
        });
        return texts;
    }

    /** Clip width text is drawn with on the current frame; -1 when it is not drawn. */
    static int clipOf(String text) {
        int i = shown().indexOf(text);
        return i < 0 ? -1 : clips.get(i);
    }

    /** The phone's screen as the last frame left it. */
    static BufferedImage screen() {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** Pixels (of every fourth row and column) on the phone's screen that are neither black nor white. */
    static int colouredPixels() {
        BufferedImage screen = screen();
        int n = 0;
        for (int y = 0; y < 320; y += 4) {
            for (int x = 0; x < 240; x += 4) {
                int rgb = screen.getRGB(x, y) & 0xFFFFFF;
                n += rgb != 0 && rgb != 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    static BossActor find(int spriteIndex) {
        return (BossActor) GameView.findObjectById((byte) spriteIndex);
    }

    /** Puts an entity at pixel (x, y) facing dir. */
    static void place(GameEntity e, int x, int y, int dir) {
        e.posX = x;
        e.posY = y;
        e.pixelX = x << 8;
        e.pixelY = y << 8;
        e.setDirection((byte) dir);
    }
}
