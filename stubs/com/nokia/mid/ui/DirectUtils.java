/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: a small
 * working replacement written for this game. Its DirectGraphics draws through
 * MIDP 2 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics graphics)
  {
    return new DirectGraphics()
    {
      public void drawImage(Image image, int x, int y, int anchor, int manipulation)
      {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
      }
    };
  }

  private static int toTransform(int manipulation)
  {
    switch (manipulation)
    {
    case 8192:
      return Sprite.TRANS_MIRROR;
    case 16384:
      return Sprite.TRANS_MIRROR_ROT180;
    case 90:
      return Sprite.TRANS_ROT270;
    case 180:
      return Sprite.TRANS_ROT180;
    case 270:
      return Sprite.TRANS_ROT90;
    case 8282:
      return Sprite.TRANS_MIRROR_ROT90;
    case 8462:
      return Sprite.TRANS_MIRROR_ROT270;
    default:
      return Sprite.TRANS_NONE;
    }
  }
}
