/*
 * Runs the game as a MIDlet by showing one XuanyuanGameCanvas, built on the first startApp and
 * reused on later ones; quit ends the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows XuanyuanGameCanvas, which runs the whole game; the canvas calls quit when
 * the player leaves from the main menu.
 */
public class Main extends MIDlet
{
    public static Main instance;
    public XuanyuanGameCanvas canvas;

    public Main()
    {
        instance = this;
    }

    protected void startApp()
    {
        // A resume calls startApp again, so the existing canvas and its state are kept.
        if (canvas == null)
        {
            canvas = new XuanyuanGameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
