import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based sprite animation read from a binary stream. Image names go into a static registry
 * that all instances share.
 */
public final class AnimationData {
    private byte imageCount = 0;
    private short[] imageIndices = null;
    private String[] imageNames = null;
    private byte[] imageAlphas = null;
    private short[][] partRects;
    public byte[] frameBoxes;
    private byte[][] frameParts;
    public byte[] actionStepCounts;
    public byte[][] actionSteps;
    public byte[] actionFlags;
    public short[] actionShorts;
    private short[][] frameBounds;
    public byte[] directionMap;
    private byte[] pivotOffset;
    private static String[] loadedImageNames = null;
    private static Image[] loadedImages = null;

    public final void load(final DataInputStream dataInput) throws Exception {
        // 1. Atlas image list
        this.imageCount = (byte) dataInput.readUnsignedByte();
        this.imageNames = new String[this.imageCount];
        this.imageAlphas = new byte[this.imageCount];
        for (int i = 0; i < this.imageCount; i++) {
            this.imageAlphas[i] = dataInput.readByte();
            this.imageNames[i] = dataInput.readUTF();
            System.out.println(this.imageNames[i]);
        }
        
        // 2. Sprite sub-region rectangles
        this.partRects = new short[this.imageCount][];
        for (int i = 0; i < this.imageCount; i++) {
            final int count = dataInput.readUnsignedShort();
            // Each rectangle takes four unsigned shorts: x, y, width, height. Readers mask with
            // 0xFFFF to undo the signed short storage.
            this.partRects[i] = new short[count * 4];
            for (int j = 0; j < this.partRects[i].length; j++) {
                this.partRects[i][j] = (short) dataInput.readUnsignedShort();
            }
        }
        
        // 3. Frame definitions
        final int frameCount = dataInput.readUnsignedShort();
        // Each frame gets 8 bytes. Flag 0x1 fills the first four and flag 0x2 the last four;
        // without a flag they stay 0.
        this.frameBoxes = new byte[frameCount * 8];
        this.frameParts = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            final int partCount = dataInput.readUnsignedByte();
            final int flags = dataInput.readUnsignedByte();
            // Each part takes 5 bytes: image index, rectangle index, signed x offset, signed y
            // offset, flip/rotate flags.
            this.frameParts[i] = new byte[partCount * 5];
            dataInput.read(this.frameParts[i], 0, partCount * 5);
            if ((flags & 0x1) != 0x0) {
                dataInput.read(this.frameBoxes, i * 8, 4);
            }
            if ((flags & 0x2) != 0x0) {
                dataInput.read(this.frameBoxes, i * 8 + 4, 4);
            }
        }
        this.frameBounds = new short[frameCount][4];
        // Runs before the part section is read, because it needs only frameParts and partRects.
        computeBounds();
        
        // 4. Actions
        final int actionCount = dataInput.readUnsignedShort();
        this.actionStepCounts = new byte[actionCount];
        this.actionSteps = new byte[actionCount][];
        this.actionFlags = new byte[actionCount];
        // Each action has four shorts. Only slots whose flag bit (0x1, 0x2, 0x4, 0x8) is set are
        // read; the rest stay 0.
        this.actionShorts = new short[actionCount * 4];
        for (int i = 0; i < actionCount; i++) {
            final int paramCount = dataInput.readUnsignedByte();
            this.actionStepCounts[i] = (byte) paramCount;
            this.actionSteps[i] = new byte[paramCount * 2];
            dataInput.read(this.actionSteps[i], 0, paramCount * 2);
            this.actionFlags[i] = (byte) dataInput.readUnsignedByte();
            if ((this.actionFlags[i] & 0x1) != 0x0) {
                this.actionShorts[i * 4] = (short) dataInput.readUnsignedShort();
            }
            if ((this.actionFlags[i] & 0x2) != 0x0) {
                this.actionShorts[i * 4 + 1] = (short) dataInput.readUnsignedShort();
            }
            if ((this.actionFlags[i] & 0x4) != 0x0) {
                this.actionShorts[i * 4 + 2] = (short) dataInput.readUnsignedShort();
            }
            if ((this.actionFlags[i] & 0x8) != 0x0) {
                this.actionShorts[i * 4 + 3] = (short) dataInput.readUnsignedShort();
            }
        }
        
