/*
 * Drives whole games through Phone: choosing a character, rolling the dice and walking the road,
 * computer turns, and buying, upgrading and paying toll on the street at tile (12, 10). Each test
 * starts its own emulated MIDlet and places pieces by writing their fields directly. Keys and game
 * frames run on the emulator's threads, so the tests then wait on the game's fields or sample them
 * while the game moves the piece.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Choosing a character, rolling and walking, computer turns, streets. */
public class BoardTest
{
  private Phone phone;

  /**
   * JUnit runs this after every test, failed ones included, so no game loop outlives its test.
   */
  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  @Test
  public void chooseACharacter() throws Exception
  {
    this.phone = Phone.atMainMenu();
    this.phone.key(Phone.SELECT);
    this.phone.waitState(12);
    // From the character choice (state 12) the right soft key goes back to the title (state 4);
    // once animFrame reaches 8, the first SELECT opens the main menu and the second starts a game
    // again.
    this.phone.key(Phone.RIGHT_SOFT);
    this.phone.waitState(4);
    this.phone.waitFor("animFrame", 8);
    this.phone.key(Phone.SELECT);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(12);
    // The character list has three entries and wraps: from 0, UP goes to 2, DOWN to 0, DOWN to 1,
    // so the user plays character 1, as the playerId check below confirms.
    this.phone.key(Phone.UP);
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(9);
    // Indexed by playerId: start column, start row and facing (0 left, 1 right, 2 up, 3 down);
    // extraCard is the one card type each player begins with two of, none for playerId 0.
    int[][] starts = { { 12, 7, 2 }, { 3, 3, 3 }, { 12, 12, 0 } };
    int[] extraCard = { -1, 1, 3 };
    assertEquals(1, Phone.getInt(this.phone.player(0), "playerId"));
    // Each slot is checked against the row of its own playerId, so only slot 0 needs to be the
    // user.
    for (int i = 0; i < 3; i++)
    {
      Object player = this.phone.player(i);
      int id = Phone.getInt(player, "playerId");
      assertEquals(starts[id][0] * 32, Phone.getInt(player, "posX"));
      assertEquals(starts[id][1] * 32, Phone.getInt(player, "posY"));
      assertEquals(starts[id][2], Phone.getInt(player, "direction"));
      assertEquals(15000, Phone.getInt(player, "cash"));
      assertEquals(30000, Phone.getInt(player, "savings"));
      Vector cards = (Vector) Phone.get(player, "cards");
      assertEquals(6, cards.size());
      for (Object card : cards)
      {
        int type = Phone.getInt(card, "cardType");
        assertEquals(type == extraCard[id] ? 2 : 1, Phone.getInt(card, "count"));
      }
    }
  }

  /** Samples the user's walk until it stops: every tile under the piece is road, and the camera shows it. */
  private void walk(Object user) throws Exception
  {
    // A state of 4 or more marks the piece as walking; waiting for it first keeps the loop below
    // from ending before the walk has begun.
    this.phone.waitUntil("the walk", () -> Phone.getInt(user, "state") >= 4);
    long end = System.currentTimeMillis() + 60000;
    // The walk is over only once the state drops below 4 and no steps remain; the 60-second
    // deadline turns a walk that never ends into a failure.
    while ((Phone.getInt(user, "state") >= 4) || (Phone.getInt(user, "steps") > 0))
    {
      assertTrue("the walk ends", System.currentTimeMillis() < end);
      int x = Phone.getInt(user, "posX");
      int y = Phone.getInt(user, "posY");
      // Both the top-left and the bottom-right corner of the 32-pixel piece must be on road, so a
      // piece between two tiles is on road on both; getRoadType gives -1 off the road and off the
      // map.
      assertTrue(this.phone.cell("getRoadType", x / 32, y / 32) >= 0);
      assertTrue(this.phone.cell("getRoadType", (x + 31) / 32, (y + 31) / 32) >= 0);
      Object map = this.phone.get("map");
      if ((boolean) Phone.get(map, "focused"))
      {
        int screenX = x - Phone.getInt(map, "cameraX");
        int screenY = y - Phone.getInt(map, "cameraY");
        assertTrue((screenX >= 0) && (screenX <= 128 - 32) && (screenY >= 0) && (screenY <= 160 - 32));
      }
      Thread.sleep(5);
    }
  }

