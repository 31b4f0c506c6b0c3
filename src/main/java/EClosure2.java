/** The loader: loads the screen GameCanvas.nextState names on a thread of its own. */
public final class EClosure2
  implements Runnable
{
  private Main main;

  public EClosure2(Main main)
  {
    this.main = main;
    new Thread(this).start();
  }

  public void run()
  {
    this.main.canvas.enterState(GameCanvas.nextState);
  }
}
