/*
 * Runs a turn-based property board game on a fixed 128x160 full-screen canvas. A background thread
 * started by the constructor ticks the game every 75 ms, while keyPressed and paint both branch on
 * one static state code that selects the live screen. Keys are normalised to soft-key and arrow
 * codes and routed to the current screen's Menu; chosen indices come back through onMenuAction,
 * which opens dialogs, changes state or starts loading. During play the loop animates a dice
 * cursor, walks the current player tile by tile, lets handleCell resolve the landing cell and
 * hands control on through nextTurn. Sprites come from a static cache of PNG images and binary
 * frame data, drawn part by part through DirectGraphics transforms.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  /** A card held by a player: its type and how many of it are held. */
  static final class OwnedItem
  {
    /**
     * Index shared by cardNames, goodsPrices and goodsImages; useCard and playComputerTurn switch
     * on values 0 to 5.
     */
    public int cardType;

    /**
     * Kept at 9 or less by addGoods and the shop checks; removeGoods drops the entry from the
     * player's card list when it reaches 0.
     */
    public int count;
  }

  /**
   * Index 0 is the controls and card help, shown from main menu row 1 and system menu row 1; index
   * 1 is shown only from main menu row 2, because onMenuAction reads infoTexts[index - 1].
   */
  public String[] infoTexts = { "\n\n方向键/数字键2468：\n移动光标\n导航中键/数字键5：\n购买或出售对应位置的房屋\n左软键：确认/菜单\n右软键：返回/暂停\n游戏说明:本游戏无声音\n卡片说明:每种卡片最多持有9张\n抢地卡\n功能:可以把对手的地变为自己的地。\n使用范围:对手的地。\n乌龟卡\n功能：有四次只走一步的机会，如走到自己并排几栋的房屋时可以逐个升级。\n使用范围：随时随地。\n拆房卡\n功能：拆除一层房屋。建筑物为底层时无法使用\n使用范围：使用者位置对应的建筑物。\n建房卡\n功能：建筑一层房屋。建筑物为顶级时无法使用\n使用范围：使用者位置对应的建筑物。\n查税卡\n功能：可从指定对手那里得到一笔数目不小的税款。\n使用范围：随时随地。\n转向卡\n功能：使用后自己或对手立即掉头向后转。\n使用范围：随时随地。\n",
      "\n\n\n游戏名称：亿万大亨-奋斗之路(G9精品) \n发行商：星河互动\n提供商：晨光软件\n客服电话：010-00000000\n客服信箱：\nservice@publisher.example \n公司网站：www.publisher.example \n" };

  /**
   * Current screen code read by run, keyPressed and paint; -1 ends the run loop. Codes set here: 1
   * logos, 2 loading, 4 title, 5 text dialog, 6 system menu, 7 pause, 8 and 30 exit confirmation,
   * 9 board, 11 main menu, 12 player select, 13 game over, 14 win, 15 buy, 16 upgrade, 17 message,
   * 18 bank menu, 19 bank amount, 20 shop, 21 card menu, 22 target pick.
   */
  public static byte state;
  /**
   * State the text dialog returns to; showSystemMenu also records its calling state here.
   */
  public static byte returnState;
  /**
   * State saved by showPause and restored by hidePause, which then sets it to -1.
   */
  public static byte pauseState;
  /**
   * State that run switches to once loading reports done.
   */
  public static byte nextState;
  /**
   * State that hideMessage returns to when the message box closes.
   */
  public static byte pendingState;
  public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  /**
   * True during loading; keyPressed drops every key while it is set, except pause resume and exit
   * confirmation, which are checked first.
   */
  public boolean busy = false;

  /**
   * Cleared by enterLoading and set at the end of enterState; run polls it in state 2.
   */
  public static boolean loaded = false;

  private Thread gameThread;

  /**
   * Target milliseconds per frame; run sleeps for whatever part of it the frame did not use.
   */
  public static int frameDelay;

  public static int screenWidth;

  public static int screenHeight;

  public Random random = new Random();

  public Menu mainMenu;

  public Menu actionMenu;

  public Menu selectMenu;

  public Menu systemMenu;

  public Menu dialogMenu;

  public Menu buyConfirmMenu;

  public Menu upgradeConfirmMenu;

  public Menu bankMenu;

  public Menu goodsMenu;

  public Menu cardMenu;

  public Menu playerPickMenu;

  public Image[] logoImages;

  public Image selectImage;

  public Image mainBg;

  public Image mainMenuText;

  public Image mainMenuFg;

  public Image selectPlayerBg;

  public Image pressKeyImage;

  public Image selectBg;

  public Image uiBgUp;

  public Image uiFgUp;

  public Image uiPoint;

  public Image uiBgDown;

  public Image loadingImage;

  public Image selectPoint;

  public Image gameWinImage;

  public Image shopBg;

  public Image[] goodsImages;

  public Image cardMenuBg;

  public Image moneyNumImage;

  public Image bankBg;

  public Image bankPoint;

  public Image bankMenuBg;

  public Image ynImage;

  public Image ynPoint;

  public Image gameOverImage;

  public Image systemMenuBg;

  public Image systemPoint;

  public Image pauseImage;

  /**
   * Counts painted frames on the title screen; it drives the blinking prompt and keeps keys from
   * leaving the title before 8 frames.
   */
  public int animFrame;

  /**
   * Character index chosen on the select screen; the Player with this id takes human input, the
   * others are played by playComputerTurn.
   */
  public int userPlayerId;

  /**
   * Selects the map data file name and the row of spawnPositions and startDirections used by
   * createPlayer.
   */
  public int mapIndex;

  public static DirectGraphics directGraphics;

  public GameMap map;

  /**
   * House records bought during play, searched by lot id; emptied by releaseScreenImages.
   */
  public Vector houses = new Vector();

  /**
   * Turn order after shuffleToFront, so index 0 is the human and indices 1 and 2 are the computer
   * players checked by bothPlayersOut.
   */
  public Player[] players;

  /**
   * Dice sprite drawn in screen coordinates; its animation state encodes the rolled value.
   */
  public Player cursor;

  /**
   * One sprite shared by every House; drawHouse switches its animation before each house is drawn.
   */
  public Player houseSprite;

  /**
   * Index into players, not a player id.
   */
  public int currentPlayer;

  /**
   * Pairs of image and frame data; a Player's resources array lists indices into this table, with
   * the frame data index last.
   */
  public static String[] resourceNames = { "npc1.png", "npc1.bin", "npc2.png", "npc2.bin", "npc3.png", "npc3.bin", "sz.png", "sz.bin", "houses.png", "houses.bin" };

  /**
   * Parallel to resourceNames; filled lazily by loadResource and emptied by clearResourceCache.
   */
  public static Object[] resourceCache = new Object[resourceNames.length];
  /**
   * When false, drawPlayer still draws but no animation advances, so animDone flags stop changing.
   */
  public static boolean animateEnabled = true;
  /**
   * Tile coordinates per map and per player id; createPlayer multiplies them by the tile size.
   */
  public int[][][] spawnPositions = { { { 12, 7 }, { 3, 3 }, { 12, 12 } }, { { 7, 2 }, { 8, 9 }, { 7, 12 } }, { { 9, 2 }, { 7, 12 }, { 13, 8 } } };

  /**
   * Starting facing per map and player id, in the direction codes canMove uses: 0 left, 1 right, 2
   * up, 3 down.
   */
  public byte[][] startDirections = { { 2, 3, 0 }, { 0, 0, 1 }, { 3, 1, 2 } };

  /**
   * Shop price per card type, in the same order as cardNames.
   */
  public int[] goodsPrices = { 100, 150, 50, 200, 300, 120 };

  /**
   * Quantities chosen in the shop, one per card type; recreated each time the shop opens.
   */
  public int[] goodsCounts;

  /**
   * Indexed by cell type minus 5; used as purchase price, upgrade price and base toll of a lot.
   */
  public int[] rentPrices = { 100, 300, 400, 500, 600, 350, 450, 550, 150, 50 };

  /**
   * Indexed by cell type minus 5 for the buy and upgrade prompts.
   */
  public String[] streetNames = { "华尔街", "金融街", "长江路", "中山路", "三辅街", "朱雀口", "玄武道", "青龙街", "九号街", "白虎路", "科贸街", "富人路", "俊男路", "南京路", "女人街" };

  public String[] playerNames = { "小艾", "亚非", "小茜" };

  public String[] cardNames = { "抢地卡", "乌龟卡", "拆房卡", "建房卡", "查税卡", "转向卡" };

  /**
   * Set when the dice cursor finishes; updatePlayer consumes it to start the walk.
   */
  public boolean diceRolled;

  /**
   * Time the current logo went up.
   */
  public long lastTime;

  /**
   * Which of the three logo images is shown; 3 means the logos are done.
   */
  public int logoFrame;

  public String promptText;

  public String messageText;

  /**
   * Frames left before the message box closes itself; paint counts it down.
   */
  public int messageTimer;

  /**
   * True for deposit (cash into savings), false for withdrawal.
   */
  public boolean bankDeposit;

  /**
   * Cash or savings shown as the available balance in the amount dialog.
   */
  public int bankBalance;

  /**
   * Seven editable digits, most significant first; see sumBankDigits.
   */
  public int[] bankDigits;

  public int bankDigitCursor;

  /**
   * Frames a computer player waits before answering the buy or upgrade prompt; paint counts it
   * down.
   */
  public int buyDialogTimer;

  /**
   * Card list index to use once a target is picked.
   */
  public int pickCardIndex;

  /**
   * Rows in the pick menu: 3 lists every player, 2 lists only players 1 and 2.
   */
  public int pickCount;

  /**
   * Count before the latest addGoods(player, ...) call, used to roll back a total above 9.
   */
  public int previousCount = 0;

  /**
   * Result of the latest 9-card limit check made by either addGoods overload.
   */
  public boolean goodsFit = false;

  /**
   * Level of the house last changed by upgradeHouse before clamping, so callers can tell a step
   * below 0 or above 3.
   */
  public int houseLevel = 0;

  /**
   * Fixes the screen at 128x160, loads the logo images and starts the game thread in the logo
   * state; Menu.canvas is pointed at this instance before any Menu is built.
   */
  public GameCanvas()
  {
    screenWidth = 128;
    screenHeight = 160;
    Menu.canvas = this;
    this.logoImages = new Image[3];
    for (int i = 0; i < this.logoImages.length; i++) {
      this.logoImages[i] = loadImage(new StringBuffer("/Image/logo").append(i).append(".png").toString());
    }
    this.selectImage = loadImage("/Image/select.png");
    state = 1;
    frameDelay = 75;
    this.lastTime = System.currentTimeMillis();
    // The thread keeps running run until state becomes -1.
    this.gameThread = new Thread(this);
    this.gameThread.start();
  }

  /**
   * Treats codes -6 and -5 and the 5 key as confirm; used to close the message box.
   */
  public static boolean isConfirmKey(int key)
  {
    if ((key == -6) || (key == KEY_NUM5) || (key == -5)) {
      return true;
    }
    return false;
  }

  /**
   * Normalises the raw key, handles pause and exit confirmation ahead of the busy check, then
   * dispatches by state. Arrows become -1 up, -2 down, -3 left and -4 right; -6 acts as confirm or
   * menu and -7 as back or pause.
   */
  public final void keyPressed(int key)
  {
    try
    {
      // getGameAction can throw for codes it does not map; the empty catch keeps the raw key.
      switch (getGameAction(key))
      {
      case UP:
        key = -1;
        break;
      case LEFT:
        key = -3;
        break;
      case DOWN:
        key = -2;
        break;
      case RIGHT:
        key = -4;
      }
    }
    catch (Exception e)
    {
    }
    // Folds codes whose absolute value is 5 or 20, 6 or 21, and 7 or 22 onto -5, -6 and -7, so
    // later checks only compare against those three.
    switch (Math.abs(key))
    {
    case 5:
    case 20:
      key = -5;
      break;
    case 6:
    case 21:
      key = -6;
      break;
    case 7:
    case 22:
      key = -7;
    }

    // Any -7 resumes from pause, whatever state was paused.
    if ((state == 7) && (key == -7))
    {
      hidePause();
      return;
    }
    // Exit confirmation: -6 ends the run loop and quits; -7 goes back to the system menu when
    // entered from play (30), otherwise reloads the main menu (8).
    if ((state == 8) || (state == 30))
    {
      if (key == -6)
      {
        state = -1;
        Main.quitApp();
        return;
      }
      if (key == -7)
      {
        if (state == 30)
        {
          showSystemMenu();
        }
        else
        {
          loadMainMenu();
        }
        return;
      }
    }
    // Keys arriving while loading are dropped.
    if (this.busy) {
      return;
    }
    switch (state)
    {
    case 4:
      // The title screen ignores keys until 8 frames have been painted.
      if (this.animFrame >= 8) {
        state = 11;
      }
      break;
    case 5:
      this.dialogMenu.handleKey(key);
      // Closing a dialog opened from the main menu resets the main menu; one opened from the
      // system menu resets that menu and restores the saved state.
      if ((key == -7) && (returnState == 11))
      {
        this.dialogMenu = null;
        this.mainMenu.reset();
        state = 11;
      }
      else if (key == -7)
      {
        this.dialogMenu = null;
        this.systemMenu.reset();
        state = returnState;
      }
      repaint();
      break;
    case 6:
      this.systemMenu.handleKey(key);
      if (key == -7)
      {
        closeSystemMenu();
      }
      break;
    case 9:
      switch (key)
      {
      case -7:
        showPause();
        break;
      case -6:
        showSystemMenu();
        break;
      default:
        // Only the human steers the action menu, and only while map.focused is true.
        if ((this.players[this.currentPlayer].playerId == this.userPlayerId) && (this.map.focused)) {
          this.actionMenu.handleKey(key);
        }
      }
      break;
    case 11:
      this.mainMenu.handleKey(key);
      break;
    case 12:
      this.selectMenu.handleKey(key);
      if (key == -7) {
        loadMainMenu();
      }
      break;
    case 13:
    case 14:
      loadMainMenu();
      break;
    case 15:
      // Only the human answers through the menu; computer players answer in playComputerTurn once
      // buyDialogTimer runs out.
      if (this.players[this.currentPlayer].playerId == this.userPlayerId) {
        this.buyConfirmMenu.handleKey(key);
      }
      break;
    case 16:
      if (this.players[this.currentPlayer].playerId == this.userPlayerId) {
        this.upgradeConfirmMenu.handleKey(key);
      }
      break;
    case 17:
      if (isConfirmKey(key)) {
        hideMessage();
      }
      break;
    case 18:
      if (this.players[this.currentPlayer].playerId == this.userPlayerId) {
        this.bankMenu.handleKey(key);
      }
      break;
    // Amount entry: -6 commits, -7 cancels, left and right move the digit cursor with wrap-around,
    // up and down change the digit with 9 wrapping to 0 and back.
    case 19:
      switch (key)
      {
      case -7:
        closeBankDialog();
        break;
      case -6:
        int amount;
        // Deposit needs the amount in cash, withdrawal in savings; on failure a message is shown
        // and hideMessage returns to this dialog (19). Example: digits worth 20000 against 15000
        // cash are refused.
        if (this.bankDeposit)
        {
          amount = sumBankDigits(this.bankDigits);
          if (amount <= this.players[this.currentPlayer].cash)
          {
            addSavings(this.players[this.currentPlayer], amount);
            addMoney(this.players[this.currentPlayer], -amount);
            // closeBankDialog also ends the turn through nextTurn.
            closeBankDialog();
          }
          else
          {
            this.messageText = "没有那么多的金钱!";
            showMessage((byte) 19);
          }
        }
        else
        {
          amount = sumBankDigits(this.bankDigits);
          if (amount <= this.players[this.currentPlayer].savings)
          {
            addSavings(this.players[this.currentPlayer], -amount);
            addMoney(this.players[this.currentPlayer], amount);
            closeBankDialog();
          }
          else
          {
            this.messageText = "没有那么多的金钱!";
            showMessage((byte) 19);
          }
        }
        break;
      case -4:
      case KEY_NUM6:
        this.bankDigitCursor += 1;
        if (this.bankDigitCursor > this.bankDigits.length - 1) {
          this.bankDigitCursor = 0;
        }
        break;
      case -3:
      case KEY_NUM4:
        this.bankDigitCursor -= 1;
        if (this.bankDigitCursor < 0) {
          this.bankDigitCursor = (this.bankDigits.length - 1);
        }
        break;
      case -2:
      case KEY_NUM8:
        this.bankDigits[this.bankDigitCursor] -= 1;
        if (this.bankDigits[this.bankDigitCursor] < 0) {
          this.bankDigits[this.bankDigitCursor] = 9;
        }
        break;
      case -1:
      case KEY_NUM2:
        this.bankDigits[this.bankDigitCursor] += 1;
        if (this.bankDigits[this.bankDigitCursor] > 9) {
          this.bankDigits[this.bankDigitCursor] = 0;
        }
      }
      break;
    case 20:
      // The menu moves the selection first; the switch then handles buy, cancel and quantity keys
      // for the selected card.
      this.goodsMenu.handleKey(key);
      switch (key)
      {
      case -7:
        closeShop();
        break;
      case -6:
        // The price check covers the whole basket; addGoods then applies the 9-per-card limit as
        // all or nothing, and money is taken only when it passed. Example: 2 of card 0 and 1 of
        // card 4 cost 2*100 + 1*300 = 500.
        if (totalGoodsValue() <= this.players[this.currentPlayer].cash)
        {
          addGoods();
          if (this.goodsFit)
          {
            addMoney(this.players[this.currentPlayer], -totalGoodsValue());
            closeShop();
          }
          else
          {
            this.messageText = "卡片超过最大持有数！";
            showMessage((byte) 20);
          }
        }
        else
        {
          this.messageText = "您的金额不足！";
          showMessage((byte) 20);
        }
        break;
      case -4:
      case KEY_NUM6:
        // Quantity per card saturates at 9 and 0 instead of wrapping.
        this.goodsCounts[this.goodsMenu.getSelected()] += 1;
        if (this.goodsCounts[this.goodsMenu.getSelected()] > 9) {
          this.goodsCounts[this.goodsMenu.getSelected()] = 9;
        }
        break;
      case -3:
      case KEY_NUM4:
        this.goodsCounts[this.goodsMenu.getSelected()] -= 1;
        if (this.goodsCounts[this.goodsMenu.getSelected()] < 0) {
          this.goodsCounts[this.goodsMenu.getSelected()] = 0;
        }
      }
      break;
    case 21:
      this.cardMenu.handleKey(key);
      if (key == -7)
      {
        closeCardMenu();
      }
      break;
    case 22:
      // Cancelling the target list returns to the card menu.
      this.playerPickMenu.handleKey(key);
      if (key == -7)
      {
        closePickMenu();
        state = 21;
      }
    }
  }

  /**
   * Sums quantity times price over all card types; 0 when nothing is chosen.
   */
  private int totalGoodsValue()
  {
    int total = 0;
    for (int i = 0; i < this.goodsCounts.length; i++) {
      total += this.goodsCounts[i] * this.goodsPrices[i];
    }
    return total;
  }

  /**
   * The first pass rejects the whole purchase if any card would exceed 9 once added to what the
   * player holds; the second adds each non-zero quantity only if that check passed. Example:
   * holding 7 of a card and asking for 3 makes 10, so nothing is added and goodsFit stays false.
   */
  private void addGoods()
  {
    this.goodsFit = true;
    for (int i = 0; i < this.goodsCounts.length; i++)
    {
      int index = findGoodsIndex(this.players[this.currentPlayer], i);
      if ((index != -1) && (((OwnedItem)this.players[this.currentPlayer].cards.elementAt(index)).count + this.goodsCounts[i] > 9))
        this.goodsFit = false;
    }
    for (int i = 0; i < this.goodsCounts.length; i++)
      if ((this.goodsCounts[i] != 0) && this.goodsFit)
        addGoods(this.players[this.currentPlayer], i, this.goodsCounts[i]);
  }

  /**
   * Adds amount of one card type to a player's list, creating an entry if none exists; a total
   * above 9 restores the previous count and clears goodsFit. Also gives the starting cards and
   * free cards.
   */
  private void addGoods(Player player, int cardType, int amount)
  {
    int index = findGoodsIndex(player, cardType);
    if (index != -1)
    {
      OwnedItem item = (OwnedItem)player.cards.elementAt(index);
      this.previousCount = item.count;
      item.count += amount;
      // previousCount is what lets an overflow be undone.
      if (item.count > 9) { this.goodsFit = false; item.count = this.previousCount; } else {
        this.goodsFit = true;
      }
    }
    else
    {
      OwnedItem item = new OwnedItem();
      item.cardType = cardType;
      this.previousCount = item.count;
      item.count += amount;
      if (item.count > 9) { this.goodsFit = false; item.count = this.previousCount; } else {
        this.goodsFit = true;
      }
      player.cards.addElement(item);
    }
  }

  /**
   * Takes one card of the type; the entry leaves the list at zero, keeping card menu indices in
   * step with the list. The card must be held, as elementAt(-1) throws.
   */
  private void removeGoods(Player player, int cardType)
  {
    int index = findGoodsIndex(player, cardType);
    OwnedItem item = (OwnedItem)player.cards.elementAt(index);
    item.count -= 1;
    if (item.count <= 0)
      player.cards.removeElementAt(index);
  }

  /**
   * Linear search of the player's card list; -1 when the type is absent or the list is empty.
   */
  private static int findGoodsIndex(Player player, int cardType)
  {
    int size = player.cards.size();
    if (size > 0)
    {
      for (int i = 0; i < size; i++)
      {
        OwnedItem item = (OwnedItem)player.cards.elementAt(i);
        if (item.cardType == cardType) {
          return i;
        }
      }
      return -1;
    }
    return -1;
  }

  public final void keyReleased(int key)
  {
  }

  /**
   * Frame loop until state is -1: advances logos, finishes loading, updates dialogs and runs board
   * turns, then repaints synchronously and sleeps the rest of the frame. An exception ends the
   * loop after printing its trace.
   */
  public final void run()
  {
    try
    {
      while (state != -1)
      {
        long start = System.currentTimeMillis();
        switch (state)
        {
        case 1:
          // Each logo stays at least 2 whole seconds; after the third the main menu is loaded.
          if (this.logoFrame == 0)
          {
            if ((System.currentTimeMillis() - this.lastTime) / 1000L >= 2L)
            {
              this.logoFrame += 1;
              this.lastTime = System.currentTimeMillis();
            }
          }
          else if (this.logoFrame == 1)
          {
            if ((System.currentTimeMillis() - this.lastTime) / 1000L >= 2L)
            {
              this.logoFrame += 1;
              this.lastTime = System.currentTimeMillis();
            }
          }
          else if (this.logoFrame == 2)
          {
            if ((System.currentTimeMillis() - this.lastTime) / 1000L >= 2L)
            {
              this.logoFrame += 1;
              this.lastTime = System.currentTimeMillis();
            }
          }
          else
          {
            loadMainMenu();
          }
          break;
        case 2:
          // run, not the loading code, switches into nextState once loaded is set.
          if (loaded)
          {
            leaveLoading();
            state = nextState;
          }
          break;
        case 5:
          if (this.dialogMenu != null)
          {
            this.dialogMenu.update();
          }
          break;
        case 9:
        case 15:
        case 16:
        case 18:
        case 19:
          // Win check first, then game over for the human when both cash and savings are 0 or
          // less.
          if (bothPlayersOut())
          {
            showGameWin();
            break;
          }
          if ((this.players[this.currentPlayer].playerId == this.userPlayerId) && (this.players[this.currentPlayer].cash <= 0) && (this.players[this.currentPlayer].savings <= 0))
          {
            showGameOver();
            break;
          }
          // Turn logic runs only while the map reports focus; map.update still runs every frame in
          // these states.
          if (this.map.focused)
          {
            // Computer players act until their turn is done; playComputerTurn returns at once for
            // the human.
            if (!this.players[this.currentPlayer].turnDone) {
              playComputerTurn(this.players[this.currentPlayer]);
            }
            updatePlayer(this.players[this.currentPlayer]);
            // The next turn waits for any open message to time out.
            if ((this.players[this.currentPlayer].turnDone) && (this.messageTimer <= 0)) {
              nextTurn();
            }
            // Dice cursor: each finished animation moves it on, state 0 to 1, 1 to a face state,
            // and a face state hands the roll to the player.
            if (this.cursor.animDone)
            {
              switch (this.cursor.state)
              {
              case 0:
                setPlayerState(this.cursor, 1);
                break;
              case 1:
                if (this.players[this.currentPlayer].turtleTurns > 0)
                  setPlayerState(this.cursor, 2);
                else {
                  // Face states run 2 to 7. Example: nextInt() % 6 = -3 becomes 3, state 5, so 4
                  // steps below. A player under the turtle effect always gets state 2, one step.
                  setPlayerState(this.cursor, Math.abs(this.random.nextInt() % 6) + 2);
                }
                break;
              default:
                this.diceRolled = true;
                // Steps are the face state minus 1.
                this.players[this.currentPlayer].steps = (this.cursor.state - 1);
                setPlayerState(this.cursor, 0);
                this.cursor.visible = false;
              }
            }
          }
          this.map.update();
        }

        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed <= frameDelay) {
          try {
            Thread.sleep(frameDelay - elapsed);
          } catch (Exception e) {
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Players 1 and 2 are the computer opponents after shuffleToFront, so both bankrupt means the
   * human wins.
   */
  private boolean bothPlayersOut()
  {
    if ((this.players[1].bankrupt) && (this.players[2].bankrupt)) {
      return true;
    }
    return false;
  }

  /**
   * States 0 to 3 stand facing a direction and wait for the roll; states 4 to 7 walk in direction
   * state minus 4 while steps remain, turning at corners, and on arrival go back to standing and
   * resolve the cell.
   */
  private void updatePlayer(Player player)
  {
    switch (player.state)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      if (this.diceRolled)
      {
        // The start position and a fresh path check are recorded before switching to the walking
        // state direction + 4.
        player.startX = player.posX;
        player.startY = player.posY;
        player.moveChecked = false;
        this.diceRolled = false;
        setPlayerState(player, player.direction + 4);
      }
      break;
    case 4:
    case 5:
    case 6:
    case 7:
      if (player.steps > 0)
      {
        // When the way ahead is blocked, turnAtCrossroad picks a new direction and the next frame
        // tries again.
        if (canMove(player, player.direction))
          setMoveDirection(player, player.direction);
        else
          turnAtCrossroad(player, player.direction);
      }
      else
      {
        setPlayerState(player, player.direction + 0);
        handleCell(player);
      }
    }
  }

  /**
   * Picks a random player; with excludedId other than -1 it redraws until the id differs, which
   * needs at least one other player to exist.
   */
  private Player randomPlayer(int excludedId)
  {
    Player player = null;
    boolean found = false;
    if (excludedId != -1)
    {
      while (!found)
      {
        int j = Math.abs(this.random.nextInt() % this.players.length);
        player = this.players[j];
        if (player.playerId != excludedId) {
          found = true;
        }
      }
      return player;
    }
    int i = Math.abs(this.random.nextInt() % this.players.length);
    player = this.players[i];
    return player;
  }

  /**
   * Acts for the current non-human player in whichever dialog state is open; a bankrupt player's
   * turn is passed on at once.
   */
  private void playComputerTurn(Player player)
  {
    if (player.playerId == this.userPlayerId) return;
    if (player.bankrupt)
    {
      nextTurn();
    }
    else
    {
      switch (state)
      {
      case 9:
        // Acts only while standing, before a roll and with the dice hidden, so it fires at the
        // start of the turn.
        if ((player.state > 3) || (this.diceRolled) || (this.cursor.visible)) break;
        int chance = Math.abs(this.random.nextInt() % 100);
        // A 10 in 100 chance to use the first held card, at most once per turn; otherwise it rolls
        // through the same action the human's roll choice triggers.
        if ((chance < 10) && (player.cards.size() > 0) && (!player.usedCard))
        {
          OwnedItem item = (OwnedItem)player.cards.elementAt(0);
          switch (item.cardType)
          {
          case 0:
          case 2:
          case 3:
            useCard(player, 0);
            break;
          case 1:
          case 5:
            useCard(randomPlayer(-1), 0);
            break;
          case 4:
            useCard(randomPlayer(player.playerId), 0);
          }

          player.usedCard = true;
        }
        else
        {
          onMenuAction(this.actionMenu, 0);
        }
        break;
      case 15:
        // Waits for the prompt timer, then buys only when cash is strictly above the lot price.
        if (this.buyDialogTimer < 0)
        {
          if (player.cash > this.rentPrices[(this.map.getCellType(player.posX, player.posY) - 5)])
          {
            buyLand(player);
          }
          else
          {
            closeBuyConfirm();
          }
        }
        break;
      case 16:
        if (this.buyDialogTimer < 0)
        {
          if (player.cash > this.rentPrices[(this.map.getCellType(player.posX, player.posY) - 5)])
          {
            upgradeHouse(player, player.posX, player.posY, 1);
            closeUpgradeConfirm();
          }
          else
          {
            closeBuyConfirm();
          }
        }
        break;
      case 20:
        closeShop();
      }
    }
  }

  /**
   * Resolves the cell the player stopped on by its map type: 0 bank, 1 random event, 2 free card,
   * 3 shop, -1 and 4 nothing, 5 and above a lot priced at index type minus 5. On a lot, an unowned
   * one opens the buy prompt, an own one opens the upgrade prompt, anything else pays a toll to
   * the owner.
   */
  private void handleCell(Player player)
  {
    int cellType = this.map.getCellType(player.posX, player.posY);
    int value;
    switch (cellType)
    {
    case 0:
      if (player.playerId == this.userPlayerId)
      {
        showBankMenu();
      }
      else
      {
        player.turnDone = true;
        // Computer banking moves a tenth of the cash-savings gap toward balance: with 15000 cash
        // and 30000 savings, value is -1500, so savings drop to 28500 and cash rises to 16500.
        value = (player.cash - player.savings) / 10;
        if (value > 0)
        {
          addSavings(player, value);
          addMoney(player, -value);
          closeBankDialog();
        }
        else if (value < 0)
        {
          addSavings(player, value);
          addMoney(player, -value);
          closeBankDialog();
        }
        else
        {
          closeBankDialog();
        }
      }
      break;
    case 1:
      luckyEvent();
      break;
    case 2:
      buyRandomCard();
      break;
    case 3:
      if (this.players[this.currentPlayer].playerId == this.userPlayerId)
        showShop();
      else
        closeBuyConfirm();
      break;
    case -1:
    case 4:
      closeBuyConfirm();
      break;
    default:
      // value is reused here as the owner id, -1 when no house stands on the lot.
      if ((value = houseOwnerAt(this.map.getLotId(player.posX, player.posY))) == -1)
      {
        showBuyConfirm(cellType);
        break;
      }

      if (value == player.playerId)
      {
        showUpgradeConfirm(cellType);
        break;
      }

      // The owner is found by id in players, and the toll comes from the house on this lot.
      payToll(this.players[this.currentPlayer], this.players[playerIndexOf(value)], houseRentCost((House)this.houses.elementAt(houseIndexAt(this.map.getLotId(player.posX, player.posY)))));

      player.turnDone = true;
    }
  }

  /**
   * Looks one tile ahead in the given direction: passable if the road type is non-negative, except
   * that type 3 cannot be entered from another type 3 cell. A success is cached in moveChecked,
   * which updatePlayer clears only when a new walk starts.
   */
  private boolean canMove(Player player, int direction)
  {
    if (player.moveChecked) return true;

    int x = player.posX;
    int y = player.posY;

    if (direction == 0) x -= this.map.tileWidth;
    else if (direction == 1) { x += this.map.tileWidth; }
    else if (direction == 2) y -= this.map.tileHeight;
    else y += this.map.tileHeight;
    int roadType = this.map.getRoadType(x, y);
    if ((roadType >= 0) && ((roadType != 3) || (this.map.getRoadType(player.posX, player.posY) != 3)))
    {
      player.moveChecked = true;
      return true;
    }

    return false;
  }

  /**
   * Sets velocity along one axis with magnitude player.speed, then lets Player.move apply it.
   */
  private static void setMoveDirection(Player player, int direction)
  {
    player.speedX = 0;
    player.speedY = 0;
    switch (direction)
    {
    case 0:
      player.speedX = (-player.speed);
      break;
    case 1:
      player.speedX = player.speed;
      break;
    case 2:
      player.speedY = (-player.speed);
      break;
    case 3:
      player.speedY = player.speed;
    }

    player.move();
  }

  /**
   * Turn type 1 sends up to left, down to right, left to down and right to up; turn type 2 is the
   * mirror of that, and a player with reversed set uses the other table. Other turn types keep the
   * direction; in every case the walking animation restarts.
   */
  private void turnAtCrossroad(Player player, int direction)
  {
    switch (this.map.getTurnType(player.posX, player.posY))
    {
    case 1:
      if (player.reversed)
      {
        if (direction == 2) player.direction = 1;
        else if (direction == 3) player.direction = 0;
        else if (direction == 0) player.direction = 2; else
          player.direction = 3;
      }
      else
      {
        if (direction == 2) player.direction = 0;
        else if (direction == 3) player.direction = 1;
        else if (direction == 0) player.direction = 3; else
          player.direction = 2;
      }
      break;
    case 2:
      if (player.reversed)
      {
        if (direction == 2) player.direction = 0;
        else if (direction == 3) player.direction = 1;
        else if (direction == 0) player.direction = 3; else
          player.direction = 2;
      }
      else
      {
        if (direction == 2) player.direction = 1;
        else if (direction == 3) player.direction = 0;
        else if (direction == 0) player.direction = 2; else
          player.direction = 3;
      }
    }

    setPlayerState(player, player.direction + 4);
  }

  private static boolean isDead(Player player)
  {
    if ((player.cash <= 0) && (player.savings <= 0)) {
      return true;
    }
    return false;
  }

  /**
   * Marks the outgoing player bankrupt if out of money (once, guarded by state 13), moves to the
   * next index with wrap-around, counts down a turtle effect, clears per-turn flags, reactivates
   * the action menu and refocuses the map on the new player. Exceptions are swallowed.
   */
  private void nextTurn()
  {
    try
    {
      if ((this.players != null) && (isDead(this.players[this.currentPlayer])) && (this.players[this.currentPlayer].state != 13))
      {
        this.players[this.currentPlayer].bankrupt = true;
        setPlayerState(this.players[this.currentPlayer], 13);
        this.messageText = (this.playerNames[this.players[this.currentPlayer].playerId] + "已经破产了");
        showMessage((byte) 9);
      }

      this.currentPlayer += 1;
      if (this.currentPlayer > this.players.length - 1)
      {
        this.currentPlayer = 0;
      }

      // Turtle turns are spent at the start of the holder's turn; at zero the normal animation set
      // (animBase 0) comes back.
      if (this.players[this.currentPlayer].turtleTurns > 0)
      {
        this.players[this.currentPlayer].turtleTurns -= 1;
        if (this.players[this.currentPlayer].turtleTurns == 0)
        {
          this.players[this.currentPlayer].animBase = 0;
          setPlayerState(this.players[this.currentPlayer], this.players[this.currentPlayer].direction + 0);
        }
      }

      this.players[this.currentPlayer].turnDone = false;
      this.players[this.currentPlayer].usedCard = false;

      // With focused false, run skips turn logic and the human's action keys are ignored until the
      // map has focus again.
      this.map.focused = false;
      this.actionMenu.active = true;
      this.actionMenu.selected = 0;
      this.map.focusOn(this.players[this.currentPlayer], false);
      this.map.update();
    }
    catch (Exception e) {
    }
  }

  /**
   * Turns the player to face the opposite way, toggles reversed for turnAtCrossroad and shows the
   * standing pose.
   */
  private void reverseDirection(Player player) {
    switch (player.direction)
    {
    case 0:
      player.direction = 1;
      break;
    case 1:
      player.direction = 0;
      break;
    case 2:
      player.direction = 3;
      break;
    case 3:
      player.direction = 2;
    }

    player.reversed = (!player.reversed);
    setPlayerState(player, player.direction + 0);
  }

  /**
   * Fisher-Yates shuffle, then the value equal to first is swapped into slot 0. Example: {0,1,2}
   * shuffled to {2,0,1} with first 1 becomes {1,0,2}.
   */
  private void shuffleToFront(int[] values, int first)
  {
    for (int i = values.length; i > 0; i--) {
      int j = Math.abs(this.random.nextInt()) % i;
      int k = values[j];
      values[j] = values[(i - 1)];
      values[(i - 1)] = k;
    }
    for (int i = 0; i < values.length; i++)
      if (values[i] == first) {
        int j = values[i];
        values[i] = values[0];
        values[0] = j;
        break;
      }
  }

  /**
   * Clears loaded, shows the loading image, starts a Loader for the app and blocks input through
   * busy; run moves to nextState once loaded is true again.
   */
  private void enterLoading()
  {
    loaded = false;
    this.loadingImage = loadImage("/Image/loading.png");
    new Loader(Main.instance);
    state = 2;
    this.busy = true;
  }

  /**
   * Undoes enterLoading's image and input block and asks for garbage collection.
   */
  private void leaveLoading()
  {
    this.loadingImage = null;
    this.busy = false;
    System.gc();
  }

  /**
   * Each of these helpers sets the post-loading state before entering loading.
   */
  private void loadMainMenu()
  {
    nextState = 4;
    enterLoading();
  }

  private void loadSelectPlayer()
  {
    nextState = 12;
    enterLoading();
  }

  private void loadPlay()
  {
    nextState = 9;
    enterLoading();
  }

  private void showGameWin()
  {
    this.gameWinImage = loadImage("/Image/gameWin.png");
    state = 14;
  }

  private void showGameOver()
  {
    this.gameOverImage = loadImage("/Image/gameOver.png");
    state = 13;
  }

  /**
   * Rows 0 and 1 open the amount dialog in deposit or withdraw mode; row 2 leaves and ends the
   * turn.
   */
  private void showBankMenu()
  {
    this.bankMenuBg = loadImage("/Image/bankMenuBg.png");
    Image[] images = new Image[3];
    this.bankMenu = new Menu(images, 4, 4, 3, 1);
    state = 18;
  }

  private void closeBankMenu()
  {
    this.bankMenuBg = null;
    this.bankMenu = null;
    nextTurn();
    state = 9;
  }

  /**
   * The digit cursor starts on the last digit, the ones place.
   */
  private void showBankDialog(int mode)
  {
    this.bankMenuBg = null;
    this.bankMenu = null;
    this.bankBg = loadImage("/Image/bankBg.png");
    this.bankPoint = loadImage("/Image/bankPoint.png");
    this.bankDigits = new int[7];
    this.bankDigitCursor = (this.bankDigits.length - 1);
    if (mode == 0)
    {
      this.bankBalance = this.players[this.currentPlayer].cash;
      this.bankDeposit = true;
    }
    else
    {
      this.bankBalance = this.players[this.currentPlayer].savings;
      this.bankDeposit = false;
    }
    state = 19;
  }

  private void closeBankDialog()
  {
    this.bankBg = null;
    this.bankPoint = null;
    this.bankDigits = null;
    this.bankDigitCursor = 0;
    nextTurn();
    state = 9;
  }

  /**
   * Reads seven digits as a decimal number, index 0 worth 1,000,000 and index 6 worth 1. Example:
   * {0,0,1,2,5,0,0} gives 10000 + 2000 + 500 = 12500.
   */
  private int sumBankDigits(int[] digits)
  {
    int total = 0;
    for (int j = 0; j < digits.length; j++)
      if (j != 0) {
        total += digits[j] * (1000000 / pow10(j));
      }
      else
        total += digits[j] * 1000000;
    return total;
  }

  private static int pow10(int exponent) {
    int result = 1;
    for (int j = 0; j < exponent; j++) {
      result *= 10;
    }
    return result;
  }

  /**
   * Left-pads with zeros to seven characters for values under 1,000,000, matching the seven digit
   * positions; 42 becomes 0000042.
   */
  private static String padNumber(int value) {
    String str = String.valueOf(value);
    if (value < 10) str = "000000" + str;
    else if (value < 100) str = "00000" + str;
    else if (value < 1000) str = "0000" + str;
    else if (value < 10000) str = "000" + str;
    else if (value < 100000) str = "00" + str;
    else if (value < 1000000) str = "0" + str;
    return str;
  }

  private void showShop()
  {
    this.shopBg = loadImage("/Image/shopBg.png");
    this.goodsCounts = new int[this.goodsImages.length];
    this.goodsMenu = new Menu(this.goodsImages, 4, 4, 3, 1);
    state = 20;
  }

  private void closeShop()
  {
    this.shopBg = null;
    this.goodsMenu = null;
    nextTurn();
    state = 9;
  }

  /**
   * The card menu lists held cards in list order, so a menu index is the card list index used by
   * onMenuAction and useCard.
   */
  private void showCardMenu()
  {
    int size = this.players[this.currentPlayer].cards.size();
    if (size > 0)
    {
      this.cardMenuBg = loadImage("/Image/cardMenuBg.png");
      Image[] images = new Image[this.players[this.currentPlayer].cards.size()];
      for (int j = 0; j < images.length; j++)
      {
        OwnedItem item = (OwnedItem)this.players[this.currentPlayer].cards.elementAt(j);
        images[j] = this.goodsImages[item.cardType];
      }
      this.cardMenu = new Menu(images, 4, 4, 1, images.length);
      state = 21;
    }
    else {
      this.messageText = "手中没有卡片！";
      showMessage((byte) 9);
    }
  }

  private void closeCardMenu()
  {
    this.cardMenuBg = null;
    this.cardMenu = null;
    state = 9;
  }

  /**
   * Two-choice menu; cellType minus 5 names the street, and the timer of 10 delays a computer
   * player's answer.
   */
  private void showBuyConfirm(int cellType)
  {
    Image[] images = new Image[2];
    this.buyConfirmMenu = new Menu(images, 4, 4, 1, 2);
    this.promptText = ("是否购买" + this.streetNames[(cellType - 5)] + "?");
    this.buyDialogTimer = 10;
    state = 15;
  }

  /**
   * Also serves as the plain end-of-turn path for cells that need no dialog.
   */
  private void closeBuyConfirm()
  {
    this.players[this.currentPlayer].turnDone = true;
    this.buyConfirmMenu = null;
    nextTurn();
    state = 9;
  }

  /**
   * The box closes after about 22 painted frames (roughly 1.6 s at 75 ms) or on a confirm key,
   * then returns to returnTo.
   */
  private void showMessage(byte returnTo)
  {
    this.messageTimer = 20;
    pendingState = returnTo;
    state = 17;
  }

  private void hideMessage() {
    this.upgradeConfirmMenu = null;
    this.buyConfirmMenu = null;
    this.messageTimer = 0;
    state = pendingState;
    pendingState = -1;
  }

  /**
   * Unlike the buy prompt, this does not reset buyDialogTimer.
   */
  private void showUpgradeConfirm(int cellType)
  {
    Image[] images = new Image[2];
    this.upgradeConfirmMenu = new Menu(images, 4, 4, 1, 2);
    this.promptText = ("是否升级" + this.streetNames[(cellType - 5)] + "?");
    state = 16;
  }

  /**
   * Ends the turn; houseLevel above 3 means the last upgrade hit the cap, so a top-level notice
   * follows.
   */
  private void closeUpgradeConfirm()
  {
    this.upgradeConfirmMenu = null;
    nextTurn();
    state = 9;
    if (this.houseLevel > 3)
    {
      this.messageText = "房屋己升至顶级";
      showMessage((byte) 9);
    }
  }

  /**
   * Owner id of the first house on the lot, or -1.
   */
  private int houseOwnerAt(int lotId)
  {
    for (int i = 0; i < this.houses.size(); i++)
    {
      House house = (House)this.houses.elementAt(i);
      if (house.lotId == lotId)
        return house.owner;
    }
    return -1;
  }

  private int houseIndexAt(int lotId)
  {
    for (int i = 0; i < this.houses.size(); i++)
    {
      House house = (House)this.houses.elementAt(i);
      if (house.lotId == lotId) {
        return i;
      }
    }
    return -1;
  }

  private int playerIndexOf(int id)
  {
    for (int i = 0; i < this.players.length; i++)
      if (this.players[i].playerId == id)
        return i;
    return -1;
  }

  /**
   * Creates a level-0 house for the player one tile off the road on the side getHouseSide names (0
   * above, 1 below, 2 left, 3 right), charges the lot price, ends the turn and shows a purchase
   * message.
   */
  private void buyLand(Player player)
  {
    House house = new House();
    house.type = this.map.getCellType(player.posX, player.posY);
    house.lotId = this.map.getLotId(player.posX, player.posY);
    house.level = 0;
    house.owner = player.playerId;
    switch (this.map.getHouseSide(player.posX, player.posY))
    {
    case 0:
      house.x = player.posX;
      house.y = (player.posY - this.map.tileHeight);
      break;
    case 1:
      house.x = player.posX;
      house.y = (player.posY + this.map.tileHeight);
      break;
    case 2:
      house.x = (player.posX - this.map.tileWidth);
      house.y = player.posY;
      break;
    case 3:
      house.x = (player.posX + this.map.tileWidth);
      house.y = player.posY;
    }

    // Fixed drawing offset of 16, 32 pixels on top of the map position; drawHouse later subtracts
    // only the camera.
    house.x += 16;
    house.y += 32;
    house.sprite = this.houseSprite;
    house.sprite.visible = true;
    // Animation index owner * 4 + level selects the house picture; level starts at 0.
    setPlayerState(house.sprite, house.owner * 4);
    addMoney(player, -this.rentPrices[(house.type - 5)]);
    this.houses.addElement(house);
    player.turnDone = true;
    this.messageText = (this.playerNames[player.playerId] + "购买土地");
    this.buyConfirmMenu = null;
    showMessage((byte) 9);
  }

  /**
   * Changes the level of the house on the lot at (x, y) by delta, clamped to 0..3, keeping the
   * unclamped level in houseLevel. The lot price is charged only when a player is given and the
   * level did not pass 3; card effects pass null and pay nothing. With no house on the lot,
   * elementAt(-1) throws and the catch leaves everything unchanged.
   */
  private void upgradeHouse(Player player, int x, int y, int delta)
  {
    try {
      House house = (House)this.houses.elementAt(houseIndexAt(this.map.getLotId(x, y)));
      house.level += delta;
      this.houseLevel = house.level;
      if (house.level > 3)
      {
        house.level = 3;
      }
      else if (house.level < 0)
      {
        house.level = 0;
      }

      if ((this.houseLevel > 3) || (player == null)) {
        return;
      }
      addMoney(player, -this.rentPrices[(house.type - 5)]);
    }
    catch (Exception e) {
    }
  }

  /**
   * Adds and clamps cash: below 0 becomes 0, above 1,000,000 becomes 999,999, keeping it within
   * the digit display.
   */
  private static void addMoney(Player player, int amount) {
    player.cash += amount;

    if (player.cash < 0)
    {
      player.cash = 0;
    }
    else if (player.cash > 1000000)
    {
      player.cash = 999999;
    }
  }

  /**
   * Same clamping as addMoney, applied to savings.
   */
  private static void addSavings(Player player, int amount) {
    player.savings += amount;

    if (player.savings < 0)
    {
      player.savings = 0;
    }
    else if (player.savings > 1000000)
    {
      player.savings = 999999;
    }
  }

  /**
   * Nothing is paid to a bankrupt owner. Otherwise cash pays first, savings cover the rest, and a
   * payer who cannot cover it pays everything left, which is all the owner receives. Example: toll
   * 900, cash 500, savings 1000 leaves cash 0, savings 600, and the owner gains 900.
   */
  private void payToll(Player payer, Player owner, int toll) {
    if (owner.bankrupt)
    {
      state = 9;
      return;
    }

    if (payer.cash >= toll)
    {
      addMoney(payer, -toll);
    }
    else {
      int rest;
      if (payer.savings + payer.cash >= toll)
      {
        // With no cash, savings pay the whole toll.
        if (payer.cash <= 0)
        {
          addSavings(payer, -toll);
        }
        else
        {
          rest = toll - payer.cash;
          addMoney(payer, -payer.cash);
          addSavings(payer, -rest);
        }
      }
      else
      {
        // The toll shrinks to what the payer holds before it is credited.
        toll = payer.cash + payer.savings;
        addMoney(payer, -payer.cash);
        addSavings(payer, -payer.savings);
      }
    }
    addMoney(owner, toll);
    this.messageText = ("支付过路费" + toll);
    showMessage((byte) 9);
  }

  /**
   * The toll is the base price times (level + 1), multiplied by how many houses of the same street
   * type the same owner holds. Example: base 300 at level 2 gives 900; owning two of that type
   * makes 1800.
   */
  private int houseRentCost(House house)
  {
    int rent;
    if (house.level == 4)
    {
      rent = this.rentPrices[(house.type - 5)] + this.rentPrices[(house.type - 5)] * (house.level - 1);
    }
    else
    {
      rent = this.rentPrices[(house.type - 5)] + this.rentPrices[(house.type - 5)] * house.level;
    }

    int count = 0;
    for (int k = 0; k < this.houses.size(); k++)
    {
      House other = (House)this.houses.elementAt(k);
      if (other.type == house.type)
        if (other.owner == house.owner)
          count++;
    }
    return count * rent;
  }

  /**
   * Saves the current state as returnState; closeSystemMenu itself always returns to state 9.
   */
  private void showSystemMenu()
  {
    this.systemMenuBg = loadImage("/Image/systemMenuBg.png");
    this.systemPoint = loadImage("/Image/systemPoint.png");
    Image[] images = new Image[4];
    this.systemMenu = new Menu(images, 4, 4, 4, 1);
    returnState = state;
    state = 6;
  }

  private void closeSystemMenu()
  {
    this.systemMenuBg = null;
    this.systemPoint = null;
    this.systemMenu = null;
    System.gc();
    state = 9;
  }

  /**
   * pauseState lets hidePause resume whatever was running.
   */
  private void showPause()
  {
    this.pauseImage = loadImage("/Image/pause.png");
    pauseState = state;
    state = 7;
  }

  private void hidePause() {
    this.pauseImage = null;
    state = pauseState;
    pauseState = -1;
  }

  /**
   * Called by the platform when the canvas leaves the screen; pauses unless already paused.
   */
  public final void hideNotify() {
    if (state != 7)
      showPause();
  }

  /**
   * Receives a chosen index and dispatches by which menu it came from; playComputerTurn also calls
   * it directly to roll the dice.
   */
  public final void onMenuAction(Object menu, int index)
  {
    if (menu == this.mainMenu)
      switch (index)
      {
      case 0:
        loadSelectPlayer();
        break;
      case 2:
      case 1:
        // Wraps the text to screen width minus 35 pixels; more than six lines makes the dialog
        // scroll.
        String[] lines = wrapText(this.infoTexts[index - 1], screenWidth - 35, font);
        this.dialogMenu = new Menu(lines, 5, 5, 6, 1, screenWidth);
        this.dialogMenu.active = false;
        this.dialogMenu.textColor = 16777215;
        if (lines.length > 6) this.dialogMenu.scrollable = true;
        returnState = state;
        state = 5;

        break;
      case 3:
        state = 8;
      }
    else if (menu == this.systemMenu)
      switch (index)
      {
      case 0:
        closeSystemMenu();
        break;
      case 1:
        String[] helpLines = wrapText(this.infoTexts[index - 1], screenWidth - 35, font);
        this.dialogMenu = new Menu(helpLines, 5, 5, 6, 1, screenWidth);
        this.dialogMenu.active = false;
        this.dialogMenu.textColor = 16777215;
        if (helpLines.length > 6) this.dialogMenu.scrollable = true;
        returnState = state;
        state = 5;

        break;
      case 2:
        loadMainMenu();
        break;
      case 3:
        state = 30;
     }
    else if (menu == this.actionMenu)
      switch (index)
      {
      case 0:
        // Rolls only while the dice is idle, the player is standing and no steps remain; clearing
        // the selection and disabling the menu blocks a second roll, and showing the cursor starts
        // the dice sequence in run.
        if ((this.cursor.getState() != 0) || (this.players[this.currentPlayer].getState() > 3) || (this.players[this.currentPlayer].steps != 0)) break;
        this.actionMenu.selected = -1;
        this.actionMenu.active = false;
        this.cursor.visible = true;

        break;
      case 1:
        showCardMenu();
        break;
      case 2:
        showSystemMenu();
      }
    else if (menu == this.buyConfirmMenu)
      switch (index)
      {
      case 0:
        // Buying needs cash strictly above the price.
        if (this.players[this.currentPlayer].cash > this.rentPrices[(this.map.getCellType(this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY) - 5)])
        {
          buyLand(this.players[this.currentPlayer]);
        }
        else
        {
          // The turn ends before the shortage message is shown; the message then returns to the
          // board.
          closeBuyConfirm(); this.messageText = "现金不足";
          showMessage((byte) 9);
        }
        break;
      case 1:
        closeBuyConfirm();
    }
    else if (menu == this.upgradeConfirmMenu)
      switch (index)
      {
      case 0:
        if (this.players[this.currentPlayer].cash > this.rentPrices[(this.map.getCellType(this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY) - 5)])
        {
          upgradeHouse(this.players[this.currentPlayer], this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY, 1);
          closeUpgradeConfirm();
        }
        else
        {
          closeUpgradeConfirm(); this.messageText = "现金不足";
          showMessage((byte) 9);
        }
        break;
      case 1:
        closeUpgradeConfirm();
    }
    else if (menu == this.selectMenu)
    {
      // The menu row is used as the player id.
      this.userPlayerId = index;
      loadPlay();
    }
    else if (menu == this.bankMenu)
      switch (index)
      {
      case 0:
      case 1:
        showBankDialog(index);
        break;
      case 2:
        closeBankMenu();
    }
    else if (menu == this.cardMenu)
    {
      // Land, demolish and build cards act at once; turtle and turn cards open a pick list of all
      // three players, the tax card one of players 1 and 2 only.
      OwnedItem item = (OwnedItem)this.players[this.currentPlayer].cards.elementAt(index);
      switch (item.cardType)
      {
      case 0:
        useCard(this.players[this.currentPlayer], index);
        break;
      case 2:
      case 3:
        useCard(this.players[this.currentPlayer], index);
        break;
      case 1:
        showPickMenu(3, index);
        break;
      case 4:
        showPickMenu(2, index);
        break;
      case 5:
        showPickMenu(3, index);
      }
    }
    else if (menu == this.playerPickMenu) {
      // Rows map to players[index] for the full list and players[index + 1] for the two-row list,
      // matching the rows paint draws.
      if (this.pickCount == 3)
      {
        useCard(this.players[index], this.pickCardIndex);
        closePickMenu();
      }
      else if (this.pickCount == 2)
      {
        useCard(this.players[(index + 1)], this.pickCardIndex);
        closePickMenu();
      }
    }
  }

  /**
   * Applies the current player's card at cardIndex to target and consumes it only when it takes
   * effect; every outcome shows a message.
   */
  private void useCard(Player target, int cardIndex)
  {
    OwnedItem item = (OwnedItem)this.players[this.currentPlayer].cards.elementAt(cardIndex);
    int owner;
    switch (item.cardType)
    {
    case 0:
      // Needs a house on the target's lot that the target does not own; ownership then moves to
      // target.
      if (((owner = houseOwnerAt(this.map.getLotId(target.posX, target.posY))) == -1) || (owner == target.playerId))
      {
        this.messageText = "无法使用卡片";
        // A failed human attempt returns to the card menu (21); a computer's returns to the board.
        if (this.players[this.currentPlayer].playerId == this.userPlayerId)
          showMessage((byte) 21);
        else {
          showMessage((byte) 9);
        }
        break;
      }

      ((House)this.houses.elementAt(houseIndexAt(this.map.getLotId(target.posX, target.posY)))).owner = target.playerId;
      this.messageText = (this.playerNames[this.players[this.currentPlayer].playerId] + "使用了抢地卡");
      showMessage((byte) 9);
      removeGoods(this.players[this.currentPlayer], item.cardType);
      break;
    case 1:
      // Four single-step turns and the turtle animation set (animBase 8).
      target.turtleTurns = 4;
      target.animBase = 8;
      setPlayerState(target, target.direction + 0);
      this.messageText = ("对" + this.playerNames[target.playerId] + "使用了乌龟卡");
      showMessage((byte) 9);
      removeGoods(this.players[this.currentPlayer], item.cardType);
      break;
    case 2:
      if (houseOwnerAt(this.map.getLotId(this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY)) == -1)
      {
        this.messageText = "无法使用卡片";
        if (target.playerId == this.userPlayerId)
          showMessage((byte) 21);
        else {
          showMessage((byte) 9);
        }
        break;
      }

      // Demolishing charges nothing (null player); houseLevel below 0 means the house was already
      // at level 0, so the card is kept.
      upgradeHouse(null, this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY, -1);
      if (this.houseLevel < 0)
      {
        this.messageText = "初级无法使用";
        showMessage((byte) 9);
      }
      else
      {
        this.messageText = (this.playerNames[this.players[this.currentPlayer].playerId] + "使用了拆房卡");
        showMessage((byte) 9);
        removeGoods(this.players[this.currentPlayer], item.cardType);
      }
      break;
    case 3:
      if (houseOwnerAt(this.map.getLotId(this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY)) == -1)
      {
        this.messageText = "无法使用卡片";
        if (target.playerId == this.userPlayerId)
          showMessage((byte) 21);
        else {
          showMessage((byte) 9);
        }
        break;
      }

      // Building charges nothing; houseLevel above 3 means the house was already at the top, so
      // the card is kept.
      upgradeHouse(null, this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY, 1);
      if (this.houseLevel > 3)
      {
        this.messageText = "顶级无法使用此卡";
        showMessage((byte) 9);
      }
      else
      {
        this.messageText = (this.playerNames[this.players[this.currentPlayer].playerId] + "使用了建房卡");
        showMessage((byte) 9);
        removeGoods(this.players[this.currentPlayer], item.cardType);
      }
      break;
    case 4:
      // Takes a tenth of the target's cash, rounding down: 15000 gives 1500.
      int tax = target.cash / 10;
      addMoney(this.players[this.currentPlayer], tax);
      addMoney(target, -tax);
      this.messageText = ("用查税卡获得" + tax);
      showMessage((byte) 9);
      removeGoods(this.players[this.currentPlayer], item.cardType);
      break;
    case 5:
      reverseDirection(target);
      this.messageText = ("对" + this.playerNames[target.playerId] + "使用转向卡");
      showMessage((byte) 9);
      removeGoods(this.players[this.currentPlayer], item.cardType);
    }
  }

  /**
   * Picks one of five events and an amount from 100 to 900 in steps of 100; three events add it to
   * cash, two subtract it with cash floored at 0. Ends the turn.
   */
  private void luckyEvent() { int event = Math.abs(this.random.nextInt() % 5);
    int amount = (Math.abs(this.random.nextInt() % 9) + 1) * 100;
    this.players[this.currentPlayer].turnDone = true;
    switch (event)
    {
    case 0:
      this.messageText = ("彩票中奖" + amount);
      addMoney(this.players[this.currentPlayer], amount);
      showMessage((byte) 9);
      break;
    case 1:
      this.messageText = ("遇小偷损失" + amount);
      addMoney(this.players[this.currentPlayer], -amount);
      showMessage((byte) 9);
      break;
    case 2:
      this.messageText = ("不明遗产获得" + amount);
      addMoney(this.players[this.currentPlayer], amount);
      showMessage((byte) 9);
      break;
    case 3:
      this.messageText = ("捡到" + amount);
      addMoney(this.players[this.currentPlayer], amount);
      showMessage((byte) 9);
      break;
    case 4:
      this.messageText = ("遇强盗损失" + amount);
      addMoney(this.players[this.currentPlayer], -amount);
      showMessage((byte) 9);
    }
  }

  /**
   * Gives one card of a random type at no cost through addGoods, which applies the 9 limit; ends
   * the turn.
   */
  private void buyRandomCard()
  {
    int cardType = Math.abs(this.random.nextInt() % this.cardNames.length);
    addGoods(this.players[this.currentPlayer], cardType, 1);
    this.messageText = ("获得" + this.cardNames[cardType]);
    this.players[this.currentPlayer].turnDone = true;
    showMessage((byte) 9);
  }

  /**
   * The pick menu has one row per listed player; the card index waits in pickCardIndex until a row
   * is chosen.
   */
  private void showPickMenu(int count, int cardIndex)
  {
    Image[] images = new Image[count];
    this.playerPickMenu = new Menu(images, 4, 4, images.length, 1);
    this.pickCardIndex = cardIndex;
    this.pickCount = count;
    state = 22;
  }

  /**
   * -1 marks no pick pending.
   */
  private void closePickMenu() {
    this.playerPickMenu = null;
    this.pickCardIndex = -1;
    this.pickCount = -1;
  }

  /**
   * Builds a player for a character id: sprite resources, starting cards, 15000 cash and 30000
   * savings, spawn position in pixels and standing pose. Ids 1 and 2 get one extra turtle or build
   * card before the common set of one of each type, so they start with two of that card.
   */
  private Player createPlayer(int id)
  {
    Player player = new Player();
    player.playerId = id;
    switch (id)
    {
    case 0:
      player.resources = new int[] { 0, 1 };
      break;
    case 1:
      player.resources = new int[] { 2, 3 };
      addGoods(player, 1, 1);
      break;
    case 2:
      player.resources = new int[] { 4, 5 };
      addGoods(player, 3, 1);
    }

    addGoods(player, 0, 1);
    addGoods(player, 1, 1);
    addGoods(player, 3, 1);
    addGoods(player, 4, 1);
    addGoods(player, 5, 1);
    addGoods(player, 2, 1);

    // Loads images and frame data into the shared cache before setPlayerState reads the frame
    // data.
    loadResources(player.resources);
    player.cash = 15000;
    player.savings = 30000;
    player.posX = (this.map.tileWidth * this.spawnPositions[this.mapIndex][id][0]);
    player.posY = (this.map.tileHeight * this.spawnPositions[this.mapIndex][id][1]);
    player.direction = this.startDirections[this.mapIndex][id];
    setPlayerState(player, player.direction + 0);
    player.speed = 4;
    return player;
  }

  /**
   * Frees the previous screen's assets, builds the new screen's assets and state, and finally sets
   * loaded so run can switch to it. Only states 4, 9 and 12 build anything.
   */
  public final void enterState(int newState) { releaseScreenImages();
    switch (newState)
    {
    case 4:
    {
      this.mainBg = loadImage("/Image/mainBg.png");
      this.pressKeyImage = loadImage("/Image/pressKey.png");
      this.animFrame = 0;
      this.mainMenuText = loadImage("/Image/mainMenuText.png");
      this.mainMenuFg = loadImage("/Image/mainMenuFg.png");
      Image[] images = new Image[4];
      this.mainMenu = new Menu(images, 0, 0, 4, 1);
      break;
    }
    case 9:
    {
      this.map = new GameMap(this);
      this.map.load("/Image/map.png", new StringBuffer("/Image/map").append(this.mapIndex).append(".bin").toString(), 0);
      // The user's id moves to slot 0 and currentPlayer starts at the last slot, so the nextTurn
      // call below wraps round to the human first.
      int[] order = new int[] { 0, 1, 2 };
      shuffleToFront(order, this.userPlayerId);
      this.players = new Player[3];
      for (int i = 0; i < this.players.length; i++) {
        this.players[i] = createPlayer(order[i]);
      }
      this.currentPlayer = (this.players.length - 1);

      this.uiBgUp = loadImage("/Image/UiBgUP.png");
      this.uiFgUp = loadImage("/Image/UiFgUP.png");
      this.uiPoint = loadImage("/Image/uiPoint.png");
      this.uiBgDown = loadImage("/Image/UiBgDown.png");
      this.ynImage = loadImage("/Image/yn.png");
      this.ynPoint = loadImage("/Image/ynPoint.png");
      this.moneyNumImage = loadImage("/Image/moneyNum.png");
      loadImage("/Image/m.png");
      // Dice sprite; resource indices 6 and 7 are its image and frame data.
      this.cursor = new Player(new int[] { 6, 7 });
      this.cursor.posX = (screenWidth / 2);
      this.cursor.posY = (screenHeight / 2);

      loadResources(this.cursor.resources);
      this.cursor.visible = false;
      this.houseSprite = new Player(new int[] { 8, 9 });
      loadResources(this.houseSprite.resources);
      this.goodsImages = new Image[6];
      for (int i = 0; i < this.goodsImages.length; i++) {
        this.goodsImages[i] = loadImage(new StringBuffer("/Image/goods").append(i).append(".png").toString());
      }
      Image[] images = new Image[3];
      this.actionMenu = new Menu(images, 4, 4, 1, 3);
      nextTurn();
      break;
    }
    case 12:
    {
      this.selectBg = loadImage("/Image/selectBg.png");
      this.selectPlayerBg = loadImage("/Image/selectPlayerBg.png");
      this.selectPoint = loadImage("/Image/uiPoint.png");
      this.animFrame = 0;
      Image[] images = new Image[3];
      this.selectMenu = new Menu(images, 4, 4, 3, 1);
    }
    }

    loaded = true; }

  /**
   * Fills the cache for every index listed.
   */
  private static void loadResources(int[] indices)
  {
    for (int i = 0; i < indices.length; i++)
      loadResource(indices[i]);
  }

  private static void clearResourceCache()
  {
    for (int i = 0; i < resourceCache.length; i++)
      resourceCache[i] = null;
  }

  /**
   * Loads on first use according to the file suffix; later calls return the cached object. A name
   * ending in neither suffix stays null.
   */
  private static Object loadResource(int index)
  {
    if (resourceCache[index] == null)
    {
      String name = resourceNames[index];
      if (name.endsWith("png"))
        resourceCache[index] = loadImage(new StringBuffer("/Image/").append(name).toString());
      else if (name.endsWith("bin"))
        resourceCache[index] = loadSpriteData(new StringBuffer("/Image/").append(name).toString());
    }
    return resourceCache[index];
  }

  /**
   * The last index is the frame data; it must already be in the cache.
   */
  private static Sprite getSpriteData(int[] indices)
  {
    return (Sprite)resourceCache[indices[(indices.length - 1)]];
  }

  /**
   * A missing image yields null after logging; paint's catch absorbs drawing errors that follow.
   */
  public static Image loadImage(String path)
  {
    Image image = null;
    try
    {
      image = Image.createImage(path);
    } catch (Exception e) {
      System.out.println(path + " Not Add!");
    }
    return image;
  }

  /**
   * Layout: nine header values (image count, module size code, module count, rect size code, frame
   * count, offset size code, frame index size code, animation count, animation rect size code);
   * image names as UTF strings; five values per module; per frame a flag byte, optional collision
   * and attack rects, a part count and four values per part; per animation a step count, then
   * frame index and duration per step, and an optional rectangle.
   */
  private static Sprite loadSpriteData(String path)
  {
    Sprite sprite = null;
    try
    {
      sprite = new Sprite();
      DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      int imageCount = readValue(stream, 0, true);

      int moduleSize = readValue(stream, 0, true);
      int moduleCount = readValue(stream, 1, true);
      int rectSize = readValue(stream, 0, true);
      int frameCount = readValue(stream, 1, true);
      int offsetSize = readValue(stream, 0, true);
      int frameIndexSize = readValue(stream, 0, true);
      int animCount = readValue(stream, 1, true);
      int animRectSize = readValue(stream, 0, true);

      sprite.imageNames = new String[imageCount];
      for (int i = 0; i < imageCount; i++) {
        sprite.imageNames[i] = stream.readUTF();
      }
      sprite.modules = new short[moduleCount * 5];
      for (int i = 0; i < moduleCount * 5; i++)
      {
        sprite.modules[i] = (short)readValue(stream, moduleSize, true);
      }
      sprite.frames = new short[frameCount][];
      sprite.collisionRects = new short[frameCount][];
      sprite.attackRects = new short[frameCount][];
      for (int i = 0; i < frameCount; i++)
      {
        int flags = readValue(stream, 0, false);
        sprite.collisionRects[i] = new short[4];
        sprite.attackRects[i] = new short[4];
        // The high nibble of the flag byte marks a collision rect, the low nibble an attack rect.
        if ((flags >> 4 & 0xFF) > 0)
          for (int j = 0; j < 4; j++)
            sprite.collisionRects[i][j] = (short)readValue(stream, rectSize, false);
        if ((flags & 0xF) > 0) {
          for (int j = 0; j < 4; j++) {
            sprite.attackRects[i][j] = (short)readValue(stream, rectSize, false);
          }
        }
        int partCount = readValue(stream, 1, true);
        sprite.frames[i] = new short[partCount * 4];
        for (int j = 0; j < partCount * 4; j++) {
          // The first of each part's four values is its flag byte, read unsigned; the other three
          // use the offset size code.
          if (j % 4 == 0)
            sprite.frames[i][j] = (short)readValue(stream, 0, true);
          else
            sprite.frames[i][j] = (short)readValue(stream, offsetSize, false);
        }
      }
      sprite.animations = new short[animCount][];
      sprite.animLengths = new byte[animCount];
      sprite.animRects = new byte[animCount * 4];
      for (int i = 0; i < animCount; i++)
      {
        int length = readValue(stream, 1, false);
        sprite.animLengths[i] = (byte)length;
        sprite.animations[i] = new short[length * 2];
        for (int j = 0; j < length; j++) {
          sprite.animations[i][(j * 2)] = (short)readValue(stream, frameIndexSize, false);

          sprite.animations[i][(j * 2 + 1)] = (short)readValue(stream, 0, false);
        }

        // A non-zero byte means four rectangle values follow.
        if (readValue(stream, 0, false) != 0)
          for (int j = 0; j < 4; j++)
            sprite.animRects[(i * 4 + j)] = (byte)readValue(stream, animRectSize, false);
      }
      stream.close();
      System.gc();
    } catch (Exception e) {
      System.out.println("IOException " + path); }
    return sprite;
  }

  /**
   * Size code 0 reads one byte, 1 two bytes, anything else four bytes; unsigned affects only the
   * one- and two-byte forms.
   */
  private static int readValue(DataInputStream stream, int size, boolean unsigned)
    throws IOException
  {
    if (size == 0) {
      if (unsigned)
        return stream.readUnsignedByte();
      return stream.readByte();
    }
    if (size == 1) {
      if (unsigned)
        return stream.readUnsignedShort();
      return stream.readShort();
    }
    return stream.readInt();
  }

  /**
   * Drops references to every screen's images, menus, map, houses, players and cached sprites,
   * then asks for collection; selectImage and loadingImage are kept.
   */
  private void releaseScreenImages()
  {
    this.map = null;
    this.logoImages = null;
    this.mainBg = null;
    this.mainMenuText = null;
    this.mainMenuFg = null;
    this.pressKeyImage = null;
    this.selectPlayerBg = null;
    this.selectBg = null;
    this.selectPoint = null;
    this.gameWinImage = null;
    this.gameOverImage = null;
    this.uiBgUp = null;
    this.uiFgUp = null;
    this.uiPoint = null;
    this.uiBgDown = null;
    this.ynImage = null;
    this.ynPoint = null;
    this.bankMenuBg = null;
    this.bankBg = null;
    this.moneyNumImage = null;
    this.bankPoint = null;
    this.shopBg = null;
    this.goodsImages = null;
    this.cardMenuBg = null;
    this.houses.removeAllElements();
    this.players = null;
    this.mainMenu = null;
    this.selectMenu = null;
    clearResourceCache();
    System.gc();
  }

  /**
   * Clears to black, refreshes the static DirectGraphics wrapper drawSprite uses, then draws by
   * state. Any exception while drawing is swallowed and the frame stops at that point.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    directGraphics = DirectUtils.getDirectGraphics(graphics);
    try
    {
      switch (state)
      {
      case 1:
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Logo images are null once releaseScreenImages has run.
        if (this.logoImages == null) return;
        if (this.logoFrame < 3) {
          graphics.drawImage(this.logoImages[this.logoFrame], (screenWidth - this.logoImages[this.logoFrame].getWidth()) / 2, (screenHeight - this.logoImages[this.logoFrame].getHeight()) / 2, 20);
        }
        break;
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.loadingImage, 10, screenHeight - 60, 20);

        break;
      case 4:
      case 11:
        graphics.drawImage(this.mainBg, 0, 0, 20);
        // Counted per paint; the prompt shows on 7 of every 10 frames.
        this.animFrame += 1;
        if ((state == 4) && (this.animFrame % 10 > 2))
          graphics.drawImage(this.pressKeyImage, (screenWidth - this.pressKeyImage.getWidth()) / 2, screenHeight - this.pressKeyImage.getHeight() - 20, 20);

        if (state == 11)
        {
          graphics.drawImage(this.mainMenuFg, (screenWidth - this.mainMenuFg.getWidth()) / 2, 90, 20);

          // The menu text image is a strip of 13-pixel rows; previous, selected and next items are
          // drawn stacked, wrapping at both ends.
          int x = (screenWidth - this.mainMenuText.getWidth()) / 2;
          int selected = this.mainMenu.getSelected();
          int prev = selected - 1;
          int next = selected + 1;
          if (prev < 0) prev = this.mainMenu.rows - 1;
          if (next > this.mainMenu.rows - 1) next = 0;
          drawImageRegion(graphics, this.mainMenuText, x, 98, 0, prev * 13, 49, 13);

          drawImageRegion(graphics, this.mainMenuText, x, 115, 0, selected * 13, 49, 13);

          drawImageRegion(graphics, this.mainMenuText, x, 133, 0, next * 13, 49, 13);
        }
        break;
      case 5:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.dialogMenu.draw(graphics);
        // Cuts the 23x22 cell at x 46 of select.png into the bottom-right corner.
        drawImageRegion(graphics, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 46, 0, 23, 22);

        break;
      case 6:
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int x = (screenWidth - this.systemMenuBg.getWidth()) / 2;
        int y = (screenHeight - this.systemMenuBg.getHeight()) / 2;
        graphics.drawImage(this.systemMenuBg, x, y, 20);
        // The marker moves 30 pixels per menu row.
        graphics.drawImage(this.systemPoint, x + 8, y + 20 + this.systemMenu.getSelected() * 30, 20);

        drawImageRegion(graphics, this.selectImage, 0, screenHeight - this.selectImage.getHeight(), 0, 0, 23, 22);

        drawImageRegion(graphics, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 46, 0, 23, 22);

        break;
      }
      case 7:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.pauseImage, (screenWidth - this.pauseImage.getWidth()) / 2, (screenHeight - this.pauseImage.getHeight()) / 2, 20);

        drawImageRegion(graphics, this.selectImage, screenWidth - 23, screenHeight - this.selectImage.getHeight(), 46, 0, 23, 22);

        break;
      case 8:
      case 30:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("是否确认退出？", (screenWidth - graphics.getFont().stringWidth("是否确认退出？")) / 2, screenHeight / 2, 20);

        graphics.drawString("是", 0, screenHeight - font.getHeight(), 0);
        graphics.drawString("否", screenWidth - font.stringWidth("否"), screenHeight - font.getHeight(), 0);

        break;
      case 12:
      {
        graphics.drawImage(this.selectBg, 0, 0, 20);
        graphics.drawImage(this.selectPlayerBg, (screenWidth - this.selectPlayerBg.getWidth()) / 2, 20, 20);

        graphics.setColor(0);
        for (int i = 0; i < this.playerNames.length; i++) {
          graphics.drawString(this.playerNames[i], (screenWidth - graphics.getFont().stringWidth(this.playerNames[i])) / 2, 50 + i * 30, 20);
        }

        int selected = this.selectMenu.getSelected();
        graphics.drawImage(this.selectPoint, screenWidth / 2 + 10, 55 + selected * 30, 20);
        break;
      }
      case 9:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      {
        this.map.draw(graphics);

        // Draw houses and players ordered by their y position
        int[] houseY = new int[this.houses.size()];
        int[] houseOrder = new int[this.houses.size()];
        for (int i = 0; i < houseY.length; i++)
        {
          houseY[i] = ((House)this.houses.elementAt(i)).y;
          houseOrder[i] = i;
        }
        // Selection sort by ascending y, so houses lower on screen are drawn later and overlap
        // those above.
        for (int i = 0; i < houseY.length - 1; i++) {
          int minY = houseY[i];
          int minIndex = houseOrder[i];
          int minPos = i;
          for (int j = i + 1; j < houseY.length; j++)
          {
            if (houseY[j] < minY)
            {
              minY = houseY[j];
              minIndex = houseOrder[j];
              minPos = j;
            }
          }
          houseY[minPos] = houseY[i];
          houseY[i] = minY;
          houseOrder[minPos] = houseOrder[i];
          houseOrder[i] = minIndex;
        }
        for (int i = 0; i < houseOrder.length; i++)
        {
          drawHouse(graphics, (House)this.houses.elementAt(houseOrder[i]));
        }
        int[] playerY = new int[this.players.length];
        int[] playerOrder = new int[this.players.length];
        for (int i = 0; i < playerY.length; i++)
        {
          playerY[i] = this.players[i].posY;
          playerOrder[i] = i;
        }
        // Same ordering for players, so a lower sprite covers a higher one.
        for (int i = 0; i < playerY.length - 1; i++) {
          int minY = playerY[i];
          int minIndex = playerOrder[i];
          int minPos = i;
          for (int j = i + 1; j < playerY.length; j++)
          {
            if (playerY[j] < minY)
            {
              minY = playerY[j];
              minIndex = playerOrder[j];
              minPos = j;
            }
          }
          playerY[minPos] = playerY[i];
          playerY[i] = minY;
          playerOrder[minPos] = playerOrder[i];
          playerOrder[i] = minIndex;
        }
        for (int i = 0; i < playerOrder.length; i++)
        {
          Player player = this.players[playerOrder[i]];
          // Players are placed relative to the camera plus a fixed 16, 22 offset; the cursor below
          // uses raw screen coordinates.
          drawPlayer(graphics, player, player.posX - this.map.cameraX + 16, player.posY - this.map.cameraY + 22);
        }

        if (this.cursor.visible)
        {
          drawPlayer(graphics, this.cursor, this.cursor.posX, this.cursor.posY);
        }

        if (state == 15)
        {
          int boxX = (screenWidth - this.ynImage.getWidth()) / 2;
          int boxY = (screenHeight - this.ynImage.getHeight()) / 2;

          String price = this.rentPrices[(this.map.getCellType(this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY) - 5)] + "元";

          graphics.drawImage(this.ynImage, boxX, boxY + 2, 20);

          graphics.setColor(0);
          graphics.drawString(this.promptText, (screenWidth - graphics.getFont().stringWidth(this.promptText)) / 2, boxY + 15, 20);

          graphics.drawString(price, (screenWidth - graphics.getFont().stringWidth(price)) / 2, boxY + 40, 20);

          graphics.drawImage(this.ynPoint, boxX + 20 + this.buyConfirmMenu.getSelected() * 63, boxY + 75, 20);

          // This per-frame countdown is what releases a computer player's buy or upgrade decision.
          this.buyDialogTimer -= 1;
        }

        if (state == 16)
        {
          int boxX = (screenWidth - this.ynImage.getWidth()) / 2;
          int boxY = (screenHeight - this.ynImage.getHeight()) / 2;

          String price = this.rentPrices[(this.map.getCellType(this.players[this.currentPlayer].posX, this.players[this.currentPlayer].posY) - 5)] + "元";

          graphics.drawImage(this.ynImage, boxX, boxY + 2, 20);

          graphics.setColor(0);
          graphics.drawString(this.promptText, (screenWidth - graphics.getFont().stringWidth(this.promptText)) / 2, boxY + 15, 20);

          graphics.drawString(price, (screenWidth - graphics.getFont().stringWidth(price)) / 2, boxY + 40, 20);

          graphics.drawImage(this.ynPoint, boxX + 20 + this.upgradeConfirmMenu.getSelected() * 63, boxY + 75, 20);

          this.buyDialogTimer -= 1;
        }

        int topX = screenWidth - this.uiBgUp.getWidth();
        graphics.drawImage(this.uiBgUp, topX, 0, 20);

        for (int i = 0; i < this.actionMenu.columns; i++)
        {
          // The selected action icon is drawn 5 pixels lower, and only on the human's turn.
          if ((i == this.actionMenu.getSelected()) && (this.players[this.currentPlayer].playerId == this.userPlayerId))
            drawImageRegion(graphics, this.uiFgUp, topX + 30 + i * 30, 9, i * 22, 0, 22, 24);
          else {
            drawImageRegion(graphics, this.uiFgUp, topX + 30 + i * 30, 4, i * 22, 0, 22, 24);
          }
        }
        if ((this.actionMenu.getSelected() != -1) && (this.players[this.currentPlayer].playerId == this.userPlayerId))
        {
          graphics.drawImage(this.uiPoint, topX + 40 + this.actionMenu.getSelected() * 30, 20, 20);
        }

        int bottomY = screenHeight - this.uiBgDown.getHeight();
        graphics.drawImage(this.uiBgDown, 0, bottomY, 20);
        // Cash and savings of whoever's turn it is; addMoney and addSavings keep them
        // non-negative, so the text is digits only.
        drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.players[this.currentPlayer].cash).toString(), 54, bottomY + 5, 7, 0);

        drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.players[this.currentPlayer].savings).toString(), 54, bottomY + 21, 7, 0);

        if (state == 18)
        {
          int y = (screenHeight - this.bankMenuBg.getHeight()) / 2;
          graphics.drawImage(this.bankMenuBg, 5, y, 20);
          graphics.drawImage(this.uiPoint, 50, y + 15 + this.bankMenu.getSelected() * 18, 20);
        }

        if (state == 19)
        {
          int x = (screenWidth - this.bankBg.getWidth()) / 2;
          int y = (screenHeight - this.bankBg.getHeight()) / 2;
          graphics.drawImage(this.bankBg, x, y - 8, 20);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.bankBalance).toString(), x + 25, y + 55, 7, 1);

          // The typed amount, zero-padded to seven digits so each lines up with bankPoint, which
          // moves 8 pixels per digit (7 wide plus 1 spacing).
          drawNumber(graphics, this.moneyNumImage, padNumber(sumBankDigits(this.bankDigits)), x + 35, y + 15, 7, 1);

          graphics.drawImage(this.bankPoint, x + 36 + this.bankDigitCursor * 8, y + 9, 20);
        }

        if (state == 20)
        {
          graphics.drawImage(this.shopBg, 0, 0, 20);
          // Shows the selected card between its neighbours, wrapping round the six cards.
          int current = this.goodsMenu.getSelected();
          int prev = current - 1;
          int next = current + 1;
          if (prev < 0) prev = this.goodsImages.length - 1;
          if (next > this.goodsImages.length - 1) next = 0;

          graphics.drawImage(this.goodsImages[prev], 12, 37, 20);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.goodsPrices[prev]).toString(), 54, 50, 7, 0);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.goodsCounts[prev]).toString(), 102, 50, 7, 0);

          graphics.drawImage(this.goodsImages[current], 12, 67, 20);

          graphics.drawString(this.cardNames[current], (screenWidth - graphics.getFont().stringWidth(this.cardNames[current])) / 2, screenHeight - graphics.getFont().getHeight() - 4, 20);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.goodsPrices[current]).toString(), 54, 80, 7, 0);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.goodsCounts[current]).toString(), 102, 80, 7, 0);

          graphics.drawImage(this.goodsImages[next], 12, 97, 20);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.goodsPrices[next]).toString(), 54, 110, 7, 0);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.goodsCounts[next]).toString(), 102, 110, 7, 0);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(this.players[this.currentPlayer].cash).toString(), 72, 11, 7, 1);
        }

        if (state == 21)
        {
          int x = (screenWidth - this.cardMenuBg.getWidth()) / 2;
          int y = (screenHeight - this.cardMenuBg.getHeight()) / 2;
          graphics.drawImage(this.cardMenuBg, x, y, 20);
          // The card menu index is the card list index.
          OwnedItem item = (OwnedItem)this.players[this.currentPlayer].cards.elementAt(this.cardMenu.getSelected());

          graphics.drawImage(this.goodsImages[item.cardType], x + 28, y + 25, 20);

          drawNumber(graphics, this.moneyNumImage, new StringBuffer().append(item.count).toString(), x + 58, y + 44, 7, 0);

          graphics.setColor(0);
          graphics.drawString(this.cardNames[item.cardType], x + 20, y + 56, 20);
        }

        if (state == 22)
        {
          int height = 60;
          // The box is 20 pixels per row: 60 for three rows, 40 for two.
          if (this.pickCount == 2) height = 40;
          int x = (screenWidth - 80) / 2;
          int y = (screenHeight - height) / 2;
          graphics.setColor(1913984);
          graphics.fillRect(x - 2, y - 2, 84, height + 4);

          graphics.setColor(12315903);
          graphics.fillRect(x - 1, y - 1, 82, height + 2);

          graphics.setColor(8640246);
          graphics.fillRect(x, y, 80, height);

          graphics.setColor(16776960);
          graphics.fillRect(x, y + 20 * this.playerPickMenu.getSelected(), 80, 20);

          graphics.setColor(0);
          for (int i = 0; i < this.playerPickMenu.rows; i++)
          {
            Player player;
            if (this.pickCount == 3)
              player = this.players[i];
            else {
              player = this.players[(i + 1)];
            }
            graphics.drawString(this.playerNames[player.playerId], (screenWidth - graphics.getFont().stringWidth(this.playerNames[player.playerId])) / 2, y + 2 + i * 20, 20);
          }
        }

        if (state == 17)
        {
          // Post-decrement: the box hides once the timer was already below 0 before this frame,
          // and is still drawn this frame.
          if (this.messageTimer-- < 0)
            hideMessage();
          int y = screenHeight / 2 - 30;
          graphics.setColor(1913984);
          graphics.fillRect(0, y - 2, screenWidth, 28);
          graphics.setColor(12315903);
          graphics.fillRect(0, y - 1, screenWidth, 26);
          graphics.setColor(8640246);
          graphics.fillRect(0, y, screenWidth, 24);
          graphics.setColor(0);
          graphics.drawString(this.messageText, 5, y + 6, 20);
        }

        break;
      }
      case 13:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.gameOverImage, (screenWidth - this.gameOverImage.getWidth()) / 2, 60, 20);

        break;
      case 14:
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.gameWinImage, 0, 0, 20);

        break;
      } } catch (Exception e) {
    }
  }

  /**
   * The animation index is the logical state plus animBase, so players under the turtle effect
   * (animBase 8) use a second set; the restart is forced even when the index is unchanged.
   */
  private void setPlayerState(Player player, int newState) { setAnim(player, newState + player.animBase, true);
    player.state = newState; }

  /**
   * Draws a width x height window of image starting at srcX, srcY by clipping and shifting;
   * afterwards the clip is reset to the full screen, not to the previous clip.
   */
  private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height)
  {
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - srcX, y - srcY, 20);
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws a decimal string from a horizontal strip of digit glyphs, digit d at x = d * digitWidth;
   * each glyph is clipped to its cell and the next starts digitWidth + spacing further right. Text
   * must hold only digits 0 to 9. The previous clip is restored.
   */
  private static void drawNumber(Graphics graphics, Image image, String text, int x, int y, int digitWidth, int spacing)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    for (int i = 0; i < text.length(); i++) {
      int digit = text.charAt(i) - '0';
      int drawX = i * (digitWidth + spacing) + x;
      graphics.setClip(drawX, y, digitWidth, image.getHeight());
      graphics.drawImage(image, drawX - digit * digitWidth, y, 20);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Sums per-character widths of the given font.
   */
  public static int measureText(String text, Font textFont)
  {
    int width = 0;
    for (int j = 0; j < text.length(); j++)
    {
      width += textFont.charWidth(text.charAt(j)); }
    return width;
  }

  /**
   * Breaks text into lines no wider than maxWidth: Latin letters are gathered into words that move
   * whole to a new line when they do not fit; any other character is placed singly, starting a new
   * line once the current one reaches maxWidth; a newline flushes the line. The final line is
   * always added, even if empty.
   */
  private static String[] wrapText(String text, int maxWidth, Font textFont)
  {
    Vector lines = new Vector();
    StringBuffer source = new StringBuffer(text);
    StringBuffer word = new StringBuffer();
    StringBuffer line = new StringBuffer();
    for (int k = 0; k < source.length(); k++)
    {
      char c = source.charAt(k);
      if (((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')))
      {
        word.append(c);
      }
      else if (c == '\n')
      {
        if (word.length() != 0)
        {
          if (textFont.stringWidth(word.toString()) + textFont.stringWidth(line.toString()) > maxWidth)
          {
            lines.addElement(line.toString());
            // delete clamps its end to the length, so passing the capacity empties the buffer.
            line.delete(0, line.capacity());
            line.append(word.toString());
          }
          else
          {
            line.append(word.toString());
          }
          word.delete(0, word.capacity());
        }
        else
        {
          lines.addElement(line.toString());
          line.delete(0, line.capacity());
        }
      }
      else if (c == ' ')
        if (word.length() != 0)
        {
          // Reached on a space: a space right after a word ends the word and is not itself copied;
          // other spaces go into the line.
          if (textFont.stringWidth(word.toString()) + textFont.stringWidth(line.toString()) > maxWidth)
          {
            lines.addElement(line.toString());
            line.delete(0, line.capacity());
            line.append(word.toString());
          }
          else
          {
            line.append(word.toString());
          }
          word.delete(0, word.capacity());
        }
        else
        {
          line.append(c);
        }
      else
      {
        if (word.length() != 0) {
          if (textFont.stringWidth(word.toString()) + textFont.stringWidth(line.toString()) > maxWidth)
          {
            lines.addElement(line.toString());
            line.delete(0, line.capacity());
            line.append(word.toString());
          }
          else
          {
            line.append(word.toString());
          }
          word.delete(0, word.capacity());
        }
        else if (textFont.stringWidth(line.toString()) >= maxWidth)
        {
          lines.addElement(line.toString());
          line.delete(0, line.capacity());
        }
        line.append(c);
      }
    }
    lines.addElement(line.toString());
    line.delete(0, line.capacity());
    String[] result = new String[lines.size()];
    for (int k = 0; k < lines.size(); k++)
      result[k] = ((String)lines.elementAt(k));
    return result;
  }

  /**
   * Switches the shared house sprite to this house's picture (level + owner * 4) only when it
   * differs, which restarts that animation.
   */
  private void drawHouse(Graphics graphics, House house) {
    int animState = house.level + house.owner * 4;
    if (house.sprite.state != animState) {
      setPlayerState(house.sprite, animState);
    }
    drawPlayer(graphics, house.sprite, house.x - this.map.cameraX, house.y - this.map.cameraY);
  }

  /**
   * getResourceAsStream returns null for a missing path, and the wrapper then fails on its first
   * read.
   */
  public static DataInputStream openResourceStream(String path)
  {
    return new DataInputStream("QN".getClass().getResourceAsStream(path));
  }

  /**
   * Closes the stream and asks for collection; errors are ignored.
   */
  public static void closeStream(DataInputStream stream)
  {
    try {
      stream.close();
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the current frame, then advances animation timing once per draw, so a sprite's animation
   * runs only while it is drawn.
   */
  private void drawPlayer(Graphics graphics, Player player, int x, int y) {
    drawSprite(graphics, player.resources, x, y, player.anim[0], false, false);
    if (animateEnabled)
    {
      player.animDone = advanceAnim(player);
    }
  }

  /**
   * Draws each part of a frame. Part fields are flags, module index, x and y offset; module fields
   * are image slot, source x, y, width and height. Flag bit 0 mirrors horizontally, bit 1
   * vertically, bit 2 rotates; rotation swaps width and height and the draw corner shifts so the
   * part stays in its box. The flags pick a transform code: 0 plain, 1 vertical flip, 2 horizontal
   * flip, 3 both, 4 to 7 rotated.
   */
  private static void drawSprite(Graphics graphics, int[] resources, int x, int y, int frameIndex, boolean flipH, boolean flipV)
  {
    Sprite sprite = (Sprite)loadResource(resources[(resources.length - 1)]);
    short[] frame = sprite.frames[frameIndex];
    for (int i = 0; i < frame.length; i += 4)
    {
      int module = frame[(i + 1)] * 5;
      int flags = frame[i] & 0xFF;
      short imageIndex = sprite.modules[module];
      short srcX = sprite.modules[(module + 1)];
      short srcY = sprite.modules[(module + 2)];
      short width = sprite.modules[(module + 3)];
      short height = sprite.modules[(module + 4)];
      boolean flipX = flipH ^ (flags & 0x1) != 0;

      boolean flipY = flipV ^ (flags & 0x2) != 0;

      boolean rotate = (flags & 0x4) != 0;

      int partX = flipH ? x - frame[(i + 2)] : x + frame[(i + 2)];

      int partY = flipV ? y - frame[(i + 3)] : y + frame[(i + 3)];

      short drawnWidth = rotate ? height : width;
      short drawnHeight = rotate ? width : height;
      int drawX = partX - (flipX ^ rotate ? drawnWidth : 0);
      int drawY = partY - (flipY ? drawnHeight : 0);
      int transform;
      int rotation;
      if (rotate)
      {
        transform = (flipX ? 0 : 1) + (flipY ? 2 : 0);
        rotation = 4;
      }
      else {
        transform = flipX ? 2 : 0;
        rotation = flipY ? 1 : 0;
      }
      // The image slot indexes the resources array, and through it the cache.
      drawTransformed(directGraphics, graphics, (Image)resourceCache[resources[imageIndex]], srcX, srcY, width, height, transform + rotation, drawX, drawY, 0);
    }
  }

  /**
   * anim holds frame, animation, step and tick. A step lasts as many draws as its duration value;
   * past the last step it wraps to loopFrame (or 0 when that is -1) and returns true. Example:
   * with duration 2, the first draw sets tick 1 and returns false, the second moves to the next
   * step.
   */
  private static boolean advanceAnim(Player player)
  {
    boolean finished = false;
    Sprite sprite = getSpriteData(player.resources);
    player.anim[3] += 1;
    if (player.anim[3] < sprite.animations[player.anim[1]][((player.anim[2] << 1) + 1)]) {
      return false;
    }
    player.anim[2] += 1;
    if (player.anim[2] > sprite.animLengths[player.anim[1]] - 1)
    {
      player.anim[2] = (player.loopFrame != -1 ? player.loopFrame : 0);
      finished = true;
    }
    player.anim[0] = stepFrame(sprite, player.anim[1], player.anim[2]);
    player.anim[3] = 0;
    return finished;
  }

  /**
   * Frame indices sit in the even slots of the step array, masked to 0..255.
   */
  private static int stepFrame(Sprite sprite, int animation, int step) {
    return sprite.animations[animation][(step << 1)] & 0xFF;
  }

  /**
   * Draws the source rectangle of image at x, y with a DirectGraphics manipulation: clips to the
   * destination box (width and height swapped for codes 4 to 7), then offsets the whole image so
   * the region lands in the clip, measuring mirrored sources from the opposite edge. Restores the
   * clip at the origin with the earlier width and height.
   */
  public static void drawTransformed(DirectGraphics direct, Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor)
  {
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    int[] offset = transformOffset(anchor, width, height);

    int drawX = x + offset[0];
    int drawY = y + offset[0];
    switch (transform)
    {
    case 0:
      graphics.setClip(drawX, drawY, width, height);
      direct.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);

      break;
    case 1:
      graphics.setClip(drawX, drawY, width, height);
      // 16384 is DirectGraphics.FLIP_VERTICAL, 8192 below is FLIP_HORIZONTAL and 90, 180, 270 are
      // the rotation constants; 8462 and 8282 combine a horizontal flip with 270 and with 90.
      direct.drawImage(image, drawX - srcX, drawY - (image.getHeight() - srcY - height), 0, 16384);

      break;
    case 2:
      graphics.setClip(drawX, drawY, width, height);
      direct.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - srcY, 0, 8192);

      break;
    case 3:
      graphics.setClip(drawX, drawY, width, height);
      direct.drawImage(image, drawX - (image.getWidth() - srcX - width), drawY - (image.getHeight() - srcY - height), 0, 180);

      break;
    case 4:
      graphics.setClip(drawX, drawY, height, width);
      direct.drawImage(image, drawX - srcY, drawY - srcX, 0, 8462);

      break;
    case 5:
      graphics.setClip(drawX, drawY, height, width);
      direct.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - srcX, 0, 270);

      break;
    case 6:
      graphics.setClip(drawX, drawY, height, width);
      direct.drawImage(image, drawX - srcY, drawY - (image.getWidth() - srcX - width), 0, 90);

      break;
    case 7:
      graphics.setClip(drawX, drawY, height, width);
      direct.drawImage(image, drawX - (image.getHeight() - srcY - height), drawY - (image.getWidth() - srcX - width), 0, 8282);

      break;
    default:
      graphics.setClip(drawX, drawY, width, height);
      direct.drawImage(image, drawX - srcX, drawY - srcY, 0, 0);
    }

    graphics.setClip(0, 0, clipWidth, clipHeight);
  }

  /**
   * The anchor uses the Graphics bit constants (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32
   * BOTTOM); the result is the shift of the top-left corner. Example: anchor 40 (RIGHT|BOTTOM) on
   * a 20x10 box gives {-20, -10}. Combinations not listed, including 0 and 20, give no shift.
   */
  private static int[] transformOffset(int anchor, int width, int height)
  {
    int offsetX = 0;
    int offsetY = 0;
    switch (anchor)
    {
    case 3:
      offsetX = width >> 1;
      offsetY = height >> 1;
      break;
    case 6:
      offsetY = height >> 1;
      break;
    case 10:
      offsetX = width;
      offsetY = height >> 1;
      break;
    case 17:
      offsetX = width >> 1;
      break;
    case 24:
      offsetX = width;
      break;
    case 33:
      offsetX = width >> 1;
      offsetY = height;
      break;
    case 36:
      offsetY = height;
      break;
    case 40:
      offsetX = width;
      offsetY = height;
    }
    return new int[] { -offsetX, -offsetY };
  }

  /**
   * Restarts when the animation changes or force is true: step and tick go to 0, the frame comes
   * from the first step, and animDone is cleared.
   */
  private static void setAnim(Player player, int animation, boolean force) {
    if ((animation != player.anim[1]) || (force))
    {
      player.anim[1] = animation;
      player.anim[2] = 0;
      player.anim[3] = 0;
      player.anim[0] = (getSpriteData(player.resources).animations[player.anim[1]][(player.anim[2] << 1)] & 0xFF);
      player.animDone = false;
    }
  }
}
