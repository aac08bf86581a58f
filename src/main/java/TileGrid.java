public class TileGrid {
    public static boolean showBounds = false;
    public static boolean flagV = false;
    public static int clipLeft = -6;
    public static int clipTop = -7;
    public static int scrollBaseX = 0;
    public static int scrollBaseY = 0;
    public static int tileSize = 8;
    public static int tileStride;
    public static int halfTile;
    public static String imageExtension;
    public static boolean enabled;
    public static int tileInset;
    public static int scrollX;
    public static int scrollY;
    public static int mouseX;
    public static int mouseY;
    public static int offsetX;
    public static int offsetY;
    public static boolean dirty;
    public static int columns;
    public static int rows;
    public static int widthPx;
    public static int heightPx;
    public static int[] flipOrder;

    static {
        // tileSize times 256: tileSize 8 gives 2048.
        tileStride = tileSize << 8;
        halfTile = tileSize >> 1;
        imageExtension = ".png";
        enabled = false;
        // Derived values are set only here and in setTileSize. Assigning tileSize directly leaves
        // them stale.
        tileInset = TileGrid.tileSize - 2;
        scrollX = 0;
        scrollY = 0;
        mouseX = 0;
        mouseY = 0;
        offsetX = 0;
        offsetY = 0;
        dirty = false;
        // Before setScroll, offsets are 0 and columns and rows are 1. setScroll(0, 0) gives
        // offsets of 8 and 2 columns.
        columns = (TileGrid.scrollX + TileGrid.offsetX) / TileGrid.tileSize + 1;
        rows = (TileGrid.scrollY + TileGrid.offsetY) / TileGrid.tileSize + 1;
        widthPx = TileGrid.columns * TileGrid.tileSize;
        heightPx = TileGrid.rows * TileGrid.tileSize;
        // Order 0, 2, 1, 3: entries 1 and 2 swap.
        int[] nArray = new int[4];
        nArray[1] = 2;
        nArray[2] = 1;
        nArray[3] = 3;
        flipOrder = nArray;
    }

    public static void setTileSize(int n) {
        TileGrid.tileSize = n;
        TileGrid.tileStride = TileGrid.tileSize << 8;
        TileGrid.halfTile = TileGrid.tileSize >> 1;
        TileGrid.tileInset = TileGrid.tileSize - 2;
    }

    public static void setScroll(int n, int n2) {
        TileGrid.scrollX = n;
        TileGrid.scrollY = n2;
        // This ranges from 1 to tileSize, never 0. With tileSize 8, scrollX 20 gives 4, and
        // scrollX 16 gives 8.
        TileGrid.offsetX = TileGrid.tileSize - TileGrid.scrollX % TileGrid.tileSize;
        TileGrid.offsetY = TileGrid.tileSize - TileGrid.scrollY % TileGrid.tileSize;
        // scrollX 20 with offset 4 gives (24)/8 + 1 = 4 columns and widthPx 32.
        TileGrid.columns = (TileGrid.scrollX + TileGrid.offsetX) / TileGrid.tileSize + 1;
        TileGrid.rows = (TileGrid.scrollY + TileGrid.offsetY) / TileGrid.tileSize + 1;
        TileGrid.widthPx = TileGrid.columns * TileGrid.tileSize;
        TileGrid.heightPx = TileGrid.rows * TileGrid.tileSize;
    }
}
