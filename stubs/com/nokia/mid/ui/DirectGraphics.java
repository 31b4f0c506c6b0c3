/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: a
 * small working replacement written for this game, with the one member it calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface declares more members than drawImage.
 */
public interface DirectGraphics
{
  /**
   * Draws the whole image turned by manipulation: 0, 8192 (mirror left to
   * right), 16384 (flip upside down), 90, 180, 270 (turned counter-clockwise),
   * or 8192 plus 90 or 270 (turned, then mirrored).
   */
  void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
