import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads images and data files from the jar through GameView.openResource, so nothing loads
 * before the splash has run. A missing file gives null. Files loaded with keep set stay in
 * memory and are read from the jar only once.
 */
public final class ImageLoader {
    private static final Hashtable kept = new Hashtable();

    /**
     * variant and the last argument pick nothing among the plain images this game ships.
     */
    public static Image loadImage(String file, boolean keep, int variant, int unused) {
        Image image = (Image) kept.get(file);
        if (image == null) {
            byte[] data = loadBytes(file, false);
            if (data == null) {
                return null;
            }
            image = Image.createImage(data, 0, data.length);
            if (keep) {
                kept.put(file, image);
            }
        }
        return image;
    }

    public static byte[] loadBytes(String file, boolean keep) {
        byte[] data = (byte[]) kept.get(file);
        if (data != null) {
            return data;
        }
        // A phone resolves any class's resources in the MIDlet jar; a desktop JVM resolves them
        // only for an application class such as this one.
        InputStream in = GameView.openResource(ImageLoader.class, "/" + file);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (Exception e) {
            return null;
        }
        if (keep) {
            kept.put(file, data);
        }
        return data;
    }

    /**
     * The loading screen's image step: reads the title menu's images ahead and keeps them for
     * when the menu opens.
     */
    public static void loadImages() {
        String[] titleImages = {"menu_bg", "hand", "softkey"};
        for (int i = 0; i < titleImages.length; i++) {
            loadImage(titleImages[i] + TileGrid.imageExtension, true, 0, 0);
        }
    }

    /**
     * A copy of image with every pixel's opacity scaled by alpha / 255.
     */
    public static Image createAlphaImage(Image image, int alpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, 0, 0, width, height);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = ((argb[i] >>> 24) * alpha / 255) << 24 | (argb[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(argb, width, height, true);
    }
}
