/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a small
 * working replacement written for this game. A Canvas that takes the whole
 * screen, so that the soft keys (-6, -7) reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
