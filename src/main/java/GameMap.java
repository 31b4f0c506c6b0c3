import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board: its tiles, the cells of the road, and the camera over them.
 * A map file holds its number of columns and rows (one unsigned byte each),
 * then, row by row, five signed bytes a cell: the tile drawn, the road type
 * (-1 off the road), the cell type (-1 nothing, 0 bank, 1 lucky event, 2 card,
 * 3 shop, 4 nothing, 5..14 a street), the turn type of a corner (1 or 2, else
 * 0) and the side of a street cell's house (0 above, 1 below, 2 left, 3 right).
 * Cells are looked up by pixel position.
 */
public final class GameMap
{
  private static final int FIELDS = 5;

  public boolean focused;

  public int cameraX;

  public int cameraY;

  public int tileWidth = 32;

  public int tileHeight = 32;

  private Image tiles;

  private int columns;

  private int rows;

  private byte[] cells;

  private Player target;

  public GameMap(GameCanvas canvas)
  {
  }

  /** Loads the tiles image and the map data found offset bytes into its file. */
  public void load(String tilesImage, String data, int offset)
  {
    this.tiles = GameCanvas.loadImage(tilesImage);
    DataInputStream stream = GameCanvas.openResourceStream(data);
    try
    {
      stream.skipBytes(offset);
      this.columns = stream.readUnsignedByte();
      this.rows = stream.readUnsignedByte();
      this.cells = new byte[this.columns * this.rows * FIELDS];
      stream.readFully(this.cells);
    }
    catch (IOException e)
    {
      System.out.println("IOException " + data);
    }
    GameCanvas.closeStream(stream);
  }

  private int cell(int x, int y, int field)
  {
    int column = x / this.tileWidth;
    int row = y / this.tileHeight;
    if ((x < 0) || (y < 0) || (column >= this.columns) || (row >= this.rows)) {
      return -1;
    }
    return this.cells[(row * this.columns + column) * FIELDS + field];
  }

  public int getRoadType(int x, int y)
  {
    return cell(x, y, 1);
  }

  public int getCellType(int x, int y)
  {
    return cell(x, y, 2);
  }

  public int getTurnType(int x, int y)
  {
    return cell(x, y, 3);
  }

  public int getHouseSide(int x, int y)
  {
    return cell(x, y, 4);
  }

  /** A street cell's own number, -1 elsewhere. */
  public int getLotId(int x, int y)
  {
    if (getCellType(x, y) < 5) {
      return -1;
    }
    return y / this.tileHeight * this.columns + x / this.tileWidth;
  }

  /** Points the camera at the player: at once, or gliding there in update(). */
  public void focusOn(Player player, boolean immediately)
  {
    this.target = player;
    if (immediately)
    {
      this.cameraX = targetX();
      this.cameraY = targetY();
    }
  }

  private int targetX()
  {
    int x = this.target.posX + this.tileWidth / 2 - GameCanvas.screenWidth / 2;
    return Math.max(0, Math.min(x, this.columns * this.tileWidth - GameCanvas.screenWidth));
  }

  private int targetY()
  {
    int y = this.target.posY + this.tileHeight / 2 - GameCanvas.screenHeight / 2;
    return Math.max(0, Math.min(y, this.rows * this.tileHeight - GameCanvas.screenHeight));
  }

  /** Glides the camera to the player, then sets focused and follows it. */
  public void update()
  {
    if (this.target == null) {
      return;
    }
    int x = targetX();
    int y = targetY();
    if (this.focused)
    {
      this.cameraX = x;
      this.cameraY = y;
      return;
    }
    this.cameraX += Math.max(-16, Math.min(16, x - this.cameraX));
    this.cameraY += Math.max(-16, Math.min(16, y - this.cameraY));
    this.focused = (this.cameraX == x) && (this.cameraY == y);
  }

  public void draw(Graphics graphics)
  {
    int tilesPerRow = this.tiles.getWidth() / this.tileWidth;
    int lastRow = Math.min(this.rows - 1, (this.cameraY + GameCanvas.screenHeight) / this.tileHeight);
    int lastColumn = Math.min(this.columns - 1, (this.cameraX + GameCanvas.screenWidth) / this.tileWidth);
    for (int row = this.cameraY / this.tileHeight; row <= lastRow; row++)
    {
      for (int column = this.cameraX / this.tileWidth; column <= lastColumn; column++)
      {
        int tile = this.cells[(row * this.columns + column) * FIELDS];
        graphics.drawRegion(this.tiles, tile % tilesPerRow * this.tileWidth, tile / tilesPerRow * this.tileHeight, this.tileWidth, this.tileHeight, 0, column * this.tileWidth - this.cameraX, row * this.tileHeight - this.cameraY, 20);
      }
    }
  }
}
