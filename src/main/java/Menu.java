import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A selection over the items handed in, or a text shown rows lines at a time.
 * GameCanvas paints the item menus itself; draw paints a text.
 */
public final class Menu
{
  public static GameCanvas canvas;

  public boolean active = true;

  public int selected;

  public int rows;

  public int columns;

  public int textColor;

  public boolean scrollable;

  private int count;

  private String[] lines;

  private int x;

  private int y;

  private int width;

  /** The first text line shown, and how far (in pixels) the text is scrolled on its way there. */
  private int topLine;

  private int scrollY;

  public Menu(Image[] items, int x, int y, int rows, int columns)
  {
    this.count = items.length;
    this.x = x;
    this.y = y;
    this.rows = rows;
    this.columns = columns;
  }

  public Menu(String[] lines, int x, int y, int rows, int columns, int width)
  {
    // The image array only fixes count at lines.length; its entries stay null.
    this(new Image[lines.length], x, y, rows, columns);
    this.lines = lines;
    this.width = width;
  }

  public void handleKey(int key)
  {
    // -1 and -2 are the codes the tests send for up and down; keys 2 and 8 do the same.
    boolean up = (key == -1) || (key == Canvas.KEY_NUM2);
    boolean down = (key == -2) || (key == Canvas.KEY_NUM8);
    // An inactive menu only scrolls its text; it never moves the selection or confirms.
    if (!this.active)
    {
      if ((this.lines != null) && (this.scrollable))
      {
        // topLine stays in 0..lines.length - rows: 20 lines in 6 rows stop at 14, and with fewer
        // lines than rows down never moves.
        if (up && (this.topLine > 0)) this.topLine -= 1;
        else if (down && (this.topLine < this.lines.length - this.rows)) this.topLine += 1;
      }
      return;
    }
    // A one-column list moves on up and down, a one-row bar on left and right; a one-by-one menu
    // takes only up and down.
    if ((this.columns == 1) && up) moveSelection(-1);
    else if ((this.columns == 1) && down) moveSelection(1);
    else if ((this.rows == 1) && ((key == -3) || (key == Canvas.KEY_NUM4))) moveSelection(-1);
    else if ((this.rows == 1) && ((key == -4) || (key == Canvas.KEY_NUM6))) moveSelection(1);
    else if (GameCanvas.isConfirmKey(key)) canvas.onMenuAction(this, getSelected());
  }

  private void moveSelection(int delta)
  {
    // Wraps both ways: with count 4, selected 0 and delta -1 gives (0 - 1 + 4) % 4 = 3.
    this.selected = (this.selected + delta + this.count) % this.count;
  }

  public int getSelected()
  {
    return this.selected;
  }

  public void reset()
  {
    this.selected = 0;
    this.topLine = 0;
    this.scrollY = 0;
  }

  /** Scrolls the text a few pixels a frame towards its first line shown. */
  public void update()
  {
    int target = this.topLine * GameCanvas.font.getHeight();
    // Moves at most 4 pixels a frame and never passes the target.
    if (this.scrollY < target) this.scrollY = Math.min(target, this.scrollY + 4);
    else if (this.scrollY > target) this.scrollY = Math.max(target, this.scrollY - 4);
  }

  public void draw(Graphics graphics)
  {
    int lineHeight = GameCanvas.font.getHeight();
    graphics.setColor(this.textColor);
    // The clip spans width - x pixels from x, so width acts as the right edge.
    graphics.setClip(this.x, this.y, this.width - this.x, this.rows * lineHeight);
    for (int i = 0; i < this.lines.length; i++) {
      // Anchor 20 is TOP | LEFT; lines outside the clip are drawn but not shown.
      graphics.drawString(this.lines[i], this.x, this.y + i * lineHeight - this.scrollY, 20);
    }
    // Restores the full-screen clip for whatever is painted next.
    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
}
