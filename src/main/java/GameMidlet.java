import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	
	public static GameScreen canvas;

    public static Thread gameThread;
    
    public static int launchCount=0;
    
    public void startApp() {
    	// startApp runs again after every pause, so the static counter lets only the first call
    	// build GameView; later calls just resume.
    	if (launchCount==0) {
    		new GameView(this).start2();
    		launchCount++;
    	} else {
    		resumeGame();
    	}
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to
     * be unconditionally terminated and all resources has
     * to be released.
     */
    public void destroyApp(final boolean unconditional) {
    	BaseCanvas.release();
    }

    /**
     * Starts game.
     * Creates GameScreen, starts its thread and sets it as current.
     */
    public void startGame() {
        canvas = new GameScreen(this);
        // The canvas is its own Runnable, and its loop starts before the canvas becomes the
        // current display.
        gameThread = new Thread(canvas);
        gameThread.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Can overwrite this method.
     * Called on application resume.
     */
    public void onResume() {
    }

    /**
     * Starts game.
     */
    public void restartGame() {
        startGame();
    }

    /**
     * Calls onResume method.
     */
    public void resumeGame() {
        onResume();
    }
}
