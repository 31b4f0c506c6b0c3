/*
 * Keeps a static handle to itself, builds the game screen on the first start and shows it again on
 * resume, and lets any code end the app through quitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one game screen and shows it. */
public final class Main extends MIDlet
{
  public static Main instance;

  public GameCanvas canvas;

  public Main()
  {
    instance = this;
  }

  protected void startApp()
  {
    // startApp also runs on resume after a pause, so the canvas is built once and keeps its state.
    if (this.canvas == null)
    {
      this.canvas = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(this.canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public static void quitApp()
  {
    // Relies on the constructor having set instance.
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }
}
