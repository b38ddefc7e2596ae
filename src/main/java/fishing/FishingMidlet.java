/*
 * Entry point that creates one game canvas, shows it during construction, and starts its timer
 * each time the platform calls startApp.
 */
package fishing;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FishingMidlet extends MIDlet {
    public static FishingCanvas gameCanvas;

    public FishingMidlet() {
        gameCanvas = new FishingCanvas(this);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void startApp() {
        gameCanvas.startTimer();
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet is now destroyed, whatever the unconditional flag says.
        notifyDestroyed();
    }
}
