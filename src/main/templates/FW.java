import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Template of the compiled program: the compiler fills run() with the program body and adds the
 * globals as static fields. Started by the phone, it shows the screen of M and runs the body.
 */
public class FW extends MIDlet implements Runnable {
    static FW midlet;

    protected void startApp() {
        // startApp runs again on resume after a pause; only the first call sets up the screen and
        // starts the body.
        if (midlet == null) {
            midlet = this;
            Display.getDisplay(this).setCurrent(M.screen());
            // The body runs on its own thread so startApp returns at once.
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
    }

    public static void exitApp() {
        if (midlet != null) {
            // Does nothing before startApp has run.
            midlet.notifyDestroyed();
        }
    }
}
