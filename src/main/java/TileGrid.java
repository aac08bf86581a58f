/**
 * Holds global screen and tile geometry as static fields. setTileSize refreshes the values derived
 * from the tile size. setViewSize computes margins plus the column and row counts that cover the
 * view with one spare tile. setViewSize reads the current tileSize, so it must follow setTileSize,
 * because setTileSize does not recompute columns or rows.
 */
public class TileGrid {
    public static boolean showBounds = false;
    public static boolean hasDirectGraphics = false;
    public static int clipLeft = -6;
    public static int clipTop = -7;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int tileSize = 8;
    public static int tileStride;
    public static int halfTile;
    public static String imageExtension;
    public static boolean keepFiles;
    public static int tileInset;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int offsetX;
    public static int offsetY;
    public static boolean useBackBuffer;
    public static int columns;
    public static int rows;
    public static int widthPx;
    public static int heightPx;
    public static int[] flipOrder;

    static {
        tileStride = tileSize << 8;
        halfTile = tileSize >> 1;
        imageExtension = ".png";
        keepFiles = false;
        tileInset = TileGrid.tileSize - 2;
        viewWidth = 0;
        viewHeight = 0;
        viewX = 0;
        viewY = 0;
        offsetX = 0;
        offsetY = 0;
        useBackBuffer = false;
        // Before setViewSize, offsets are 0 and columns and rows are 1. setViewSize(0, 0) gives
        // offsets of 8 and 2 columns.
        columns = (TileGrid.viewWidth + TileGrid.offsetX) / TileGrid.tileSize + 1;
        rows = (TileGrid.viewHeight + TileGrid.offsetY) / TileGrid.tileSize + 1;
        widthPx = TileGrid.columns * TileGrid.tileSize;
        heightPx = TileGrid.rows * TileGrid.tileSize;
        flipOrder = new int[] { 0, 2, 1, 3 };
    }

    public static void setTileSize(int size) {
        TileGrid.tileSize = size;
        // The stride is tileSize times 256, so tile size 8 gives a stride of 2048, a half tile of
        // 4 and an inset of 6.
        TileGrid.tileStride = TileGrid.tileSize << 8;
        TileGrid.halfTile = TileGrid.tileSize >> 1;
        TileGrid.tileInset = TileGrid.tileSize - 2;
    }

    public static void setViewSize(int width, int height) {
        TileGrid.viewWidth = width;
        TileGrid.viewHeight = height;
        // This ranges from 1 to tileSize, never 0. With tileSize 8, viewWidth 20 gives 4, and
        // viewWidth 16 gives 8.
        TileGrid.offsetX = TileGrid.tileSize - TileGrid.viewWidth % TileGrid.tileSize;
        TileGrid.offsetY = TileGrid.tileSize - TileGrid.viewHeight % TileGrid.tileSize;
        // viewWidth 20 with offset 4 gives (24)/8 + 1 = 4 columns and widthPx 32.
        TileGrid.columns = (TileGrid.viewWidth + TileGrid.offsetX) / TileGrid.tileSize + 1;
        // With tileSize 8, a view height of 16 gives offsetY 8, then (16 + 8) / 8 + 1 = 4 rows and
        // heightPx 32.
        TileGrid.rows = (TileGrid.viewHeight + TileGrid.offsetY) / TileGrid.tileSize + 1;
        TileGrid.widthPx = TileGrid.columns * TileGrid.tileSize;
        TileGrid.heightPx = TileGrid.rows * TileGrid.tileSize;
    }
}