  @Test
  public void rollAndWalk() throws Exception
  {
    this.phone = Phone.playing(0);
    Object user = this.phone.player(0);
    // Searches for a seed whose first nextInt, taken modulo 6 and made positive, is 5; the test
    // expects this as a roll of six, shown as the stopped dice's state 6 + 1.
    long seed = 0;
    while (Math.abs(new Random(seed).nextInt() % 6) != 5) {
      seed++;
    }
    this.phone.set("random", new Random(seed));
    this.phone.key(Phone.SELECT);
    Object dice = this.phone.get("cursor");
    assertTrue((boolean) Phone.get(dice, "visible"));
    this.phone.waitUntil("the dice to stop", () -> Phone.getInt(dice, "state") >= 2);
    assertEquals(6 + 1, Phone.getInt(dice, "state"));
    walk(user);
    // Six steps from the start (12, 7) facing up: four up to (12, 3), then two left to (10, 3),
    // ending facing left.
    assertEquals(10 * 32, Phone.getInt(user, "posX"));
    assertEquals(3 * 32, Phone.getInt(user, "posY"));
    assertEquals(0, Phone.getInt(user, "direction"));
    // Landing there opens the prompt of state 15; RIGHT then SELECT declines, and the turn passes
    // to slot 1.
    this.phone.waitState(15);
    this.phone.key(Phone.RIGHT);
    this.phone.key(Phone.SELECT);
    this.phone.waitUntil("the next player's turn", () -> this.phone.getInt("currentPlayer") == 1);
  }

  @Test
  public void theRoadIsOneLoopWalkedBothWays() throws Exception
  {
    this.phone = Phone.playing(0);
    this.phone.parkComputers();
    Object user = this.phone.player(0);
    for (int lap = 0; lap < 2; lap++)
    {
      this.phone.waitUsersTurn();
      // The user starts at playerId 0's start tile each lap: facing up and walking forward on the
      // first lap, facing down with reversed set on the second.
      Phone.place(user, 12, 7, lap == 0 ? 2 : 3);
      Phone.set(user, "reversed", lap == 1);
      // Setting steps and diceRolled starts a 44-step walk without the dice; ending on the start
      // tile shows that the road is a 44-tile loop in either direction.
      Phone.set(user, "steps", 44);
      this.phone.set("diceRolled", true);
      walk(user);
      assertEquals(12 * 32, Phone.getInt(user, "posX"));
      assertEquals(7 * 32, Phone.getInt(user, "posY"));
      this.phone.waitState(15);
      this.phone.key(Phone.RIGHT);
      this.phone.key(Phone.SELECT);
    }
  }

  @Test
  public void computersPlayTheirTurnsAndHandItBack() throws Exception
  {
    this.phone = Phone.playing(0);
    Object first = this.phone.player(1);
    Object second = this.phone.player(2);
    // Each computer rolls a one on its next turn: the first walks from (12, 11) onto the street at
    // (12, 10), the second from (12, 5) onto the bank at (12, 4).
    Phone.place(first, 12, 11, 2);
    Phone.rollsOne(first, 1);
    Phone.place(second, 12, 5, 2);
    Phone.rollsOne(second, 1);
    // The user's roll from (12, 4) ends the user's turn; waiting for slot 2 and then for the
    // user's turn means both computers have played.
    this.phone.userRollsOneFrom(12, 4, 2);
    this.phone.waitUntil("the computers' turns", () -> this.phone.getInt("currentPlayer") == 2);
    this.phone.waitUsersTurn();
    Object house = this.phone.houseAt(12, 10);
    assertEquals(Phone.getInt(first, "playerId"), Phone.getInt(house, "owner"));
    // The first computer paid 100 for the street; the second moved 1500 from savings into cash at
    // the bank.
    assertEquals(15000 - 100, Phone.getInt(first, "cash"));
    assertEquals(16500, Phone.getInt(second, "cash"));
    assertEquals(28500, Phone.getInt(second, "savings"));
  }

