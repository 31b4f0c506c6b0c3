/*
 * Drives the screens before a game: the logo and title sequence, the wrapping main menu, the
 * scrolling help and about texts, and the exit question that ends the MIDlet. Each test starts its
 * own emulated phone and reads the canvas state and menu fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the main menu: help, about, exit. */
public class MenusTest
{
  private Phone phone;

  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  private int selected(String menu) throws Exception
  {
    return Phone.getInt(this.phone.get(menu), "selected");
  }

  @Test
  public void startShowsTheLogosThenTheTitleThenTheMainMenu() throws Exception
  {
    this.phone = Phone.start();
    assertEquals(1, this.phone.state());
    // The logos advance logoFrame while the state stays 1; the title (state 4) follows, and once
    // its animFrame reaches 8, SELECT opens the main menu, state 11.
    this.phone.waitFor("logoFrame", 1);
    this.phone.waitFor("logoFrame", 2);
    assertEquals(1, this.phone.state());
    this.phone.waitState(4);
    this.phone.waitFor("animFrame", 8);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(11);
    // The four items wrap: DOWN from 0 visits 1, 2 and 3, then 0 again, and UP from 0 goes to 3.
    int[] expected = { 1, 2, 3, 0 };
    for (int i = 0; i < expected.length; i++)
    {
      this.phone.key(Phone.DOWN);
      assertEquals(expected[i], selected("mainMenu"));
    }
    this.phone.key(Phone.UP);
    assertEquals(3, selected("mainMenu"));
  }

  private void showText(int item, String firstWords) throws Exception
  {
    this.phone = Phone.atMainMenu();
    for (int i = 0; i < item; i++) {
      this.phone.key(Phone.DOWN);
    }
    this.phone.key(Phone.SELECT);
    this.phone.waitState(5);
    Object text = this.phone.get("dialogMenu");
    String[] lines = (String[]) Phone.get(text, "lines");
    assertTrue(String.join("", lines).contains(firstWords));
    // Six lines show at a time, so the last first line is the line count minus 6; the extra DOWN
    // presses are held at that bound.
    int end = lines.length - 6;
    for (int i = 0; i < lines.length + 2; i++) {
      this.phone.key(Phone.DOWN);
    }
    assertEquals(end, Phone.getInt(text, "topLine"));
    // scrollY glides towards topLine times the font height a few pixels a frame, so it is polled
    // rather than read at once.
    this.phone.waitUntil("the text scrolled", () -> Phone.getInt(text, "scrollY") > 0);
    this.phone.key(Phone.UP);
    assertEquals(end - 1, Phone.getInt(text, "topLine"));
    // Going back resets the main menu's selection to 0.
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(11, this.phone.state());
    assertEquals(0, selected("mainMenu"));
  }

  @Test
  public void helpScrollsAndGoesBack() throws Exception
  {
    showText(1, "卡片说明");
  }

  @Test
  public void aboutScrollsAndGoesBack() throws Exception
  {
    showText(2, "游戏名称");
  }

  @Test
  public void exitAsksFirstAndEndsTheMidlet() throws Exception
  {
    this.phone = Phone.atMainMenu();
    // UP from item 0 wraps to the last item, exit, which asks first (state 8); the right soft key
    // declines and returns to the title.
    this.phone.key(Phone.UP);
    this.phone.key(Phone.SELECT);
    assertEquals(8, this.phone.state());
    this.phone.key(Phone.RIGHT_SOFT);
    this.phone.waitState(4);
    this.phone.waitFor("animFrame", 8);
    this.phone.key(Phone.SELECT);
    this.phone.key(Phone.UP);
    this.phone.key(Phone.SELECT);
    assertEquals(8, this.phone.state());
    this.phone.key(Phone.LEFT_SOFT);
    this.phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != this.phone.midlet);
  }
}
