/** Sprite data as GameCanvas.loadSpriteData reads it from a .bin file. */
public final class Sprite
{
  public String[] imageNames;

  /** five values a module: image index, x, y, width, height */
  public short[] modules;

  /** four values a part: flags, module, x, y */
  public short[][] frames;

  public short[][] collisionRects;

  public short[][] attackRects;

  /** two values a step: frame, ticks */
  public short[][] animations;

  public byte[] animLengths;

  public byte[] animRects;
}
