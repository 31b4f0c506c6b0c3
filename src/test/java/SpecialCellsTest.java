/*
 * Exercises the board's special cells and menus: the bank, the shop, card and lucky cells, cards
 * played on streets and on other players, the system and pause menus, and players going bankrupt.
 * Each test starts a game as character 0 with the computers parked, puts the user one tile before
 * a cell and rolls a one, then steers the menus with keys and reads money and cards by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** The bank, the shop, card and lucky cells, cards, the system menu, pause and the end of a game. */
public class SpecialCellsTest
{
  private Phone phone;

  private Object user;

  @After
  public void stop() throws Exception
  {
    this.phone.stop();
  }

  /**
   * Parking the computers keeps them off the cells the user visits.
   */
  private void play() throws Exception
  {
    this.phone = Phone.playing(0);
    this.user = this.phone.player(0);
    this.phone.parkComputers();
  }

  private void money(int cash, int savings) throws Exception
  {
    assertEquals(cash, Phone.getInt(this.user, "cash"));
    assertEquals(savings, Phone.getInt(this.user, "savings"));
  }

  private void keys(int key, int times) throws Exception
  {
    for (int i = 0; i < times; i++) {
      this.phone.key(key);
    }
  }

  @Test
  public void theBankMovesMoneyBetweenCashAndSavings() throws Exception
  {
    play();
    // One step up from (12, 5) lands on the bank at (12, 4), state 18; SELECT takes its first
    // choice to the amount screen, state 19.
    this.phone.userRollsOneFrom(12, 5, 2);
    this.phone.waitState(18);
    this.phone.key(Phone.SELECT);
    assertEquals(19, this.phone.state());
    keys(Phone.LEFT, 6);
    this.phone.key(Phone.UP);
    // The amount entered here is more than can be moved, so a message appears and the screen
    // returns to state 19.
    this.phone.key(Phone.LEFT_SOFT);
    assertEquals("没有那么多的金钱!", this.phone.get("messageText"));
    this.phone.waitState(19);
    this.phone.key(Phone.DOWN);
    keys(Phone.RIGHT, 3);
    this.phone.key(Phone.UP);
    this.phone.key(Phone.LEFT_SOFT);
    // This choice moved 1000 from cash into savings; the bank's second choice, below, moves 2000
    // back into cash.
    money(14000, 31000);

    this.phone.userRollsOneFrom(12, 5, 2);
    this.phone.waitState(18);
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.SELECT);
    keys(Phone.LEFT, 3);
    keys(Phone.UP, 2);
    this.phone.key(Phone.LEFT_SOFT);
    money(16000, 29000);

