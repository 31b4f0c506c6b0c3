import java.util.Vector;

/** A piece on the board (also the dice cursor and the house sprite): its sprite, animation, walk and money. */
public final class Player
{
  public int playerId;

  /** Indices into GameCanvas.resourceNames: the sprite's images, then its data. */
  public int[] resources;

  /** frame, animation, step, tick */
  public int[] anim = new int[4];

  public int animBase;

  public boolean animDone;

  public int loopFrame = -1;

  public int state;

  /** 0 left, 1 right, 2 up, 3 down */
  public int direction;

  public boolean reversed;

  public int posX;

  public int posY;

  public int startX;

  public int startY;

  public int speed;

  public int speedX;

  public int speedY;

  public int steps;

  public boolean moveChecked;

  public boolean visible = true;

  public int cash;

  public int savings;

  /** GameCanvas.OwnedItem */
  public Vector cards = new Vector();

  public boolean turnDone;

  public boolean usedCard;

  public boolean bankrupt;

  public int turtleTurns;

  public Player()
  {
  }

  public Player(int[] resources)
  {
    this.resources = resources;
  }

  public int getState()
  {
    return this.state;
  }

  /** One frame of walking; a whole tile walked uses up one step. */
  public void move()
  {
    this.posX += this.speedX;
    this.posY += this.speedY;
    if ((Math.abs(this.posX - this.startX) >= 32) || (Math.abs(this.posY - this.startY) >= 32))
    {
      this.steps -= 1;
      this.startX = this.posX;
      this.startY = this.posY;
      this.moveChecked = false;
    }
  }
}
