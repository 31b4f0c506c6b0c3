/** A house on a street lot: drawn with its sprite at x, y (the bottom middle of its tile). */
public final class House
{
  /** the street's cell type, 5..14 */
  public int type;

  /**
   * Matched against the map's getLotId to find the house on a tile.
   */
  public int lotId;

  /** 0..3 */
  public int level;

  /** the owner's playerId */
  public int owner;

  public int x;

  public int y;

  public Player sprite;
}
