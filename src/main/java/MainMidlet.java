/*
 * Runs the MIDlet lifecycle: the constructor gets the Display, builds the GameView and starts its
 * thread, startApp shows that canvas, pauseApp hides it, and destroyApp stops the game and clears
 * the static fields shared with GameView.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static Display display;
    public static GameView canvas;
    public final void startApp() {

        // Assumes the constructor already set display.
        // Setting the shown canvas again makes the host hide it after showing it.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        GameView.fullscreen = false;
    }
    public final void pauseApp() {

        if(canvas != null) {

            canvas.hideNotify();
        }
        notifyPaused();
        // The fullscreen flag is set on pause and cleared in startApp.
        GameView.fullscreen = true;
    }

    public final void destroyApp(boolean unconditional) {

        if (canvas != null) {
            GameView.stopGame();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        this.notifyDestroyed();
    }

    public final void exit() {
        // destroyApp ignores its flag, so exit always tears down fully.
        destroyApp(false);

    }

    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameView(this);
            // The thread starts only if the GameView constructor returns without throwing.
            GameView.gameThread.start();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


}
