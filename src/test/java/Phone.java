import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main in MicroEmulator's headless mode, presses keys the way
 * the phone does and reads the game's fields by reflection (the game's classes
 * live in the emulator's class loader).
 */
final class Phone
{
  /**
   * Key codes as this game's Menu reads them: -1 to -4 for the arrows.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  final MIDlet midlet;

  final Object canvas;

  private Phone(MIDlet midlet, Object canvas)
  {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  static Phone start() throws Exception
  {
    Headless.main(new String[] { "Main" });
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end)
    {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      // The class is matched by name since the game's classes live in the emulator's class loader.
      if ((midlet != null) && midlet.getClass().getName().equals("Main") && (Display.getDisplay(midlet).getCurrent() != null)) {
        return new Phone(midlet, Display.getDisplay(midlet).getCurrent());
      }
      Thread.sleep(20);
    }
    throw new AssertionError("the MIDlet did not show its canvas");
  }

  /** Starts the game past its logos, at the main menu. */
  static Phone atMainMenu() throws Exception
  {
    Phone phone = start();
    // Jumping logoFrame to 3 skips the logos.
    phone.set("logoFrame", 3);
    phone.waitState(4);
    phone.waitFor("animFrame", 8);
    phone.key(SELECT);
    phone.waitState(11);
    return phone;
  }

  /** Starts a game as the character given (0..2), on the board with the user to play. */
  static Phone playing(int character) throws Exception
  {
    Phone phone = atMainMenu();
    phone.key(SELECT);
    phone.waitState(12);
    for (int i = 0; i < character; i++) {
      phone.key(DOWN);
    }
    phone.key(SELECT);
    phone.waitState(9);
    phone.set("frameDelay", 15);
    phone.waitUsersTurn();
    return phone;
  }

  /** Waits until the user may roll. */
  void waitUsersTurn() throws Exception
  {
    // Steps and diceRolled are both checked, so a turn already rolled but not yet walking is not
    // taken for a fresh one.
    waitUntil("the user's turn", () -> (state() == 9) && isUsersTurn() && (boolean) get(get("map"), "focused")
        && !(boolean) get(get("cursor"), "visible") && (getInt(current(), "state") < 4) && (getInt(current(), "steps") == 0)
        && !(boolean) get("diceRolled") && (boolean) get(get("actionMenu"), "active"));
  }

  /** Puts a piece on tile (x, y), facing direction (0 left, 1 right, 2 up, 3 down). */
  static void place(Object player, int x, int y, int direction) throws Exception
  {
    set(player, "posX", x * 32);
    set(player, "posY", y * 32);
    set(player, "direction", direction);
  }

  /** Lets a computer player's next turns roll a 1 (as under the turtle card), with no card to play. */
  static void rollsOne(Object player, int turns) throws Exception
  {
    set(player, "turtleTurns", turns + 1);
    ((java.util.Vector) get(player, "cards")).removeAllElements();
  }

  /** Keeps the computers walking one cell a turn along the bottom row, away from the user's tests. */
  void parkComputers() throws Exception
  {
    for (int i = 1; i < 3; i++)
    {
      // Bottom row, tile (4, 14), facing right.
      place(player(i), 4, 14, 1);
      rollsOne(player(i), 1000);
    }
  }

  /** On the user's turn, puts the user on tile (x, y) and rolls a 1 from there. */
  void userRollsOneFrom(int x, int y, int direction) throws Exception
  {
    waitUsersTurn();
    place(player(0), x, y, direction);
    set(player(0), "turtleTurns", 1);
    key(SELECT);
  }

  /** Looks a cell up on the map: getRoadType, getCellType, getLotId, ... */
  int cell(String lookup, int x, int y) throws Exception
  {
    Object map = get("map");
    // The map's lookups take pixels, hence the times 32.
    return ((Number) map.getClass().getMethod(lookup, int.class, int.class).invoke(map, x * 32, y * 32)).intValue();
  }

  /** The house on tile (x, y), or null. */
  Object houseAt(int x, int y) throws Exception
  {
    for (Object house : (java.util.Vector) get("houses"))
    {
      // Compared by lot, so any tile of the lot finds its house.
      if (getInt(house, "lotId") == cell("getLotId", x, y)) {
        return house;
      }
    }
    return null;
  }

  /** Presses a key and waits until the game has handled it. */
  void key(int code) throws Exception
  {
    // Only the press is sent, never a release.
    MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(code);
    CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs after the events queued before it, so the key has been handled by the
    // countdown; after 5 seconds the wait ends without failing.
    Display.getDisplay(this.midlet).callSerially(handled::countDown);
    handled.await(5, TimeUnit.SECONDS);
  }

  Object get(String field) throws Exception
  {
    return get(this.canvas, field);
  }

  int getInt(String field) throws Exception
  {
    return ((Number) get(field)).intValue();
  }

  static Object get(Object target, String field) throws Exception
  {
    Field f = field(target.getClass(), field);
    return f.get(target);
  }

  static int getInt(Object target, String field) throws Exception
  {
    return ((Number) get(target, field)).intValue();
  }

  void set(String field, Object value) throws Exception
  {
    set(this.canvas, field, value);
  }

  static void set(Object target, String field, Object value) throws Exception
  {
    Field f = field(target.getClass(), field);
    // Field.set will not narrow a boxed Integer to byte, so int values go through setByte.
    if (f.getType() == byte.class) {
      f.setByte(target, ((Number) value).byteValue());
    } else {
      f.set(target, value);
    }
  }

  private static Field field(Class<?> type, String name) throws Exception
  {
    // getDeclaredField looks at the class itself only, not its superclasses.
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  Object player(int index) throws Exception
  {
    return ((Object[]) get("players"))[index];
  }

  Object current() throws Exception
  {
    return player(getInt("currentPlayer"));
  }

  boolean isUsersTurn() throws Exception
  {
    return getInt(current(), "playerId") == getInt("userPlayerId");
  }

  int state() throws Exception
  {
    return getInt("state");
  }

  void waitState(int state) throws Exception
  {
    waitUntil("state " + state, () -> state() == state);
  }

  void waitFor(String field, int atLeast) throws Exception
  {
    waitUntil(field + " >= " + atLeast, () -> getInt(field) >= atLeast);
  }

  interface Condition
  {
    boolean holds() throws Exception;
  }

  void waitUntil(String what, Condition condition) throws Exception
  {
    // Polls every 10 ms for up to 30 seconds; the error names the state reached.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      }
      Thread.sleep(10);
    }
  }

  /** Ends the game's loop so that the next test starts alone. */
  void stop() throws Exception
  {
    set("state", -1);
  }
}
