import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends BaseCanvas implements CommandListener, PlayerListener {
    public static byte previousState = -1;
    public static byte currentState = 0;
    public static Image[] menuImages = new Image[16];
    public static Image iconImage = null;
    public static boolean paused = false;
    public static int currentValue = 0;
    public static int money = 0;
    public static short currentMp = 0;
    public static short maxMp = 0;
    public static short attack = 0;
    public static short defense = 0;
    public static short level = 1;
    public static byte[] skillLevels = new byte[4];
    public static byte difficulty = 1;
    public static Inventory inventory = new Inventory(10);
    /**
     * -1 marks an empty skill slot.
     */
    public static int[] skillIds = new int[4];
    /**
     * -1 means the slot's cooldown is idle.
     */
    public static int[] slotCounts = new int[4];
    public static int[] counters = new int[2];
    public static int[] cursorVelocity = new int[2];
    public static byte menuCursor = 0;
    public static int menuScroll = 0;
    public static byte selectedTab = 0;
    public static byte selectedRow = 0;
    public static byte selectedColumn = 0;
    public static byte selectedPage = 0;
    public static byte soundOn = 1;
    public static byte vibrationOn = 1;
    public static byte bannerState = 0;
    public static byte aniState = 0;
    public static byte currentMenu = 0;
    public static byte holdState = 0;
    public static int blinkTick = 0;
    public static String[] items = null;
    public static String[] actionLabels = null;
    public static byte mapIndex = 0;
    public static byte choiceResult = -1;
    public static int menuCount = 0;

    private static void drawHudBanner( Graphics g )
    {
        if ( GameView.sceneMode != 0 )
            return;

        // ---- animated slide offset ----
        if ( bannerState == 0 )
            return;   // fully hidden — nothing to draw

        int barY = 2;

        if ( bannerState == 2 )   // sliding in
        {
            // Sliding in moves 2 px per frame from -20, reaching -6 at aniState 7; state 1 then
            // snaps to 2. Hiding goes from 2 down to -12.
            barY = -(17 + 3);   // starts above the top edge
        }

        if ( bannerState == 2 || bannerState == 3 )   // showing or hiding
        {
            if ( bannerState == 3 )
                barY -= 2 * aniState;
            else      // bannerState == 2
                barY += 2 * aniState;
        }
        else if ( bannerState == 1 )   // fully shown
        {
            barY = 2;
        }

        // ---- background panel ----
        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        g.drawImage( menuImages[7], 2, barY, 20 );

        // ---- HP bar ----
        int barLeft = 2 + 24;
        // Both bar widths scale to 51 px at full value, e.g. 30 of 60 health gives 25 px. A zero
        // maxHealth or maxMp here throws ArithmeticException.
        int hpW     = (51 * GameView.player.health) / GameView.player.maxHealth;
        g.setColor( 0xF81818 );
        g.fillRect( barLeft, barY + 2, hpW, 3 );

        // ---- MP bar ----
        int mpW = (51 * currentMp) / maxMp;
        g.setColor( 0x1818F8 );
        g.fillRect( barLeft + 5, barY + 2 + 7, mpW, 3 );

        // ---- EXP bar ----
        int expNext = expForNextLevel();
        int expW    = (51 * currentValue) / expNext;
        g.setColor( 0xFFFFFF );
        g.fillRect( barLeft + 10, barY + 2 + 14, expW, 3 );

        // ---- Level digits ----
        drawDigits( g, 13, barY + 2 + 17, level, 0 );

        // ---- Skill / item slot buttons ----
        int slotY = (TileGrid.scrollBaseY - 24) - 1;
        // Slot buttons move 3 px per frame. Hiding pushes them down from scrollBaseY - 25; sliding
        // in starts 24 px lower and rises.
        if ( bannerState == 2 || bannerState == 3 )   // slide together with the banner
        {
            if ( bannerState == 3 )
                slotY += 3 * aniState;
            else
            {
                slotY += 24;
                slotY -= 3 * aniState;
            }
        }

        drawSlotButton( g, 10,           slotY, 0 );
        drawSlotButton( g, 10 + 25,      slotY, 1 );
        drawSlotButton( g, 10 + 25 + 25, slotY, 2 );
        drawSlotButton( g, 10 + 25 + 50, slotY, 3 );

        int itemX = TileGrid.scrollBaseX - 4 - 25 - 25;
        drawItemSlot( g, itemX,      slotY, 0 );
        drawItemSlot( g, itemX + 25, slotY, 1 );

        // ---- advance slide animation ----
        if ( aniState != -1 )
        {
            aniState++;
            if ( aniState >= 8 )
            {
                aniState = -1;
                bannerState = (bannerState == 2) ? (byte) 1 : (byte) 0;
            }
        }
    }

    private static void drawSlotButton( Graphics g, int x, int y, int slot )
    {
        int skill = skillIds[slot];
        g.setClip( x, y, 24, 24 );
        // skillParams has 3 entries per skill: +1 is the cooldown length and +2 the MP cost. An
        // empty slot (-1) draws with the normal background.
        if ( skill == -1 || currentMp >= GameData.skillParams[skill * 3 + 2] )
            g.setColor( 96, 96, 96 );   // enabled background
        else
            g.setColor( 144, 64, 60 );   // not enough MP (red tint)
        g.fillRect( x, y, 24, 24 );

        // skill icon
        if ( skill != -1 )
        {
            int spriteW = 14;
            drawRegion( g, menuImages[13], x + 12 - spriteW / 2, y + 12 - spriteW / 2, skill * 14, 0, 14, 14 );
        }

        // cooldown overlay (dark arc shrinks as the cooldown elapses)
        g.setClip( x, y, 24, 24 );
        if ( skill != -1 && slotCounts[slot] != -1 )
        {
            // slotCounts -1 means no cooldown. The count advances once per drawn frame, so
            // cooldown length is measured in frames.
            slotCounts[slot]++;
            if ( slotCounts[slot] > GameData.skillParams[skill * 3 + 1] )
            {
                slotCounts[slot] = -1;
            }
            else
            {
                // The dark arc starts at the top (90 degrees) and shrinks as the count grows.
                // Example: cooldown 20 and count 5 give 270 degrees.
                int angle = 360 - (360 * slotCounts[slot]) / GameData.skillParams[skill * 3 + 1];
                g.setColor( 0 );
                g.fillArc( x - 2, y - 2, 28, 28, 90, angle );
            }
        }

        // slot frame + key number label (1, 3, 7, 9)
        g.drawImage( menuImages[5], x, y, 20 );
        int keyDigit = 1;
        if ( slot == 0 )      keyDigit = 1;
        else if ( slot == 1 ) keyDigit = 3;
        else if ( slot == 2 ) keyDigit = 7;
        else if ( slot == 3 ) keyDigit = 9;
        g.setClip( x, y, 6, 7 );
        // The 6 px clip picks a single cell out of the digit strip, shifted left by 6 px per cell.
        g.drawImage( menuImages[9], x - 6 * keyDigit, y, 20 );
    }

    private static void drawItemSlot( Graphics g, int x, int y, int slot )
    {
        // counters holds the item frame (-1 means empty) and cursorVelocity holds the inventory
        // index whose count is shown.
        int item  = counters[slot];
        int qty   = cursorVelocity[slot];
        g.setClip( x, y, 24, 24 );
        g.setColor( 96, 96, 96 );
        g.fillRect( x, y, 24, 24 );

        g.setClip( x, y, 24, 24 );
        g.drawImage( menuImages[5], x, y, 20 );

        if ( item != -1 )
        {
            GameView.animations[12].draw( g, item, x + 12, y + 12, false, false );
            int count = inventory.getCount( qty );
            int w = 5;
            g.setClip( x + 22 - w,      y + 22 - 7, w, 7 );
            // Only the units and tens are drawn, as two 5 px cells ending at x + 22.
            g.drawImage( menuImages[6], x + 22 - w      - (count % 10) * w, y + 22 - 7, 20 );
            g.setClip( x + 22 - w * 2,  y + 22 - 7, w, 7 );
            g.drawImage( menuImages[6], x + 22 - w * 2  - (count / 10) * w, y + 22 - 7, 20 );
        }

        if ( slot == 0 )
        {
            g.setClip( x, y, 7, 7 );
            g.drawImage( menuImages[9], x - 60, y, 20 );
        }
        else
        {
            if ( slot != 1 ) return;
            g.setClip( x, y, 7, 7 );
            g.drawImage( menuImages[9], x - 67, y, 20 );
        }
    }

    private static void drawDigits( Graphics g, int cx, int baseY, int value, int variant )
    {
        int digitW = 6;
        int digitH = 7;
        int originY = baseY - digitH;
        int str_len = String.valueOf( value ).length();
        // Center: cx*2 - digitW + digitW*(len-1) then shift right by 1 (/2)
        int x = ((cx << 1) - digitW + digitW * (str_len - 1)) >> 1;
        for ( int i = str_len - 1; i >= 0; i-- )
        {
            int digit = value % 10;
            // Negative values give negative remainders, and those cells are skipped.
            if ( digit >= 0 )
            {
                g.setClip( x, originY, digitW, digitH );
                g.drawImage( menuImages[9], x - digit * digitW, originY - variant * digitH, 20 );
            }
            x -= digitW;
            value /= 10;
        }
    }

    private static void drawScrollBar( Graphics g, int x, int y, int w, int h, int value, int maxValue, int scrollBase )
    {
        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        g.setColor( 96, 64, 24 );
        g.fillRect( x, y, w, h );

        g.setColor( 176, 144, 80 );
        int innerH = h - 2;
        // maxValue is clamped to 1 so an empty list cannot divide by zero.
        if ( maxValue <= 0 ) maxValue = 1;

        int barH = (value * innerH) / maxValue;
        if ( barH > innerH ) barH = innerH;

        int scroll  = 0;
        int offset  = 0;

        if ( value < maxValue )
        {
            // The shift binds looser than the minus, so this is (innerH - barH) << 10, a 10-bit
            // fixed-point step per scroll position. Example: innerH 50, value 5, maxValue 20 gives
            // barH 12, offset 2594 and scroll 1.
            offset = (innerH - barH << 10) / (maxValue - value);
            scroll = innerH - barH - ((maxValue - value) * offset >> 10);
        }
        // The rounding correction is kept only at the last position, where scrollBase + value
        // reaches maxValue. There 1 + (2594 * 15 >> 10) = 38 puts the bar flush with the bottom;
        // every other position starts from 0.
        if ( scrollBase + value < maxValue )
            scroll = 0;

        g.fillRect( x + 1, y + 1 + scroll + ((offset * scrollBase) >> 10), w - 2, barH );
    }

    private static void drawLabeledButton( Graphics g, String text, int cx, int cy, int maxW, boolean active )
    {
        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        int bg  = active ? 0xC0A878 : 0xB89868;
        int brd = active ? 0xA08048 : 0x583808;
        RandomUtil.drawOutlinedText( g, text, cx, cy, maxW, bg, brd, 0 );
    }

    private static void drawSmallIcon( Graphics g, int x, int y, int iconId )
    {
        g.setClip( x, y, 14, 14 );
        g.drawImage( menuImages[4], x, y, 20 );
        if ( iconId >= 0 )
            GameView.animations[12].draw( g, iconId, x + 7, y + 7, false, false );
    }

    private static void drawIconWithBadge( Graphics g, int x, int y, int iconId, boolean selected )
    {
        int boxSize = 14;
        g.setClip( x, y, boxSize, boxSize );
        g.drawImage( menuImages[4], x, y, 20 );

        if ( iconId >= 0 )
        {
            // rewardTable has 7 entries per id, and column 0 picks the 12 px icon cell.
            int variant = GameData.rewardTable[iconId * 7 + 0];
            g.setClip( x + 7 - 6, y + 7 - 6, 12, 12 );
            g.drawImage( menuImages[12], x + 7 - 6 - variant * 12, y + 7 - 6, 20 );
            if ( selected )
            {
                g.setClip( x, y, boxSize - 8, boxSize - 7 );
                g.drawImage( menuImages[4], x - (boxSize + 6), y - 8, 20 );
            }
        }
    }

    private static void drawHealthBar( Graphics g, int x, int y, int color, int maxW, int value, int maxValue )
    {
        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        g.setColor( 104, 72, 40 );
        g.drawRect( x - 1, y, maxW + 1, 5 );

        BaseCanvas.drawRegionTransformed( g, menuImages[4], 14, 8, 3, 6, 0, x - 3, y, 20 );
        BaseCanvas.drawRegionTransformed( g, menuImages[4], 17, 8, 3, 6, 0, x + maxW, y, 20 );

        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        g.setColor( color );
        // A zero maxValue throws here; nothing clamps it.
        g.fillRect( x, y + 1, (value * maxW) / maxValue, 4 );
    }

    private static void drawArrowIcon( Graphics g, int x, int y, boolean blink )
    {
        x += 0;
        y -= 4;
        // While blinking, the arrow shifts left by 0 to 3 px, cycling every 4 frames.
        if ( blink ) x -= (BaseCanvas.frameCounter & 3);
        g.setClip( x, y, 16, 11 );
        g.drawImage( menuImages[1], x, y, 20 );
    }

    public static void drawBigDigits( Graphics g, int cx, int baseY, int value, int variant )
    {
        int digitW = 13;
        int digitH = 13;
        int originY = baseY - digitH;
        int str_len = String.valueOf( value ).length();
        // Big digits are 13 px wide with a 1 px gap, so each advances 14 px.
        int x = ((cx << 1) - (digitW + 1) + (digitW + 1) * (str_len - 1)) >> 1;
        for ( int i = str_len - 1; i >= 0; i-- )
        {
            int digit = value % 10;
            if ( digit >= 0 )
            {
                g.setClip( x, originY, digitW, digitH );
                g.drawImage( menuImages[10], x - digit * digitW, originY - variant * digitH, 20 );
            }
            x -= digitW + 1;
            value /= 10;
        }
    }

    private static void drawSymbolText( Graphics g, int anchorX, int y, String text, int align, int variant )
    {
        int cellW = 8;
        int pixH  = 7;
        int len   = text.length();
        int x;
        // -1 right-aligns so the last cell ends at anchorX, 0 centers, and any other value starts
        // the text at anchorX. Cells advance 8 px but the glyphs are 7 px.
        if ( align == -1 ) x = anchorX - cellW;
        else if ( align == 0 ) x = ((anchorX << 1) - cellW + cellW * (len - 1)) >> 1;
        else x = anchorX + cellW * (len - 1);

        for ( int i = len - 1; i >= 0; i-- )
        {
            char ch = text.charAt( i );
            int idx;
            // Only digits and these four symbols have glyphs; a space just advances.
            if      ( ch == '/' ) idx = 10;
            else if ( ch == '*' ) idx = 11;
            else if ( ch == '+' ) idx = 12;
            else if ( ch == '-' ) idx = 13;
            else if ( ch == ' ' ) idx = -1;
            else idx = ch - '0';

            if ( idx >= 0 )
            {
                g.setClip( x, y, pixH, pixH );
                g.drawImage( menuImages[2], x - idx * pixH, y - variant * pixH, 20 );
            }
            x -= cellW;
        }
    }

    private static void drawUpperText( Graphics g, int x, int y, String text )
    {
        int len  = text.length();
        String u = text.toUpperCase();
        int charW = 8;
        for ( int i = 0; i < len; i++ )
        {
            char ch  = u.charAt( i );
            // Glyph cell is the letter's offset from 'A', at 8 px per character after
            // upper-casing.
            int idx  = ch - 'A';
            g.setClip( x, y, charW, charW );
            g.drawImage( menuImages[3], x - idx * charW, y, 20 );
            x += charW;
        }
    }

    private static void drawHorizontalRule( Graphics g, int x, int y, int w )
    {
        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        g.setColor( 144, 112, 72 );
        g.drawLine( x, y, x + w, y );
        g.setColor( 184, 152, 104 );
        g.drawLine( x, y + 1, x + w, y + 1 );
    }

    private static void drawThickLine( Graphics g, int x1, int y1, int x2, int y2 )
    {
        g.drawLine( x1, y1, x2, y2 );
        // The line is doubled 1 px to the side; diagonals are doubled one step right and up.
        if ( x1 == x2 )
            g.drawLine( x1 + 1, y1, x2 + 1, y2 );
        else if ( y1 == y2 )
            g.drawLine( x1, y1 + 1, x2, y2 + 1 );
        else
            g.drawLine( x1 + 1, y1 - 1, x2 + 1, y2 - 1 );
    }

    private static void drawPortraitSlot( Graphics g, int idx, int x, int y, boolean selected )
    {
        g.setClip( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        if ( selected ) g.setColor( 96, 96, 96 );
        else            g.setColor( 144, 64, 60 );
        g.fillRect( x, y, 24, 24 );
        g.drawImage( menuImages[5], x, y, 20 );

        int spriteW = 14;
        drawRegion( g, menuImages[13], x + 12 - spriteW / 2, y + 12 - spriteW / 2, idx * 14, 0, 14, 14 );

        // A negative tempBytes entry hides the count, which is drawn as a single digit.
        if ( GameData.tempBytes[idx] >= 0 )
        {
            int w = 5;
            g.setClip( x + 21 - w, y + 21 - 7, w, 7 );
            g.drawImage( menuImages[6], x + 21 - w - GameData.tempBytes[idx] * w, y + 21 - 7, 20 );
        }
    }

    private static void loadGameOverImage()
    {
        try
        {
            // If loading fails, the exception is only printed and iconImage stays as it was; the
            // game-over draw skips a null image, and the sound still plays.
            iconImage = ImageLoader.loadImage( "gameover" + TileGrid.imageExtension, TileGrid.enabled, 0, 0 );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
        playSound( 2, false );
    }

    private static void clearGameOverImage()
    {
        iconImage = null;
        stopPlayer( 2 );
    }


    private static void handleFireKey()
    {
        // Any key leaves this screen for state 2.
        if ( BaseCanvas.isAnyKeyPressed() )
            setNextState( (byte) 2 );
    }

    private static void drawGameOverScreen( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );

        if ( iconImage != null )
        {
            int drawY = (TileGrid.scrollBaseY - iconImage.getHeight()) >> 1;
            // Anchor 20 is TOP|LEFT, and 17 below is TOP|HCENTER.
            g.drawImage( iconImage, (TileGrid.scrollBaseX - iconImage.getWidth()) >> 1, drawY, 20 );
            iconImage.getHeight();
        }

        RandomUtil.drawOutlinedText( g, GameData.uiTexts[87],
                    TileGrid.scrollBaseX >> 1, (TileGrid.scrollBaseY - RandomUtil.fontHeight) >> 1,
                    17, 0xFF0000, 0xFFFFFF, 0 );
        drawSoftKeys( g, -1, 1, false );
    }


    private static void showTitleNotice()
    {
        RandomUtil.wrapText( GameData.uiTexts[85], null, TileGrid.scrollBaseX - 10 );
    }


    private static void handleSelectKey()
    {
        if ( BaseCanvas.isAnyKeyPressed() )
            setNextState( (byte) 2 );
    }

    private static void drawTextLines( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, TileGrid.scrollBaseX, TileGrid.scrollBaseY );
        g.setColor( 0xFFFFFF );
        int totalH = RandomUtil.wrappedLines.length * (RandomUtil.fontHeight + RandomUtil.lineSpacing);
        int startY = (TileGrid.scrollBaseY - totalH) >> 1;
        for ( int i = 0; i < RandomUtil.wrappedLines.length; i++ )
        {
            g.drawString( RandomUtil.wrappedLines[i], TileGrid.scrollBaseX >> 1, startY, 17 );
            startY += RandomUtil.fontHeight + RandomUtil.lineSpacing;
        }
        drawSoftKeys( g, -1, 1, false );
    }

    private void setMessageLines( String message, String question )
    {
        currentMenu = 0;           // plain message
        // currentMenu 1 means a message followed by a question; both are wrapped to 190 px minus
        // the margin.
        if ( question != null ) currentMenu = 1;
        items = null;
        actionLabels = null;
        if ( message != null ) items = RandomUtil.wrapText( message, null, 190 - RandomUtil.textMargin );
        if ( question != null ) actionLabels = RandomUtil.wrapText( question, null, 190 - RandomUtil.textMargin );
        resetMenuState();
    }

    private void setSingleMessage( String message )
    {
        currentMenu = 0;           // plain message
        items = null;
        actionLabels = null;
        if ( message != null ) items = RandomUtil.wrapText( message, null, 190 - RandomUtil.textMargin );
        resetMenuState();
    }

    private void setMenuItems( String[] items0 )
    {
        currentMenu = 3;      // choice list
        items = items0;
        actionLabels = null;
        resetMenuState();
    }

    private void setConfirmPrompt( byte value )
    {
        currentMenu = 2;                       // confirmation
        // menuCount carries the caller's value through the confirmation so it can be used after
        // choiceResult is set.
        menuCount  = value;
        items   = null;
        actionLabels = null;
        actionLabels = RandomUtil.wrapText( GameData.uiTexts[15], null, 190 - RandomUtil.textMargin );
        resetMenuState();
    }
    
    private void setSubMenu( int listId, int mode )
    {
        actionLabels = null;
        items   = null;
        // Any mode other than 0 to 2 leaves currentMenu unchanged and items null.
        if ( mode == 0 )
        {
            currentMenu  = 4;
            items = RandomUtil.wrapText( GameData.uiTexts[55], null, 190 - RandomUtil.textMargin );
        }
        else if ( mode == 1 )
        {
            currentMenu  = 5;
            items = RandomUtil.wrapText( GameData.uiTexts[56], null, 190 - RandomUtil.textMargin );
        }
        else if ( mode == 2 )
        {
            currentMenu  = 6;
            items = RandomUtil.wrapText( GameData.uiTexts[57], null, 190 - RandomUtil.textMargin );
        }
        menuCount  = listId;
        resetMenuState();
        // This must follow resetMenuState, which zeroes mapIndex; the quantity menus start at 1.
        mapIndex  = 1;
    }

    private static void resetMenuState()
    {
        mapIndex  = 0;
        holdState  = 1;
        blinkTick = 0;
        choiceResult  = -1;
    }

    private static void clearMenuText()
    {
        items = null;
        actionLabels = null;
    }

    private void updateMenuState()
    {
        blinkTick++;
        if ( holdState == 1 )
        {
            if ( blinkTick > 2 ) { holdState = 2; blinkTick = 0; }
            return;
        }
        if ( holdState == 2 )
        {
            if ( currentMenu == 0 || currentMenu == 1 || currentMenu == 2 )
            {
                // two-way toggle
                if      ( BaseCanvas.isKeyPressed( 2 ) ) mapIndex = 1;
                else if ( BaseCanvas.isKeyPressed( 1 ) )  mapIndex = 0;
            }
            else if ( currentMenu == 3 )   // choice list: scroll list
            {
                if      ( BaseCanvas.isKeyPressed( 2 ) ) { mapIndex++; if ( mapIndex >= items.length ) mapIndex = (byte)(items.length - 1); }
                else if ( BaseCanvas.isKeyPressed( 1 ) )  { mapIndex--; if ( mapIndex < 0 )  mapIndex = 0; }
            }
            else if ( currentMenu == 4 || currentMenu == 5 || currentMenu == 6 )
            {
                // In the quantity menus key 2 lowers and key 1 raises the count, the reverse of
                // the choice list. The count never goes below 1.
                if      ( BaseCanvas.isKeyPressed( 2 ) ) { mapIndex--; if ( mapIndex < 1 ) mapIndex = 1; }
                else if ( BaseCanvas.isKeyPressed( 1 ) )
                {
                    int limit = 1;
                    if ( currentMenu == 4 )
                    {
                        // Buy limit is what money affords, capped so that held plus bought stays
                        // at most 99. Example: money 250 and price 30 allow 8, but with 95 held
                        // only 4.
                        limit = money / GameData.priceTable[menuCount * 3 + 2];
                        int idx = inventory.indexOf( menuCount );
                        int held = (idx >= 0) ? inventory.getCount( idx ) : 0;
                        if ( limit > 99 - held ) limit = 99 - held;
                    }
                    else if ( currentMenu == 5 )
                    {
                        int idx = inventory.indexOf( menuCount );
                        limit = inventory.getCount( idx );
                    }
                    mapIndex++;
                    if ( mapIndex >= limit ) mapIndex = (byte) limit;
                }
            }
            // Confirm is checked after the direction keys, so a move in the same tick is included
            // in choiceResult. A plain message closes without a result, leaving choiceResult at
            // -1.
            if ( BaseCanvas.isConfirmPressed() )
            {
                if ( currentMenu == 0 )
                {
                    holdState = 4; blinkTick = 0;
                }
                else
                {
                    holdState = 3; blinkTick = 0; choiceResult = mapIndex;
                }
            }
            else if ( BaseCanvas.isCancelPressed() )
            {
                holdState = 4; blinkTick = 0; choiceResult = -1;
            }
            return;
        }
        if ( holdState == 3 )
        {
            if ( blinkTick > 4 ) { holdState = 4; blinkTick = 0; }
            return;
        }
        if ( holdState == 4 )
        {
            if ( blinkTick > 2 )
            {
                holdState = 0; blinkTick = 0;
                clearMenuText();
            }
        }
    }
}
