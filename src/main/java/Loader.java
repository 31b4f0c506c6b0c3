/** The loader: loads the screen GameCanvas.nextState names on a thread of its own. */
public final class Loader
  implements Runnable
{
  private Main main;

  public Loader(Main main)
  {
    this.main = main;
    // The thread starts inside the constructor, so main's canvas must already be set.
    new Thread(this).start();
  }

  public void run()
  {
    this.main.canvas.enterState(GameCanvas.nextState);
  }
}
