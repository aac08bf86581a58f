import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shared helpers: text metrics and wrapping, framed panels and outlined text, the screen fade
 * between scenes, random numbers and the SMS purchase.
 */
public final class RandomUtil {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static int lineGap = 2;
    // Width of one Chinese character.
    public static int charWidth = font.charWidth('\u4e2d');
    public static int padding = 4;
    public static int textMargin = 8;
    /**
     * The lines of the last wrapText call.
     */
    public static String[] wrappedLines = new String[0];

    // Fade states: idle, fading to black, black while a map loads, fading back in.
    public static final int stateIdle = 0;
    public static final int stateFadeOut = 1;
    public static final int stateLoading = 2;
    public static final int stateFadeIn = 3;
    private static final int FADE_STEPS = 8;
    private static int state = stateIdle;
    private static int fadeStep;
    private static long lastStep;
    private static int delay;

    public static long seed = System.currentTimeMillis();
    private static final Random random = new Random(seed);

    /**
     * Breaks text at each '|' (or at separator when given) and wherever a line would pass width.
     */
    public static String[] wrapText(String text, String separator, int width) {
        char breakChar = separator == null ? '|' : separator.charAt(0);
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == breakChar) {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        wrappedLines = new String[lines.size()];
        lines.copyInto(wrappedLines);
        return wrappedLines;
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        BaseCanvas.resetClip(g);
        g.setColor(0xE8D0A0);
        g.fillRect(x, y, width, height);
        g.setColor(0x583808);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0xB89868);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * White corner marks framing the whole screen.
     */
    public static void drawCorners(Graphics g) {
        int w = TileGrid.screenWidth - 1;
        int h = TileGrid.screenHeight - 1;
        BaseCanvas.resetClip(g);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < 2; i++) {
            g.drawLine(i, i, 10, i);
            g.drawLine(i, i, i, 10);
            g.drawLine(w - i, i, w - 10, i);
            g.drawLine(w - i, i, w - i, 10);
            g.drawLine(i, h - i, 10, h - i);
            g.drawLine(i, h - i, i, h - 10);
            g.drawLine(w - i, h - i, w - 10, h - i);
            g.drawLine(w - i, h - i, w - i, h - 10);
        }
    }

    /**
     * Text in color on an edge of edgeColor: style 1 draws the edge on all four sides, style 0
     * only as a shadow one pixel down and right.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int edgeColor, int color, int style) {
        g.setFont(font);
        g.setColor(edgeColor);
        if (style == 1) {
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.drawString(text, x + 1, y + 1, anchor);
        if (style == 1) {
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static int getState() {
        return state;
    }

    public static void setState(int newState) {
        state = newState;
        fadeStep = newState == stateFadeIn ? FADE_STEPS : 0;
        lastStep = GameView.currentTimeMillis();
    }

    /**
     * Sets the least time in milliseconds between two fade steps and ends any fade in progress,
     * such as the fade to black that leads to the game-over screen.
     */
    public static void setDelay(int millis) {
        delay = millis;
        state = stateIdle;
    }

    /**
     * Fading out ends in the loading state, which lasts until GameView has loaded the map and
     * starts the fade in; fading in ends idle.
     */
    public static void update() {
        long now = GameView.currentTimeMillis();
        if (now - lastStep < delay || state == stateLoading) {
            return;
        }
        lastStep = now;
        if (state == stateFadeOut && ++fadeStep >= FADE_STEPS) {
            state = stateLoading;
        } else if (state == stateFadeIn && --fadeStep <= 0) {
            state = stateIdle;
        }
    }

    /**
     * Black blinds: each 8-pixel band is covered fadeStep lines deep.
     */
    public static void draw(Graphics g) {
        int covered = state == stateLoading ? FADE_STEPS : fadeStep;
        BaseCanvas.resetClip(g);
        g.setColor(0);
        for (int y = 0; y < TileGrid.screenHeight; y += FADE_STEPS) {
            g.fillRect(0, y, TileGrid.screenWidth, covered);
        }
    }

    public static void setSeed(long newSeed) {
        seed = newSeed;
        random.setSeed(newSeed);
    }

    /**
     * From low up to but not including high.
     */
    public static int nextInt(int low, int high) {
        return low + random.nextInt(high - low);
    }

    /**
     * From low up to and including high.
     */
    public static int randomRange(int low, int high) {
        return low + random.nextInt(high - low + 1);
    }

    /**
     * Sends code as a text message to number; false when the message could not be sent.
     */
    public static boolean sendSms(String code, String number) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(code);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