        this.directionMap = new byte[4];
        this.pivotOffset = new byte[2];
        // These six trailing bytes are optional. If the stream ends early, the bytes already read
        // are kept and the rest stay 0.
        try {
            this.directionMap[0] = dataInput.readByte();
            this.directionMap[1] = dataInput.readByte();
            this.directionMap[2] = dataInput.readByte();
            this.directionMap[3] = dataInput.readByte();
            this.pivotOffset[0] = dataInput.readByte();
            this.pivotOffset[1] = dataInput.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Bounds hold min x, min y, max x, max y, all starting at 0, so the origin is always inside.
     * Example: one 30x40 part at (-10,-20) gives [-10,-20,20,20]. When GameView.checkKey0() is
     * true, every bound stays 0.
     */
    private void computeBounds() {
        if (GameView.checkKey0()) {
            return;
        }
        for (int fi = 0; fi < this.frameParts.length; ++fi) {
            final byte[] parts = this.frameParts[fi];
            for (int j = 0; j < parts.length; j += 5) {
                final int imageIndex = parts[j] & 0xFF;
                final int rectOffset = (parts[j + 1] & 0xFF) * 4;
                final byte offsetX = parts[j + 2];
                final byte offsetY = parts[j + 3];
                final int width = this.partRects[imageIndex][rectOffset + 2] & 0xFFFF;
                final int height = this.partRects[imageIndex][rectOffset + 3] & 0xFFFF;
                final short[] bounds = this.frameBounds[fi];
                bounds[0] = (short)Math.min(bounds[0], offsetX);
                bounds[1] = (short)Math.min(bounds[1], offsetY);
                bounds[2] = (short)Math.max(bounds[2], offsetX + width);
                bounds[3] = (short)Math.max(bounds[3], offsetY + height);
            }
        }
    }
    
    /**
     * Returns the stored array itself, so changes by the caller change the cached bounds.
     */
    public final short[] getBounds(final int frame) {
        return this.frameBounds[frame];
    }
    
    /**
     * imageIndices must be filled by resolveImages or loadImages before the first draw.
     */
    public final void draw(final Graphics graphics, final int frame, int x, int y, final boolean flipX, final boolean flipY) {
        final byte[] parts = this.frameParts[frame];
        for (int i = 0; i < parts.length; i += 5) {
            final int imageIndex = parts[i] & 0xFF;
            final int rectOffset = (parts[i + 1] & 0xFF) * 4;
            final byte offsetX = parts[i + 2];
            final byte offsetY = parts[i + 3];
            int flags = parts[i + 4];
            final int srcX = this.partRects[imageIndex][rectOffset] & 0xFFFF;
            final int srcY = this.partRects[imageIndex][rectOffset + 1] & 0xFFFF;
            final int width = this.partRects[imageIndex][rectOffset + 2] & 0xFFFF;
            final int height = this.partRects[imageIndex][rectOffset + 3] & 0xFFFF;
            int drawX = x;
            int drawY = y;
            if (flipX) {
                // Bit 0x4 marks a rotated part, so width and height swap roles for the flip
                // offset, and the opposite flip bit is toggled.
                if ((flags & 0x4) != 0x0) {
                    drawX -= offsetX + height;
                    flags ^= 0x2;
                }
                else {
                    drawX -= offsetX + width;
                    flags ^= 0x1;
                }
            }
            else {
                drawX += offsetX;
            }
            if (flipY) {
                if ((flags & 0x4) != 0x0) {
                    drawY -= offsetY + width;
                    flags ^= 0x1;
                }
                else {
                    drawY -= offsetY + height;
                    flags ^= 0x2;
                }
            }
            else {
                drawY += offsetY;
            }
            // Map the part's flip/rotate flags to a drawRegion transform
            int transform;
            // Results match the MIDP Sprite TRANS_* values. Flag 1 (x flip) gives TRANS_MIRROR
            // (2), flag 2 gives TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3).
            switch (flags) {
                case 1 : {
                    transform = 2;
                    break;
                }
                case 3 : {
                    transform = 3;
                    break;
                }
                case 2 : {
                    transform = 1;
                    break;
                }
                case 5 : {
                    transform = 7;
                    break;
                }
                case 6 : {
                    transform = 4;
                    break;
                }
                case 4 : {
                    transform = 5;
                    break;
                }
                case 7 : {
                    transform = 6;
                    break;
                }
                default : {
                    transform = 0;
                    break;
                }
            }
            final int screenX = drawX - this.pivotOffset[0];
            final int screenY = drawY - this.pivotOffset[1];
            BaseCanvas.resetClip(graphics);
            // Images are loaded lazily, so a slot cleared by releaseImages is reloaded on the next
            // draw.
            if (AnimationData.loadedImages == null || this.imageIndices[imageIndex] >= AnimationData.loadedImages.length
                    || AnimationData.loadedImages[this.imageIndices[imageIndex]] == null) {
                loadImages();
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            BaseCanvas.drawRegion(graphics, AnimationData.loadedImages[this.imageIndices[imageIndex]], srcX, srcY, width, height, transform, screenX, screenY, 20);
        }
    }
    
    /**
     * Returns the slot of an existing name, or appends the name by growing the array by one. It
     * never returns a negative value.
     */
    private static int findImageSlot(String s) {
        int slot = -1;
        if (loadedImageNames == null) { loadedImageNames = new String[1]; loadedImageNames[0] = s; return 0; }
        final int length = loadedImageNames.length;
        boolean found = false;
        for (int i = 0; i < length; ++i) {
            if (loadedImageNames[i] != null && loadedImageNames[i].equals(s)) {
                System.out.println("anim find same img: " + s);
                found = true;
                slot = i;
                break;
            }
        }
        if (!found) {
            final String[] grownNames = new String[length + 1];
            System.arraycopy(AnimationData.loadedImageNames, 0, grownNames, 0, length);
            grownNames[length] = s;
            loadedImageNames = grownNames;
            slot = length;
        }
        return slot;
    }
    
    public final void resolveImages() {
        if (this.imageNames == null) { return; }

        this.imageIndices = new short[this.imageCount];
        for (int i = 0; i < this.imageCount; i++) {
            final int slot = findImageSlot(this.imageNames[i]);
            this.imageIndices[i] = (short) slot;
        }
    }
    
    public final void loadImages() {
        if (loadedImages == null) {
            if (loadedImageNames == null) { return; }
            // The image array is sized on the first call to the number of names registered at that
            // moment, and grows when a later name needs a slot past its end.
            loadedImages = new Image[loadedImageNames.length];
        }
        if (this.imageNames == null) { return; }
        this.imageIndices = new short[this.imageCount];
        for (int i = 0; i < this.imageCount; i++) {
            this.imageIndices[i] = (short) findImageSlot(this.imageNames[i]);
            if (this.imageIndices[i] < 0) { continue; }
            if (this.imageIndices[i] >= loadedImages.length) {
                final Image[] grownImages = new Image[loadedImageNames.length];
                System.arraycopy(AnimationData.loadedImages, 0, grownImages, 0, loadedImages.length);
                loadedImages = grownImages;
            }
            if (loadedImages[this.imageIndices[i]] == null) {
                loadedImages[this.imageIndices[i]] = ImageLoader.loadImage(this.imageNames[i] + TileGrid.imageExtension, TileGrid.keepFiles, 0, 0);
                // An alpha below 255 replaces the newly loaded shared slot with an alpha copy, and
                // every animation using that name sees the copy.
                if ((this.imageAlphas[i] & 0xFF) != 0xFF) {
                    System.out.println("m_imageAlpha != 255");
                    loadedImages[this.imageIndices[i]] = ImageLoader.createAlphaImage(loadedImages[this.imageIndices[i]], this.imageAlphas[i] & 0xFF);
                }
            }
        }
    }
    
    public final void releaseImages() {
        if (loadedImages == null) { return; }
        if (this.imageNames == null) { return; }
        // Clears every slot this animation uses, including slots shared with other animations.
        for (int i = 0; i < this.imageCount; i++) { loadedImages[this.imageIndices[i]] = null; }
    }
    
    /**
     * Needs loadedImages to exist and to be long enough for the slot of the name.
     */
    public static void setImage(final String s, final Image image) {
        final int slot;
        if ((slot = findImageSlot(s)) >= 0) {
            loadedImages[slot] = image;
        }
    }
}
