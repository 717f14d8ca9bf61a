/*
 * Starts the game: the first startApp builds a single BalanceCanvas, and every start makes it
 * current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Balance extends MIDlet {
    BalanceCanvas canvas;

    public void startApp() {
        if (canvas == null)
            canvas = new BalanceCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }
}
