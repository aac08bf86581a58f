/*
 * Checks, on the title menu, how animation images load into shared slots keyed by image name.
 * Images load on the first draw, the slot table keeps earlier names when later ones are added, an
 * alpha copy is made once, and a rotated, flipped part lands in a set place. The class setup
 * starts the game, waits for loading and presses the left soft key to reach title state 2. Each
 * test then builds a one-part AnimationData from bytes, or draws a game animation, and reads the
 * private static slot arrays by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AnimationData's shared image slots and part drawing, on the title menu: loading has resolved
 * the 34 .ani files' image names, and no image is loaded until a game starts.
 */
public class AnimationImagesTest {
    @BeforeClass
    public static void toTheTitle() throws Exception {
        Play.start();
        // Waits, within the given bound, for loading to reach step 1; the left soft key must then
        // bring currentState to 2 within 200 tries.
        Play.until(() -> GameScreen.loadStep == 1, 200);
        Play.press(Play.SOFT_LEFT);
        assertTrue(Play.until(() -> GameScreen.currentState == 2, 200));
    }

    /** One image with one w x h rectangle, one frame of that rectangle at (dx, dy) with flags. */
    private static AnimationData part(String image, int alpha, int w, int h, int dx, int dy, int flags) throws Exception {
        // Writes, in the order load reads them, one image with its alpha and name, one rectangle
        // from (0, 0) of w by h, and one frame whose last three bytes carry dx, dy and flags; the
        // zeros after it complete the stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(alpha);
        out.writeUTF(image);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(w);
        out.writeShort(h);
        out.writeShort(1);
        out.write(new byte[] {1, 0, 0, 0, (byte) dx, (byte) dy, (byte) flags});
        out.writeShort(0);
        out.writeShort(0);
        out.write(new byte[6]);
        AnimationData anim = new AnimationData();
        anim.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Resolving after load leaves the part as the title menu leaves the 34 game animations:
        // names known, no image loaded yet.
        anim.resolveImages();
        return anim;
    }

    /** The loaded image of the name's shared slot; null while none is loaded. */
    private static Image slot(String name) throws Exception {
        // loadedImageNames and loadedImages are parallel static arrays; while loadedImages is null
        // the loop guard makes every lookup give null.
        Field names = AnimationData.class.getDeclaredField("loadedImageNames");
        Field images = AnimationData.class.getDeclaredField("loadedImages");
        names.setAccessible(true);
        images.setAccessible(true);
        String[] n = (String[]) names.get(null);
        Image[] loaded = (Image[]) images.get(null);
        for (int i = 0; loaded != null && i < loaded.length; i++) {
            if (name.equals(n[i])) {
                return loaded[i];
            }
        }
        return null;
    }

    private static int alphaOf(Image image) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, 0, 0, 1, 1);
        // The unsigned shift gives alpha as 0 to 255, so an opaque pixel reads 255, not -1.
        return argb[0] >>> 24;
    }

    @Test
    public void imagesLoadOnFirstDrawAndSlotsGrowForLaterNames() throws Exception {
        assertNull(slot("item"));
        Image screen = Image.createImage(40, 40);
        // Drawing frame 0 of animation 12 at (20, 20) is what fills the item slot.
        GameView.animations[12].draw(screen.getGraphics(), 0, 20, 20, false, false);
        assertNotNull(slot("item"));
        // A part built after that draw brings a name the table has not seen, so the slot arrays
        // must grow without losing item.
        AnimationData later = part("gameover", 0xFF, 4, 4, 0, 0, 0);
        later.loadImages();
        assertNotNull(slot("gameover"));
        assertNotNull("earlier slots stay", slot("item"));
    }

    @Test
    public void anAlphaCopyIsMadeOnceHoweverOftenImagesLoad() throws Exception {
        AnimationData faded = part("press", 128, 4, 4, 0, 0, 0);
        faded.loadImages();
        // A second fade of the faded copy would scale 128 by 128 / 255 again, to about 64, and
        // miss the check's tolerance of 1.
        faded.loadImages();
        assertEquals(128, alphaOf(slot("press")), 1);
    }

    @Test
    public void aRotatedPartFlippedVerticallyKeepsItsYOffset() throws Exception {
        // A 4x2 part rotated (flags 4) at offset (1, 5), flipped: it covers x 21-22, y 11-14.
        AnimationData rotated = part("hero", 0xFF, 4, 2, 1, 5, 4);
        Image screen = Image.createImage(40, 40);
        // The last argument is the vertical flip. A new mutable image starts white, so any
        // non-white pixel in column 21 was drawn, and only rows 11 to 14 may be.
        rotated.draw(screen.getGraphics(), 0, 20, 20, false, true);
        int[] column = new int[40];
        screen.getRGB(column, 0, 1, 21, 0, 1, 40);
        for (int y = 0; y < 40; y++) {
            assertEquals("y " + y, y >= 11 && y <= 14, (column[y] & 0xFFFFFF) != 0xFFFFFF);
        }
    }
}