    this.phone.userRollsOneFrom(12, 5, 2);
    this.phone.waitState(18);
    this.phone.key(Phone.SELECT);
    this.phone.key(Phone.UP);
    // The right soft key leaves the amount screen without moving money.
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(9, this.phone.state());
    money(16000, 29000);
  }

  /**
   * The user's count of cards of that type, 0 when none is held.
   */
  private int held(int cardType) throws Exception
  {
    for (Object card : (Vector) Phone.get(this.user, "cards"))
    {
      if (Phone.getInt(card, "cardType") == cardType) {
        return Phone.getInt(card, "count");
      }
    }
    return 0;
  }

  @Test
  public void theShopSellsCards() throws Exception
  {
    play();
    // One step left from (10, 3) reaches the shop, state 20.
    this.phone.userRollsOneFrom(10, 3, 0);
    this.phone.waitState(20);
    keys(Phone.RIGHT, 10);
    this.phone.key(Phone.LEFT_SOFT);
    // Asking for more cards of a type than may be held is refused with a message.
    assertEquals("卡片超过最大持有数！", this.phone.get("messageText"));
    this.phone.waitState(20);
    keys(Phone.LEFT, 7);
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.RIGHT);
    // Cash is cut to 10 so the purchase fails for money, then restored so the same choice
    // succeeds.
    Phone.set(this.user, "cash", 10);
    this.phone.key(Phone.LEFT_SOFT);
    assertEquals("您的金额不足！", this.phone.get("messageText"));
    this.phone.waitState(20);
    Phone.set(this.user, "cash", 15000);
    this.phone.key(Phone.LEFT_SOFT);
    assertEquals(9, this.phone.state());
    // The purchase cost 350, two cards of type 0 at 100 and one of type 1 at 150, taking the
    // user's single starting card of each to 3 and 2.
    money(15000 - 2 * 100 - 150, 30000);
    assertEquals(3, held(0));
    assertEquals(2, held(1));

    this.phone.userRollsOneFrom(10, 3, 0);
    this.phone.waitState(20);
    this.phone.key(Phone.RIGHT);
    this.phone.key(Phone.DOWN);
    keys(Phone.RIGHT, 8);
    // Both tries over the holding limit are refused, and the later choice leaves the hand as it
    // was, so cash stays at 14650.
    for (int i = 0; i < 2; i++)
    {
      this.phone.key(Phone.LEFT_SOFT);
      assertEquals("卡片超过最大持有数！", this.phone.get("messageText"));
      this.phone.waitState(20);
    }
    keys(Phone.LEFT, 7);
    this.phone.key(Phone.UP);
    keys(Phone.RIGHT, 6);
    this.phone.key(Phone.LEFT_SOFT);
    this.phone.waitState(20);
    assertEquals(3, held(0));
    assertEquals(2, held(1));
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(9, this.phone.state());
    money(14650, 30000);
  }

  @Test
  public void cardAndLuckyCells() throws Exception
  {
    play();
    this.phone.userRollsOneFrom(12, 6, 2);
    // The card cell is one step up at (12, 5); the test waits until the user stands there with the
    // turn done.
    this.phone.waitUntil("a card", () -> Phone.getInt(this.user, "posY") == 5 * 32 && (boolean) Phone.get(this.user, "turnDone"));
    String[] names = (String[]) this.phone.get("cardNames");
    int gained = -1;
    // The message is the gain prefix followed by a card name, which gives the type gained; the
    // user began with one of each type, so it now holds two.
    for (int i = 0; i < names.length; i++)
    {
      if (("获得" + names[i]).equals(this.phone.get("messageText"))) {
        gained = i;
      }
    }
    assertEquals(2, held(gained));

    this.phone.userRollsOneFrom(12, 10, 2);
    this.phone.waitUntil("a lucky event", () -> Phone.getInt(this.user, "posY") == 9 * 32 && (boolean) Phone.get(this.user, "turnDone"));
    String message = (String) this.phone.get("messageText");
    // All but the digits are stripped to read the amount, a whole hundred from 100 to 900; the
    // loss wording in the message makes it negative.
    int amount = Integer.parseInt(message.replaceAll("[^0-9]", ""));
    assertTrue((amount >= 100) && (amount <= 900) && (amount % 100 == 0));
    int sign = message.contains("损失") ? -1 : 1;
    money(15000 + sign * amount, 30000);
  }

  /** On the user's turn, opens the card list and selects the card of that type. */
  private void useCard(int cardType) throws Exception
  {
    this.phone.waitState(9);
    // Sets the action menu straight to its second item, the card list, instead of pressing keys.
    Phone.set(this.phone.get("actionMenu"), "selected", 1);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(21);
    Vector cards = (Vector) Phone.get(this.user, "cards");
    // The card menu's selected index is read as an index into the user's card Vector.
    while (Phone.getInt(cards.elementAt(Phone.getInt(this.phone.get("cardMenu"), "selected")), "cardType") != cardType) {
      this.phone.key(Phone.RIGHT);
    }
    this.phone.key(Phone.SELECT);
  }

  @Test
  public void cardsOnStreets() throws Exception
  {
    play();
    Object owner = this.phone.player(1);
    Phone.place(owner, 12, 11, 2);
    // The user's roll hands the turn on, and the first computer, placed below the street, walks
    // onto it and buys it.
    this.phone.userRollsOneFrom(12, 4, 2);
    this.phone.waitUsersTurn();
    Object house = this.phone.houseAt(12, 10);
    assertEquals(Phone.getInt(owner, "playerId"), Phone.getInt(house, "owner"));

    Phone.place(this.user, 12, 9, 2);
    // (12, 9) is no street, so the type 0 card cannot be used there; the right soft key closes the
    // list.
    useCard(0);
    assertEquals("无法使用卡片", this.phone.get("messageText"));
    this.phone.waitState(21);
    this.phone.key(Phone.RIGHT_SOFT);
    Phone.place(this.user, 12, 10, 2);
    // On the computer's street, type 3 raises the house one level, type 2 lowers it again and type
    // 0 takes it over for the user, using up the user's only card of that type.
    useCard(3);
    assertEquals(1, Phone.getInt(house, "level"));
    useCard(2);
    assertEquals(0, Phone.getInt(house, "level"));
    useCard(0);
    assertEquals(0, Phone.getInt(house, "owner"));
    assertEquals("小艾使用了抢地卡", this.phone.get("messageText"));
    assertEquals(0, held(0));
  }

  @Test
  public void cardsOnPlayers() throws Exception
  {
    play();
    Object first = this.phone.player(1);
    Object second = this.phone.player(2);
    // Type 1 asks for a target, state 22; DOWN then SELECT picks the first computer, which gets
    // turtleTurns 4 and animBase 8.
    useCard(1);
    assertEquals(22, this.phone.state());
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.SELECT);
    assertEquals(4, Phone.getInt(first, "turtleTurns"));
    assertEquals(8, Phone.getInt(first, "animBase"));

    // Type 5 aimed at the second computer turns it to face left and sets reversed.
    useCard(5);
    keys(Phone.DOWN, 2);
    this.phone.key(Phone.SELECT);
    assertEquals(0, Phone.getInt(second, "direction"));
    assertTrue((boolean) Phone.get(second, "reversed"));

    useCard(4);
    // The right soft key on the target list returns to the card list; choosing again then takes
    // 1500 of the second computer's cash for the user.
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(21, this.phone.state());
    this.phone.key(Phone.SELECT);
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.SELECT);
    money(15000 + 1500, 30000);
    assertEquals(15000 - 1500, Phone.getInt(second, "cash"));

    ((Vector) Phone.get(this.user, "cards")).removeAllElements();
    this.phone.waitState(9);
    // With an empty hand, SELECT on the board shows the no-cards message.
    this.phone.key(Phone.SELECT);
    assertEquals("手中没有卡片！", this.phone.get("messageText"));
  }

  @Test
  public void theSystemMenu() throws Exception
  {
    play();
    // The left soft key opens the system menu, state 6; its second item shows a text (state 5)
    // that returns to it, and its first item resumes the board.
    this.phone.key(Phone.LEFT_SOFT);
    assertEquals(6, this.phone.state());
    this.phone.key(Phone.DOWN);
    this.phone.key(Phone.SELECT);
    assertEquals(5, this.phone.state());
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(6, this.phone.state());
    this.phone.key(Phone.SELECT);
    assertEquals(9, this.phone.state());

    // The third action menu item opens the same system menu; UP then reaches an item leading to
    // state 30 and back, and two items down from there returns to the title.
    keys(Phone.RIGHT, 2);
    this.phone.key(Phone.SELECT);
    assertEquals(6, this.phone.state());
    this.phone.key(Phone.UP);
    this.phone.key(Phone.SELECT);
    assertEquals(30, this.phone.state());
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(6, this.phone.state());
    keys(Phone.DOWN, 2);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(4);
  }

  @Test
  public void pauseAndResume() throws Exception
  {
    play();
    // The right soft key pauses (state 7) and resumes.
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(7, this.phone.state());
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(9, this.phone.state());

    Display display = Display.getDisplay(this.phone.midlet);
    // Showing another screen hides the canvas and pauses the game; showing the canvas again leaves
    // it paused until the right soft key.
    display.setCurrent(new Form("call"));
    this.phone.waitState(7);
    display.setCurrent((Displayable) this.phone.canvas);
    this.phone.waitUntil("the game screen", () -> display.getCurrent() == this.phone.canvas);
    this.phone.key(Phone.RIGHT_SOFT);
    assertEquals(9, this.phone.state());
  }

  @Test
  public void aBrokeComputerIsSkippedThenTheUserWins() throws Exception
  {
    play();
    Object first = this.phone.player(1);
    Phone.place(first, 12, 4, 2);
    // With no cash or savings, the first computer goes bankrupt in the turns after the user's
    // roll, and the message names it.
    Phone.set(first, "cash", 0);
    Phone.set(first, "savings", 0);
    this.phone.userRollsOneFrom(12, 4, 2);
    this.phone.waitUntil("the bankruptcy", () -> (boolean) Phone.get(first, "bankrupt"));
    String name = ((String[]) this.phone.get("playerNames"))[Phone.getInt(first, "playerId")];
    assertEquals(name + "已经破产了", this.phone.get("messageText"));
    assertEquals(13, Phone.getInt(first, "state"));
    this.phone.waitUsersTurn();
    // The bankrupt computer is skipped: after another round it is still on row 3.
    this.phone.userRollsOneFrom(12, 4, 2);
    this.phone.waitUsersTurn();
    assertEquals(3 * 32, Phone.getInt(first, "posY"));

    Object second = this.phone.player(2);
    // Once the second computer is broke too, the user is the last player and wins, state 14;
    // SELECT returns to the title.
    Phone.set(second, "cash", 0);
    Phone.set(second, "savings", 0);
    this.phone.userRollsOneFrom(12, 4, 2);
    this.phone.waitState(14);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(4);
  }

  @Test
  public void theUserBrokeLosesTheGame() throws Exception
  {
    play();
    // Emptying the user's money alone leads to the losing screen, state 13, with no key pressed;
    // SELECT then returns to the title.
    Phone.set(this.user, "cash", 0);
    Phone.set(this.user, "savings", 0);
    this.phone.waitState(13);
    this.phone.key(Phone.SELECT);
    this.phone.waitState(4);
  }
}