  @Test
  public void aFreeStreetIsOfferedAtItsPrice() throws Exception
  {
    this.phone = Phone.playing(0);
    this.phone.parkComputers();
    Object user = this.phone.player(0);
    // With 50 in cash the street's price of 100 cannot be paid, so no house appears and cash is
    // unchanged.
    Phone.set(user, "cash", 50);
    this.phone.userRollsOneFrom(12, 11, 2);
    this.phone.waitState(15);
    assertEquals("是否购买华尔街?", this.phone.get("promptText"));
    this.phone.key(Phone.SELECT);
    assertEquals("现金不足", this.phone.get("messageText"));
    assertNull(this.phone.houseAt(12, 10));
    assertEquals(50, Phone.getInt(user, "cash"));

    Phone.set(user, "cash", 15000);
    this.phone.userRollsOneFrom(12, 11, 2);
    this.phone.waitState(15);
    // RIGHT moves the prompt to its second choice, which declines.
    this.phone.key(Phone.RIGHT);
    this.phone.key(Phone.SELECT);
    assertNull(this.phone.houseAt(12, 10));
    assertEquals(15000, Phone.getInt(user, "cash"));

    this.phone.userRollsOneFrom(12, 11, 2);
    this.phone.waitState(15);
    this.phone.key(Phone.SELECT);
    Object house = this.phone.houseAt(12, 10);
    assertNotNull(house);
    assertEquals(0, Phone.getInt(house, "owner"));
    // The house stands on the tile to the right of the street cell: x is the middle of column 13
    // and y the bottom of row 10.
    assertEquals(13 * 32 + 16, Phone.getInt(house, "x"));
    assertEquals(10 * 32 + 32, Phone.getInt(house, "y"));
    assertEquals(15000 - 100, Phone.getInt(user, "cash"));
  }

  @Test
  public void ownStreetsAreUpgradedAndOthersPayToll() throws Exception
  {
    this.phone = Phone.playing(0);
    Object user = this.phone.player(0);
    Object first = this.phone.player(1);
    Object second = this.phone.player(2);
    Phone.place(first, 12, 11, 2);
    // Both computers start on (12, 11) and keep rolling ones, so each lands on the user's new
    // street right after the user buys it.
    Phone.rollsOne(first, 1000);
    Phone.place(second, 12, 11, 2);
    Phone.rollsOne(second, 1000);
    // The second computer has only 30 in cash: the toll of 100 takes all of it and the other 70
    // from savings.
    Phone.set(second, "cash", 30);
    this.phone.userRollsOneFrom(12, 11, 2);
    this.phone.waitState(15);
    this.phone.key(Phone.SELECT);
    this.phone.waitUsersTurn();
    assertEquals(15000 - 100, Phone.getInt(first, "cash"));
    assertEquals(0, Phone.getInt(second, "cash"));
    assertEquals(30000 - 70, Phone.getInt(second, "savings"));
    // The user paid 100 for the street and got 100 in toll from each computer.
    assertEquals(14900 + 100 + 100, Phone.getInt(user, "cash"));

    this.phone.userRollsOneFrom(12, 11, 2);
    // On a street it already owns the user gets the upgrade prompt, state 16; the upgrade costs
    // 100 and raises the level by one.
    this.phone.waitState(16);
    assertEquals("是否升级华尔街?", this.phone.get("promptText"));
    this.phone.key(Phone.SELECT);
    Object house = this.phone.houseAt(12, 10);
    assertEquals(1, Phone.getInt(house, "level"));
    assertEquals(15100 - 100, Phone.getInt(user, "cash"));

    // Level 3 is the top, so the upgrade is refused with a message and costs nothing.
    Phone.set(house, "level", 3);
    this.phone.userRollsOneFrom(12, 11, 2);
    this.phone.waitState(16);
    this.phone.key(Phone.SELECT);
    assertEquals("房屋己升至顶级", this.phone.get("messageText"));
    assertEquals(3, Phone.getInt(house, "level"));
    assertEquals(15000, Phone.getInt(user, "cash"));
  }
}
