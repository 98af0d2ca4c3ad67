/*
 * Runs a block-pairing puzzle game on a Nokia full-screen canvas. It covers the splash and title
 * screens, the board, a self-playing tutorial with paged help text, an options menu and a final
 * win screen. A Timer fires GameTickTask about every 30 ms: it advances tickCount, updates the
 * player and copy sprites and the Level board while no menu is open, repaints, and feeds the
 * recorded demo keys into handleAction. Real key presses reach handleAction through keyPressed,
 * which switches between move, copy and carry modes and between menu states. The sprites and the
 * tick task read shared static state such as currentLevel, scripted, pairPositions, player, copy
 * and menu. The highest unlocked level is kept as one byte in the record store "puzzle".
 */
package pack;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * FullCanvas gives the whole screen with no command bar, so the soft keys arrive in keyPressed as
 * raw codes (-6 left, -7 right) and handleAction handles them itself.
 */
public class BlockPuzzleCanvas extends FullCanvas {

  /**
   * Supplies the substring, countChar and removeChar helpers that paginateHelp and drawHelp use to
   * wrap the help text.
   */
  private FontRenderer textWrapper;

  // application states: 0 = splash, 1 = title, 2 = game, 3 = game won
  private int gameState = 0;
  private int backColor = 0xFF000000;
  
  /** Draw the splash screen using this image. */
  private Image logoImage;  // copy for elo_logo
  
  // number of loops to wait for the first screen
  private int titleDelay = 50;

  /**
   * Shared tick counter, incremented once per timer tick. It paces every modulo-based animation,
   * the double-Fire window and the script waits. startTutorial, advanceScript and the
   * splash-to-title switch reset it to 0, and each reset affects all of these uses at once.
   */
  protected static int tickCount = 0;

  private final String menuLabel = "Menu";
  private final String closeLabel = "Close";
  private final String resumeLabel = "Resume";
  private final String selectLabel = "Select";
  private final String offLabel = "off";
  private final String onLabel = "on";
  private final String backLabel = "Back";
  private final String winText = "Hurray, You got it!";

  /**
   * Entries are addressed by index elsewhere: 2 is the level picker, 3 sound, 4 volume and 5
   * credits in navigateMenu, applyMenuChoice and drawMenuItems. The trailing spaces separate the
   * value that drawMenuItems appends.
   */
  private final String[] menuItems = new String[] {"Restart", "New Game", "Level ", "Sound ", "Volume ","Credits"};

  // help text for each level, '~' marks a possible hyphenation point
  private final String[] helpTexts = new String[] {
      "Clear the Level! Aaron can dis~mantle a pair of blocks, when it is positioned in the same row or in the same column. Press 'Fire' once to split Aaron. Choose the match~ing block with the copy of Aaron. After choosing the matching block, press again. After Aaron leaves the blocks, both of them will dis~mantle. Some pairs are not positioned in the same row or column. Move one of the blocks to empower Aaron to dis~mantle it. Press 'Fire' twice and then you can move the block. To get back to the normal mode, press 'Fire' again. After clear~ing all blocks, to win the level, Aaron has to re~turn to the start~ing block. ",
      "There are blocks, which are crumbl~ing after Aaron walk~ing on them. Watch out, that your way back won't be destroyed. If you make a mistake, it may hap~pen that the level can't be solved any more. Use the Options menu to select 'Restart level'. ",
      "Aaron is skidding on ice and can't stop. Before he enters the frozen sur~face, be sure that he can reach a stable block. ",
      "Use a teleporter to beam Aaron directly to the next tele~porter. Find the inter~connections of the tele~porters! Look out! Aaron can be trapped if he is beamed to a tele~porter with no other block along~side. ",
      "Hit the balloons with the arrows. Clear the block which inhibits the arrow's way to make the arrow loose off. To clear the level, all blocks must be dis~mantled and all balloons must be hit by an arrow. ",
      "Mirrors deflect arrows. Use them to hit balloons which can't be directly hit by an arrow. ",
      "There are different mirrors to deflect the arrows in different directions. Check them out! On every balloon you will find a print of a small arrow. Balloons can only be busted when hit from the direction indicated. ",
      "You can move a mirror block like any other mov~able block. This can be neces~sary to make an arrow hit the balloon. "};

  /**
   * One page count per help text, filled by paginateHelp and indexed by currentLevel-1 in
   * drawHelp.
   */
  private int[] helpPageCounts;
  /**
   * Lines per help page. It also decides which line of a page is shortened to leave room for the
   * page indicator.
   */
  private final int lineCount = 6;

  /**
   * Raw key codes used in the demo script. handleAction turns them into game actions through
   * getGameAction, just like real keys.
   */
  private final int keyUp=-1;
  private final int keyRight=-4;
  private final int keyDown=-2;
  private final int keyLeft=-3;
  private final int keyFire=Canvas.KEY_NUM5;
  /**
   * A value no device key produces. Only the script sends it, and the mode switch in handleAction
   * compares it with keyCode directly as a pick-up request.
   */
  private final int keyPickUp=10000;

  public static int screenWidth; //screen.getWidth()
  public static int screenHeight; //screen.getHeight()
  /**
   * Position in the current script row: an even index points at a key code, the following odd
   * index at its wait in ticks.
   */
  public int scriptIndex;
  /**
   * Ticks to wait, counted from the previous step, before advanceScript plays the next key.
   */
  public int scriptWait;
  /**
   * Current help page. keyPressed may push it below 0 or past the last page, and drawHelp wraps it
   * back into range.
   */
  private int helpPage;

  /**
   * True while the tutorial demo plays. It loads the demo copy of the level, routes keys to help
   * paging, draws the help panel and keeps levels from advancing or saving progress.
   */
  protected static boolean scripted = false;
  /**
   * drawHelp repaints the help panel only when this is set, and clears it after drawing.
   */
  protected static boolean needsRedraw = false;

  // recorded demo: pairs of key code and ticks to wait
  public int[][] script = {
      {keyLeft,10,keyRight,20,keyRight,10,keyUp,10,keyFire,10,keyRight,10,keyFire,10,keyRight,20,keyRight,10,
       keyFire,20,keyDown,10,keyDown,10,
       keyFire,20,keyRight,10,keyPickUp,10,keyLeft,10,keyLeft,10,keyFire,20,
       keyDown,10,keyDown,10,keyFire,10,keyDown,10,keyLeft,10,
       keyLeft,10,keyLeft,50},
      
      {keyLeft,10,keyUp,20,keyRight,10,keyRight,10,keyRight,10,keyRight,10,keyRight,10,keyRight,10,keyRight,10,
       keyDown,10,keyDown,10,keyLeft,10,keyLeft,10,keyFire,20,
       keyUp,10,keyUp,10,keyFire,10,keyLeft,10,keyLeft,10,
       keyLeft,10,keyLeft,10,keyLeft,10,
       keyUp,50},
      
      {keyLeft,10,keyRight,20,keyUp,20,keyLeft,50,keyRight,60,keyLeft,100,
       keyPickUp,20,keyDown,10,keyRight,10,keyRight,10,keyRight,10,keyPickUp,10,
       keyRight,20,keyFire,20,keyUp,10,keyUp,10,keyFire,20,keyLeft,50},
      
      {keyLeft,10,keyRight,20,keyUp,20,keyDown,20,keyLeft,10,keyDown,10,keyDown,10,
       keyUp,50,keyFire,20,keyLeft,20,keyFire,10,keyLeft,20,
       keyDown,10,keyRight,10,keyUp,10,keyUp,50},
      
      {keyLeft,10,keyRight,20,keyRight,10,keyRight,10,keyRight,10,keyRight,10,keyRight,10,keyRight,10,keyRight,10,
       keyRight,20,keyDown,10,keyLeft,10,keyLeft,10,keyLeft,10,keyLeft,10,
       keyLeft,10,keyLeft,10,keyLeft,10,keyLeft,20,keyUp,10,keyLeft,20},
      
      {keyLeft,10,keyUp,20,keyRight,10,keyRight,10,keyDown,20,keyLeft,20,keyLeft,10,keyUp,50},
      
      {keyLeft,10,keyUp,20,keyRight,10,keyRight,10,keyDown,20,keyUp,30,keyLeft,10,keyLeft,50},
      
      {keyLeft,10,keyUp,20,keyDown,10,keyPickUp,20,keyDown,10,keyRight,5,keyRight,5,keyRight,10,
       keyRight,10,keyRight,10,keyRight,10,keyUp,10,keyRight,10,
       keyRight,10,keyRight,10,keyPickUp,10,keyUp,10,keyLeft,10,
       keyLeft,10,keyLeft,10,keyLeft,10,keyLeft,10,keyLeft,10,
       keyLeft,10,keyDown,20,keyUp,20,keyLeft,20,keyLeft,50}
  };

  // source positions of graphics in the sprite sheet
  private final int[] playerOffset = {96,32};
  /**
   * Each pair is an x,y source position in spriteSheet. Drawing sets a clip at the target
   * rectangle and draws the whole sheet shifted back by this offset, so only that region shows.
   */
  private final int[] arrowOffset = {272,40};
  private final int[] smallArcOffset = {304,40};
  private final int[] spriteOffset = {272,32};
  private final int[] exitAnimOffset = {160,32};

  public static final int[] slideOffset = {80,16};
  public static final int[] flipOffset = {224,16};
  public static final int[] rotateOffset = {272,16};
  public static final int[] warpOffset = {0,0};
  public static final int[] scrollOffset = {160,16};
  public static final int[] pieceOffset = {16,16};
  public static final int[] ballOffset = {0,32};
  public static final int[] floorOffset = {0,16};

  /**
   * Set on each player update while the player stands on a slide tile, cleared otherwise.
   */
  public static boolean trapHit;
  /**
   * drawMenu redraws the soft-key labels and the panel only while this is false, then sets it
   * true. Setting it false asks for one more redraw of them.
   */
  public static boolean menuDirty = false;
  /**
   * 1-based level number, 1 to 55. Levels 1 to 8 have help texts and demo scripts.
   */
  protected static int currentLevel = 1;
  /**
   * Highest unlocked level. It is loaded from the record store and bounds the level picker in
   * navigateMenu.
   */
  private int maxLevel;
  public static boolean soundOn = true;
  /**
   * Ranges from 0 to maxVolume (9). navigateMenu clamps it at both ends rather than wrapping.
   */
  public static int volume = 3;
  private int maxVolume;
  /**
   * Set after a teleport so the player is not beamed again from the teleporter it lands on. A
   * successful player step clears it.
   */
  private boolean teleported;
  /**
   * Ticks within which a second Fire counts as a double press. At the nominal 30 ms tick this is
   * about 600 ms.
   */
  private final int holdLimit;
  /**
   * tickCount at the last Fire press. Resets of tickCount move the window's reference point.
   */
  private int lastActionTick;
  private Mindpanic midlet;

  // tile codes in the level map
  protected static final int TILE_FLOOR = 160;
  /**
   * TILE_FLOOR (160) marks an empty cell. The player can't step on it in move mode, a carried
   * block can only be dropped on it, and only codes below it can form a pair.
   */
  protected static final int TILE_ARROW = 186;
  protected static final int TILE_EXIT = 184;
  protected static final int TILE_CRUMBLE = 182;
  protected static final int TILE_TELEPORTER = 180;
  protected static final int TILE_SLIDE = 178;
  protected static final int TILE_MIRROR_A = 196;
  protected static final int TILE_BOUNCER_H = 192;
  protected static final int TILE_BOUNCER_V = 194;
  protected static final int TILE_MIRROR_B = 198;

  /** Different modes for player activities. */
  private static final int MOVE_MODE = 0;
  /**
   * The player stays put while the copy walks along the player's row or column to choose a
   * matching block.
   */
  private static final int COPY_MODE = 1;
  /**
   * The player carries the block lifted from its cell; that cell has been replaced with floor.
   */
  private static final int CARRY_MODE = 2;

  /**
   * Ticks between steps of the idle arrowhead slide.
   */
  private static int slideRate = 4;
  /**
   * Ticks per frame of the exit animation.
   */
  private static int animDivisor = 4;

  /**
   * True while a matched pair is marked and paint draws its dissolve effect. It is cleared when
   * the player has left both blocks, and at that point board.beginMove(true) is called.
   */
  private boolean pairActive;
  /**
   * Set by the tick task once the exit animation ends; the next key then advances the level. In
   * game state 3 it also works as a one-shot flag for drawing the win screen.
   */
  private boolean levelWon;
  /**
   * Set when the solved check first passes. It stops sprite updates, makes keyPressed ignore keys
   * until levelWon is set, and switches paint to the exit animation.
   */
  private boolean levelSolved;
  private int frameIndex;
  // frames of the exit animation
  private static final int[] frameSequence = {0, 1, 2, 3, 4, 5, 6, 5, 4, 5, 6, 5, 4, 5, 6};
  /**
   * 15 frames, so at animDivisor 4 the exit animation takes about 60 ticks.
   */
  private static final int frameCount = BlockPuzzleCanvas.frameSequence.length;
  private int mode;
  /**
   * False while a direction key is held. updateAligned keeps stepping in the current direction
   * until a key release sets it again, which gives held-key movement.
   */
  private boolean keyReleasedFlag;
  /**
   * Ticks per walking frame while a sprite is between tiles.
   */
  private int idleRate;
  /**
   * fastFrameRate applies when the copy stands on a block matching the player's, slowFrameRate
   * otherwise; the player uses them in carry and copy mode.
   */
  private int fastFrameRate;
  private int slowFrameRate;
  
  // remnant of splash screen
  private int titleY;
  /**
   * Cell code of the block being carried; it is written back to the board when the block is
   * dropped.
   */
  private int heldTile;
  /**
   * animate turns the next idle frame when random.nextInt()%30 is 0, roughly once in 30 updates.
   */
  private int jitterChance;
  private boolean ready;
  /**
   * Timer period in milliseconds.
   */
  private int tickPeriod;
  protected Timer tickTimer;
  private Random random;

  /** Reference to Level instance which acts as game controller. */
  private Level board;
  /**
   * One player shared with the Level board, so both request sounds through the same object.
   */
  private SoundPlayer soundPlayer;
  protected Timer auxTimer;

  // end points of the arrowhead for each direction
  private static final byte[][][] dirOffsets = {
      {{2,0},{8,0}}, // UP
      {{8,8},{2,8}}, // DOWN
      {{8,2},{8,8}}, // RIGHT
      {{0,2},{0,8}}}; // LEFT

  /** Tuples of column and row for the two blocks of a pair. */
  protected static int[] pairPositions;

  private static final String imageSuffix = ".png";

  /**
   * The board starts 8 px from the left and 32 px from the top with 16 px tiles. For example,
   * column 3, row 2 sits at x 56, y 64.
   */
  public static final int MARGIN = 8;
  public static final int BOARD_TOP = 32; // top of board
  public static final int TILE_W = 16;
  public static final int TILE_H = 16;
  /**
   * The grid is 10 columns by 9 rows, stored row-major in board.cells as row*10+col. Column 3, row
   * 2 is index 23, and valid indexes run 0 to 89.
   */
  public static final int CELL_NUM_H = 10;
  public static final int CELL_NUM_V = 9;

  /** Images for different frames, backgrounds and sprites. */
  public static Image spriteSheet;
  /**
   * Animation strip for the copy, one 16 px frame per animFrame value.
   */
  public Image transImage;
  public static Image frameImage;

  /**
   * Static so the tick task and the menu can reach the sprites without a canvas reference.
   */
  protected static PlayerSprite player;
  protected static CopySprite copy;
  public static MenuPanel menu;
  /**
   * The last three key codes pressed, oldest first, used for the level-unlock sequence.
   */
  int[] keyHistory;
    
  /**
   * Logs the failing resource name and rethrows, so each caller decides whether a missing image is
   * fatal.
   */
  static protected Image loadImage(String fileName) throws IOException {
    try {
      Image image = Image.createImage(fileName);
      return image;
    } catch (IOException e) {
      System.err.println("Failed loading image " + fileName + "! ");
      throw e;
    }
  }

  /**
   * The loads run in order under one catch, so a failure skips the images after it and leaves them
   * null.
   */
  public void loadImages() {
    try {
      spriteSheet = loadImage("/all.png");
      transImage = loadImage("/trans.png");
      frameImage = loadImage("/gameframe.png");
    } catch (IOException e) {
      System.err.println("Failed loading images! ");
    }
  }

  /**
   * Puts the current level back to its start. It ends any board move before loading, clears the
   * pair and win flags, returns to move mode and forces a full redraw including the soft-key
   * labels.
   */
  private void resetLevel() {
    levelWon=false;
    levelSolved=false;
    frameIndex=0;
    board.endMove();
    copy.jitterPending=true;
    pairActive=false;
    mode = MOVE_MODE;
    // The demo loads level number currentLevel+55; the tutorial for level 3, for example, loads
    // 58.
    if (scripted) { board.loadLevel(currentLevel+55);}
    else {board.loadLevel(currentLevel); }
    // find start point in level map
    for(int i=0; i<CELL_NUM_H*CELL_NUM_V;i++){
      if(board.cells[i]==TILE_EXIT){
        // Splits the cell index into row and column; index 47 gives row 4, column 7. The player is
        // placed facing up on each exit cell found, so the last one in the scan wins.
        int t_row = i/CELL_NUM_H;
        player.moveTo(i-t_row*CELL_NUM_H, t_row, Canvas.UP);
      }
    }
    // Nothing drawn before the reset is still valid, so every cell is marked for repainting.
    board.markAllDirty();
    menuDirty=false;
  }

  /**
   * The construction order matters. paginateHelp needs textWrapper, resetLevel needs board, player
   * and copy, and the timer starts last so the first tick sees a fully built canvas.
   */
  public BlockPuzzleCanvas(Mindpanic midlet) {
    maxLevel = 1;
    maxVolume = 9;
    teleported = false;
    holdLimit = 20;
    lastActionTick = 0;
    levelWon = false;
    levelSolved = false;
    mode = MOVE_MODE;
    keyReleasedFlag = true;
    idleRate = 4;
    fastFrameRate = 2;
    slowFrameRate = 3;
    titleY = -208;
    jitterChance = 30;
    ready = true;
    tickPeriod = 30;
    this.midlet = midlet;
    keyHistory = new int[3];
    textWrapper = new FontRenderer();
    // load dynamic elements
    try {
      // A missing logo is ignored and leaves logoImage null.
      logoImage = loadImage("/elo_logo.png");
    } catch (IOException e) {}
    // read screen size
    screenWidth = getWidth();
    screenHeight = getHeight();
    paginateHelp();
    loadImages();
    soundPlayer = new SoundPlayer();
    board = new Level(soundPlayer);
    player = new PlayerSprite();
    copy = new CopySprite();
    // sprite ids: 0 = player, 1 = copy
    player.spriteId = 0;
    copy.spriteId = 1;
    // Column 10, row 9 lie just outside the 10 by 9 grid, so the pair checks match no real cell
    // until a pair is recorded.
    pairPositions = new int[4];
    pairPositions[0] = CELL_NUM_H;
    pairPositions[1] = CELL_NUM_V;
    pairPositions[2] = CELL_NUM_H;
    pairPositions[3] = CELL_NUM_V;
    
    random = new Random();
    
    menu = new MenuPanel();
    
    loadProgress();
    // The game resumes at the highest unlocked level.
    currentLevel = maxLevel;
    resetLevel();
    tickTimer = new Timer();
    // Delay 0, so the first tick runs immediately and then every tickPeriod ms.
    tickTimer.schedule( new GameTickTask(this),0,tickPeriod);
    repaint();
  }

  /**
   * Reads the saved level from record 1. The store is opened without creating it, so a first run
   * throws and falls back to level 1.
   */
  private void loadProgress(){
    RecordStore rms = null;
    try{
        rms = RecordStore.openRecordStore("puzzle", false);
        // Only the first byte counts. Levels up to 55 fit in a signed byte.
        maxLevel = rms.getRecord(1)[0];
        rms.closeRecordStore();
    }
    catch (RecordStoreException e){
      maxLevel=1; // assume new game when loading fails
    }
  }
  
  /**
   * Deletes and recreates the store so the one record added is again record 1, the id loadProgress
   * reads. Storage errors are swallowed.
   */
  private void saveProgress(int level){
    RecordStore rms = null;
    try{
      RecordStore.deleteRecordStore("puzzle");
    } catch (RecordStoreException e) {}
    try{
      byte[] data = new byte[1];
      data[0] = (byte) level;
      rms = RecordStore.openRecordStore("puzzle", true);
      rms.addRecord(data,0,1);
      rms.closeRecordStore();
    } catch (RecordStoreException e) {}
  }
  
  /**
   * Solved means three things: the player stands aligned on the exit cell, and no cell still holds
   * an even code in the block ranges.
   */
  private boolean isLevelSolved() {
    if (!player.aligned) {
      return false;
    }
    if (board.cells[player.row * CELL_NUM_H + player.col] != TILE_EXIT) {
      return false;
    }
    // any remaining even block code means the level is not cleared yet
    for(int i=0; i<CELL_NUM_H*CELL_NUM_V;i++){
      int t = board.cells[i];
      // Even codes up to 118, from 170 to 176, or equal to TILE_CRUMBLE block completion. Odd
      // codes in those ranges do not, so for example 40 keeps the level unsolved and 41 does not.
      if((t<=118 || (t>=170 && t<=176) || t==TILE_CRUMBLE) && t%2==0){
        return false;
      }
    }
    
    return true;
  }

  /**
   * Takes column,row of two cells. The same cell twice, or any code at or above TILE_FLOOR, never
   * matches.
   */
  private boolean pairMatches(int[] pairs){
    if((pairs[0]==pairs[2])&&(pairs[1]==pairs[3])) return false;
    int tile1 = board.cells[pairs[1]*CELL_NUM_H+pairs[0]];
    int tile2 = board.cells[pairs[3]*CELL_NUM_H+pairs[2]];
    if(tile1>=TILE_FLOOR || tile2>=TILE_FLOOR) return false;
    // Codes of 80 and more are folded down by 80 before comparing, so 13 and 93 count as a pair.
    tile1 = (tile1>=80 ? tile1-80 : tile1);
    tile2 = (tile2>=80 ? tile2-80 : tile2);
    return tile1==tile2;
  }

  /**
   * Picks the codes pickUpBlock may lift: 0 to 38, the exit tile and 188 to 194.
   */
  private boolean isWalkable(int tile){  
    if((tile>=0 && tile<=38) || tile==TILE_EXIT || (tile>=188 && tile<=TILE_BOUNCER_V)) return true;
    else return false;
  }

  /**
   * Reads the cell under the player. In copy mode the split sound plays even if the block can't be
   * lifted.
   */
  private void pickUpBlock() {
    heldTile=board.cells[player.row * CELL_NUM_H + player.col];
    if (mode==COPY_MODE) {
      soundPlayer.requestSound(SoundPlayer.SOUND_SPLIT);
    }
    // A liftable block leaves floor behind and puts the game in carry mode. Any other code leaves
    // the mode unchanged.
    if(isWalkable(heldTile)){
      board.cells[player.row * CELL_NUM_H + player.col] = TILE_FLOOR;
      pairActive=false;
      mode = CARRY_MODE;
    }
  }
  
  /**
   * The copy starts on the player's cell, and that cell becomes the anchor that
   * CopySprite.canMoveTo keeps it aligned with. Restarting phase at 0 replays the transfer effect.
   */
  private void startMove() {
    mode = COPY_MODE;
    copy.anchorCol=player.col;
    copy.anchorRow=player.row;
    copy.moveTo(player.col, player.row, player.direction);
    copy.phase=0;
    copy.moving=true;
    soundPlayer.requestSound(SoundPlayer.SOUND_SPLIT);
  }

  /**
   * Restarts the demo from its first step. scriptWait 0 with tickCount 0 lets the first key play
   * on the next tick.
   */
  public void startTutorial(boolean forced){
    // show intro screen, then jump to main game
    scripted=true;
    scriptIndex=0;
    scriptWait=0;
    tickCount=0;
    resetLevel();
    needsRedraw=true;
    // A forced start opens help at page 0. When the script loops on its own, the reader's page
    // stays.
    if(forced) helpPage=0;
  }
  
  /**
   * Leaves the demo and reloads the normal level. The queued direction is dropped so a key from
   * the demo does not carry over.
   */
  public void startGame(){
    scripted=false;
    gameState=2;
    player.pendingDir=0;
    resetLevel();
    menu.setMenuState(0);
  }
  
  /** Update cycle relaying keypresses to all involved sprites/objects. */
  public void handleAction(final int key) {
    
    // On the win screen any key starts level 1 again, without the tutorial.
    if(gameState==3){
      // any key got us back to the first level
      currentLevel = 1;
      resetLevel();
      gameState=2;
      return;
    }
    
    // Only the in-game state handles keys here; splash and title are handled in keyPressed.
    if(gameState!=2) return;
    final int ga = getGameAction(key);
    int keyCode  = key;
    // Key 1 becomes 0, and the later checks for 0 treat it as pick-up or drop.
    if(keyCode==Canvas.KEY_NUM1) keyCode=0;

    if (ga==Canvas.FIRE) {
      // check for double-click to pick up or drop a block quickly
      if(lastActionTick+holdLimit>tickCount){
        // A second Fire within holdLimit ticks counts as a double press. With lastActionTick 100
        // it counts up to tick 119, since 120 > 119, but not at tick 120. In copy mode with the
        // copy back on the player's cell, it lifts the block under the player.
        if(mode==COPY_MODE && player.col==copy.col && player.row==copy.row){
          pickUpBlock();
          lastActionTick=tickCount;
          return;
        }
        // In carry mode a double press puts the block back on the player's cell and immediately
        // starts copy mode from there.
        if(mode==CARRY_MODE){
          mode = COPY_MODE;
          board.cells[player.row * CELL_NUM_H + player.col] = heldTile;
          startMove();
          lastActionTick=tickCount;
          return;
        }
      }
      // Every Fire restarts the double-press window.
      lastActionTick=tickCount;
    }

    // After the exit animation, any key moves on. The demo never advances, because the script
    // keeps sending keys.
    if(levelWon && !scripted){
      // Clearing level 55 ends the game on the win screen.
      if(currentLevel==55){
        gameState=3;
      } else {
        currentLevel++;
        // The record store is written only when a new highest level is reached.
        if(maxLevel<currentLevel){
          maxLevel=currentLevel;
          saveProgress(maxLevel);
        }
        // Levels 1 to 8 open with their tutorial.
        if(currentLevel<9){
          resetLevel();
          startTutorial(true);
        } else {
          resetLevel();
        }
      }
      return;
    }
    
    // The right soft key (-7) steps through menu states. From closed (0) it opens the exit prompt
    // (2), and from the prompt it closes again. From credits (3) it returns to the main list (1),
    // and from the main list it closes the menu.
    if (keyCode==-7) {
      if (menu.menuState==0) {
        menu.setMenuState(2);
        return;
      }
      if (menu.menuState==2){
        menu.setMenuState(0);
        return;
      }
      if (menu.menuState==3){
        // back to main menu items
        menu.setMenuState(1);
        return;
      }
      if (menu.menuState==1){
        menu.closeMenu();
        return;
      }
    }

    // Every key except the left soft key (-6) lands here while the menu is closed. With a menu
    // open, Fire skips to the selection code below. navigateMenu does nothing with the menu
    // closed, and with a menu open the method returns after navigating.
    if (keyCode!=-6 && (menu.menuState==0 || ga!=Canvas.FIRE)) {
      // navigate menu
      menu.navigateMenu( ga );
      if (menu.menuState!=0) {
        return;
      }

      // Key 1 (now 0) never moves a sprite.
      if (keyCode!=0) {
        // In copy mode the direction keys steer the copy instead of the player.
        if (mode != MOVE_MODE && mode != CARRY_MODE) {
          // steer the copy
          if (ga == Canvas.UP || ga == Canvas.DOWN || ga == Canvas.RIGHT || ga == Canvas.LEFT) {
            // A key that arrives while the copy is between tiles is queued in pendingDir and taken
            // when it lines up. keyReleasedFlag ends false either way, so a held key keeps the
            // copy walking.
            if(!copy.aligned) copy.pendingDir=ga;
            else {
              if(copy.tryMove(ga)) keyReleasedFlag=true;
            }
            keyReleasedFlag=false;
          }
        } else if (ga == Canvas.UP || ga == Canvas.DOWN || ga == Canvas.RIGHT || ga == Canvas.LEFT) {
          // The same queueing applies to the player, in move and carry mode.
          if(!player.aligned) player.pendingDir=ga;
          else player.tryMove(ga);
          keyReleasedFlag=false;
        }
      }

      // switch modes
      switch(mode){
        // In move mode the pick-up keys lift the block underfoot and Fire sends out the copy.
        case MOVE_MODE:
          if (keyCode=='1' || keyCode==keyPickUp || keyCode==0) {
            pickUpBlock();
          }
          if (ga==Canvas.FIRE) {
            startMove();
          }
          break;
        // Fire records the player's and the copy's cells as the candidate pair, plays split or
        // error depending on pairMatches, and returns to move mode. The copy's frame effect starts
        // again.
        case COPY_MODE:
          if( ga==Canvas.FIRE ){
            copy.phase=0;
            copy.moving=true;
            pairPositions[0]=player.col;
            pairPositions[1]=player.row;
            pairPositions[2]=copy.col;
            pairPositions[3]=copy.row;
            pairActive = pairMatches(pairPositions);
            if(pairActive) soundPlayer.requestSound(SoundPlayer.SOUND_SPLIT);
            else soundPlayer.requestSound(SoundPlayer.SOUND_ERROR);
            // go back to move mode of player
            mode=MOVE_MODE;
          }
          // The pick-up key in copy mode lifts the block under the player and replays the copy's
          // effect.
          if(keyCode=='1' || keyCode==0){
            copy.phase=0;
            copy.moving=true;
            pickUpBlock();
          }
          break;
        case CARRY_MODE:
          // Fire or a pick-up key drops the carried block on the player's current cell, which
          // carry-mode movement keeps on floor.
          if ( ga==Canvas.FIRE || keyCode=='1' || keyCode==keyPickUp || keyCode==0) {
            // drop the carried block
            mode=MOVE_MODE;
            board.cells[player.row * CELL_NUM_H + player.col] = heldTile;
          }
          break;
        default:
          break;
      }

      // the pair is released once the player leaves both blocks
      if(pairActive){
        // The pair dissolves only after the player has left both cells. With a pair at (2,3) and
        // (2,7), stepping from (2,3) to (3,3) hands it to board.beginMove(true).
        if(player.col!=pairPositions[0]||player.row!=pairPositions[1]){
          if(player.col!=pairPositions[2]||player.row!=pairPositions[3]){
            pairActive=false; 
            board.beginMove(true);
          }
        }
      }
      return;
    }

    // Fire or the left soft key on the exit prompt ends the MIDlet.
    if(menu.menuState==2){
      scripted=false;
      midlet.notifyDestroyed();
    }
    // With the menu closed, these keys open it over the board (visible false), with the level
    // picker preset to the current level.
    if(menu.menuState==0){
      menu.selectedLevel=currentLevel;
      menu.openMenu(false);
      return;
    }
    // Fire in the credits returns to the main list.
    if (menu.menuState==3){
      // back to main menu items
      menu.setMenuState(1);
      return;
    }
    // apply menu and change state
    menu.applyMenuChoice();
    // The credits choice keeps the menu open so the credits can show; every other choice closes
    // it.
    if(menu.menuState!=3){
      menu.closeMenu();
    }
  }

  /**
   * Keys from the device land here, while the demo calls handleAction directly.
   */
  public void keyPressed( int key ) {
    // typing 1, 2, 3 unlocks all levels
    if(keyHistory[0]==Canvas.KEY_NUM1 && keyHistory[1]==Canvas.KEY_NUM2 && keyHistory[2]==Canvas.KEY_NUM3 ){
      // Once the last three keys were 1, 2 and 3, every later press unlocks all 55 levels and the
      // history stops shifting. The unlock is kept in memory only until a level save.
      maxLevel=55;
    } else {
      keyHistory[0]=keyHistory[1];
      keyHistory[1]=keyHistory[2];
      keyHistory[2]=key;      
    }
    
    // Keys are ignored until the title has slid fully into view, and so also during the splash.
    if(titleY!=0) return;
    // Keys are ignored while the exit animation runs.
    if(levelSolved && !levelWon && gameState!=3) return;
    
    // The first key on the title opens the menu over the logo and enters the game state.
    if ( gameState == 1 ) {
      menu.openMenu(true);
      gameState = 2;
      return;
    }
    
    // During the demo, keys page the help text: up or left goes back, right or down goes forward.
    if (scripted)
      {
      needsRedraw = true;
      // scroll through the help pages
      switch (getGameAction(key))
      {
        case Canvas.UP:
          helpPage--;
          break;
        case Canvas.LEFT:
          helpPage--;
          break;
        case Canvas.RIGHT:
          helpPage++;
          break;
        case Canvas.DOWN:
          helpPage++;
          break;
        default:
          // Any other key leaves the demo once at least two script steps have played. scriptIndex
          // grows by 2 per step, so index 4 means two steps.
          if(scriptIndex>2){
            needsRedraw = false;
            startGame();
          }
          break;
      }
    } else {
      handleAction(key);
    }
  }

  /**
   * Any release ends held-key movement in updateAligned.
   */
  public void keyReleased(int keyCode) {
    keyReleasedFlag=true;
  }
  
  /**
   * Returns where a help line should end within hs, or 0 if no break is found; index 0 itself is
   * never examined. The rightmost space or '~' is taken, but a '.' overrides it with the position
   * after it, and since the scan runs backward the leftmost '.' wins. For "a. b c" the result is
   * 2, just past the period.
   */
  private int lastBreakIndex(String hs) {
    int i = 0;
    for(int j = hs.length()-1; j > 0; j--){
      if(i == 0 && hs.charAt(j) == ' ') i = j;
      if(i == 0 && hs.charAt(j) == '~') i = j;
      // For a period, i is set on every match regardless of earlier breaks, which is why a
      // sentence end takes precedence over a later space.
      if(hs.charAt(j) == '.') i = j+1;
    }
    return i;
  }
  
  /** Count the help pages of every level. */
  private void paginateHelp() {
    // Runs the same wrapping as drawHelp to count lines, then turns the line count into pages.
    // Lines hold up to 25 characters.
    final int width = 25;
    // Eight help texts, one per tutorial level.
    helpPageCounts = new int[8];
    for (int o=0; o < 8; o++) {
      String hs = helpTexts[o];
      boolean end = false;
      int u = 0;
      int xo = 0;
      int n = 0;
      while (!end) {
        int start = xo;
        int i;
        // the last line of a page leaves room for the page indicator
        if (n % lineCount == lineCount-1) i = start + width-3;
        else i = start + width;
        String onscreen = textWrapper.substring(hs, start, i);
        // Each '~' in the window widens it by one character, because the tildes are removed before
        // display and would otherwise shorten the visible line.
        int stop = i + textWrapper.countChar(onscreen, '~');
        // A window that reaches the end of the text is cut there, and it is the last line counted.
        if(stop>hs.length()-1){
          stop=hs.length();
          end=true;
        }
        onscreen = textWrapper.substring(hs, start, stop);
        int li = lastBreakIndex(onscreen);     
        String chunk = textWrapper.substring(onscreen,0,li);
        if(li<onscreen.length() && onscreen.charAt(li)=='~') chunk+="-";
        textWrapper.removeChar(chunk, '~');
        // The next line starts one past the break, skipping the space or tilde found there.
        xo = li + 1 + start;
        u++;
        n++;
      }
      // Pages round up: 14 lines give 14/6 = 2 with 2 left over, so 3 pages.
      int lpc = u / lineCount;
      if ((u % lineCount)!=0) lpc++;
      helpPageCounts[o] = lpc;
    }
  }
  
  /**
   * Draws one page of the current level's help into a framed black box below the board area, with
   * a page indicator.
   */
  private void drawHelp(Graphics g) {
    final int y = 97;
    final int width = 25;
    String[] ons = new String[lineCount];
    
    if(needsRedraw){ // refresh page only when needed
      needsRedraw=false;
      g.setClip(0,0,getWidth(), getHeight());
      g.setColor(0,0,0);
      g.fillRect(8,y-1, 160, getHeight()-y-32);
      g.fillRoundRect(9,y-1,getWidth()-19,getHeight()-y-32, 10, 10);
      g.setColor(255,255,255);
      g.drawRoundRect(9,y-1,getWidth()-19,getHeight()-y-32, 10, 10);
      
      g.setFont(menu.font);
      // Wraps helpPage: past the last page goes to 0, below 0 goes to the last page.
      int pc = helpPageCounts[currentLevel-1];
      if(helpPage>pc-1) helpPage=0;
      if(helpPage<0) helpPage=pc-1;

      int xo = 0;
      int u = 0;
      String hs = helpTexts[currentLevel-1];
      
      for (int h = 0; h < lineCount; h++) {
        int start = xo;
        int i;
        // the last line of a page leaves room for the page indicator
        if (u % lineCount == lineCount-1) i = start + width-3;
        else i = start + width;
        // The window is clamped to the end of the text for the final lines.
        if (i > hs.length()) i = hs.length();
        String onscreen = textWrapper.substring(hs, start, i);
        int tc = textWrapper.countChar(onscreen, '~');
        if(hs.charAt(i-1)==' ') i += 1;
        // Tildes widen the window in the same way as in paginateHelp, so page counts and drawn
        // lines agree.
        i+=tc;
        onscreen=textWrapper.substring(hs, start, i);
        int li = lastBreakIndex(onscreen);     
        ons[h] = textWrapper.substring(onscreen,0,li);
        if(li<onscreen.length() && onscreen.charAt(li)=='~') ons[h]+="-";
        ons[h] = textWrapper.removeChar(ons[h], '~');
        // The next line starts one past the chosen break.
        xo = li + 1 + start;
        // skip the lines of earlier pages
        if(u<helpPage*lineCount) h--;
        u++;
      }
      // draw the actual help text
      for (int h = 0; h < lineCount; h++) {
        // Lines are 13 px apart, starting 2 px below the box top.
        g.drawString(ons[h], 15, y+2+13*h, 0);
      }
      // page indicator
      int pcs = helpPage+1;
      g.setColor(0,255,0);
      // The indicator, for example "2/3", is right-aligned on the last line, in the three
      // characters that line leaves free.
      g.drawString(String.valueOf(pcs)+"/"+String.valueOf(pc),getWidth()-11,y+2+13*(lineCount-1),Graphics.TOP | Graphics.RIGHT);
      return;
    }
  }

  /** Draws the game screen. */
  protected void paint(Graphics g) {
    
    // The win screen is painted once: levelWon is cleared after drawing, and later paints in this
    // state draw nothing over it.
    if(gameState==3){
      g.setClip(0,0,getWidth(),getHeight());
      if(levelWon){
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(menu.font);
        g.setColor(0,0xFF,0);
        // The text is split after the comma into two centred lines, "Hurray," and " You got it!".
        String split1 = textWrapper.substring(winText,0,winText.indexOf(',')+1);
        String split2 = textWrapper.substring(winText,winText.indexOf(',')+1,winText.length());
        int ofs1 = (getWidth()/2-menu.font.stringWidth(split1)/2);
        int ofs2 = (getWidth()/2-menu.font.stringWidth(split2)/2);
        g.drawString(split1, ofs1, 100, Graphics.TOP | Graphics.LEFT);
        g.drawString(split2, ofs2, 100+10, Graphics.TOP | Graphics.LEFT);
        levelWon=false;
      }
      return;
    }
    
    // The board is drawn only in the game state, and only while the menu is closed or a menu
    // change has asked for a repaint.
    if((menu.menuState==0 || menu.needsRepaint) && gameState==2 ){
      // After a menu change the whole board is redrawn once.
      if(menu.needsRepaint){
        menu.needsRepaint=false;
        board.markAllDirty();
      }
      
      // mark copy and player tiles for redraw
      int t_col=(player.posX+2-MARGIN)/TILE_W;
      int t_row=(player.posY+2-BOARD_TOP)/TILE_H;
      board.markAround(t_col,t_row);

      t_col=(copy.posX+2-MARGIN)/TILE_W;
      t_row=(copy.posY+2-BOARD_TOP)/TILE_H;
      board.markAround(t_col,t_row);
      
      // An open menu shown over the logo replaces the board drawing.
      if(menu.visible){
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        board.paint(g,this);
        
        // The copy is drawn only in copy mode, but its transfer effect runs whenever moving is
        // set.
        if(mode==COPY_MODE) copy.drawSprite(g);
        if(copy.moving) copy.drawCopyFrame(g);
        
        // a matching pair is dissolving
        if (pairActive) {
          // At the bottom of each rocking cycle, each pair block gets a new random offset of -7 to
          // 7 px (nextInt()%16 is -15 to 15, halved). Each block shows an 8 by 8 piece chosen by
          // cycle.
          if (copy.cycle==0 && copy.jitterPending) {
            copy.jitterX = random.nextInt()%16/2;
            copy.jitterY = random.nextInt()%16/2;
            copy.jitter2X = random.nextInt()%16/2;
            copy.jitter2Y = random.nextInt()%16/2;
            copy.jitterPending = false;
          }
          // At the top of the cycle the next new offsets are armed.
          if(copy.cycle==copy.cycleLength-1){
            copy.jitterPending = true;
          }

          int x0 = MARGIN + pairPositions[0] * TILE_W + copy.jitterX;
          int y0 = BOARD_TOP + pairPositions[1] * TILE_H + copy.jitterY;
          g.setClip(x0, y0, 8, 8);
          g.drawImage(spriteSheet, x0-spriteOffset[0]-copy.cycle*8, y0-spriteOffset[1], Graphics.TOP | Graphics.LEFT);
    
          x0 = MARGIN + pairPositions[2] * TILE_W + copy.jitter2X;
          y0 = BOARD_TOP + pairPositions[3] * TILE_H + copy.jitter2Y;
          g.setClip(x0, y0, 8, 8);
          g.drawImage(spriteSheet, x0-spriteOffset[0]-copy.cycle*8, y0-spriteOffset[1], Graphics.TOP | Graphics.LEFT);

          // Both pair cells are marked so the next frame erases this frame's pieces.
          board.markAround(pairPositions[0],pairPositions[1]);
          board.markAround(pairPositions[2],pairPositions[3]);
        }
        // when level is solved draw the exit animation
        if (levelSolved) {
          // During the exit animation the player's tile shows frameSequence frames instead of the
          // normal sprite.
          g.setClip( player.posX, player.posY, TILE_W,TILE_H);
          g.drawImage(spriteSheet, player.posX-exitAnimOffset[0]-frameSequence[frameIndex]*TILE_W,
              player.posY-exitAnimOffset[1], Graphics.TOP | Graphics.LEFT);
        } else {
          player.drawSprite(g);
        }
        
        if(mode==CARRY_MODE){
          // In carry mode a shaking 8 by 8 piece is drawn over the player, with a new random
          // offset at each cycle bottom.
          if(copy.cycle==0){
            player.shakeX = random.nextInt()%16/2;
            player.shakeY = random.nextInt()%16/2;
            copy.jitterPending = false;
          }
          if(copy.cycle==copy.cycleLength-1){
            copy.jitterPending = true;
          }
          int x0 = (player.posX + player.shakeX);
          int y0 = (player.posY + player.shakeY);
          g.setClip(x0, y0, 8, 8);
          g.drawImage(spriteSheet, x0-spriteOffset[0]-copy.cycle*8, y0-spriteOffset[1], Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    // The demo draws the help panel over the board and skips the soft-key labels.
    if(scripted){
      drawHelp(g);
      return;
    }
    menu.drawMenu(g);
    
    if(gameState == 0) {
      // The logo stays for titleDelay ticks (about 1.5 s at 30 ms). Then the title image replaces
      // it and the title state begins with tickCount reset.
      if(tickCount<titleDelay){
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        logoImage =null;
        try {
          logoImage = loadImage("/title.png");
        } catch (IOException e) {}
        gameState = 1;
        tickCount=0;
      }
    }
    if(gameState == 1 && titleY!=0) {
      // slide the title image into view
      titleY+=8;
      // The title image slides down 8 px per paint until titleY reaches 0.
      g.drawImage(logoImage, 0, titleY, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Plays the next step of the recorded demo. */
  private void advanceScript(){
    // Runs only in the demo, once tickCount, reset at each step, has reached the step's wait.
    if(!scripted || tickCount<scriptWait) return;
    // At the end of the row the demo restarts, and its first key plays in this same call.
    if(scriptIndex==script[currentLevel-1].length){
      // restart when the script is completed
      startTutorial(false);
    }
    // The scripted key takes the same path as a real key.
    handleAction(script[currentLevel-1][scriptIndex]);
    // Marking the key as released makes each scripted direction move only one tile.
    keyReleasedFlag=true;
    scriptIndex++;
    // Reads the wait that follows the key, then points at the next key. For a row starting
    // {keyLeft,10,...}, left plays, scriptIndex becomes 2 and the next step waits 10 ticks.
    scriptWait=script[currentLevel-1][scriptIndex];
    scriptIndex++;
    tickCount=0;
  }
  
  /**
   * Runs on the Timer's own thread, while key events arrive on the UI thread, and both touch the
   * same fields.
   */
  static class GameTickTask extends TimerTask {
    private final BlockPuzzleCanvas container;
    public GameTickTask(BlockPuzzleCanvas container) {
      this.container = container;
    }
    
    public void run() {
      
      // Every 10 ticks the display backlight is set to full so it stays on during play.
      if((tickCount % 10) == 0){
        DeviceControl.setLights(0, 100);
      }
      
      tickCount++;
      
      // The exit animation advances one frame every animDivisor ticks. After the last frame
      // levelWon is set, and in the demo levelSolved is cleared again.
      if(container.levelSolved &&(tickCount%animDivisor)==0){
        if (container.frameIndex<frameCount-1) ++container.frameIndex;
        else {
          container.levelWon=true;
          if(scripted) container.levelSolved=false; 
        }
      }

      // Game logic pauses while any menu is open. The repaint, the sprite tick counters and the
      // script still run.
      if(menu.menuState==0) {
        player.updateSprite();
        copy.updateSprite();
        container.board.update();
        container.board.advanceTurn();
      }

      container.repaint();
      player.spriteTicks++;
      copy.spriteTicks++;
      container.advanceScript();
    }
  }

  /** Class for the helper menu. */
  class MenuPanel {
    /**
     * True shows the logo behind the menu instead of the board.
     */
    private boolean visible=true;
    /**
     * Makes paint redraw the whole board once, even with a menu open.
     */
    private boolean needsRepaint=false;
    private Font font; // options menu
    /**
     * Highlighted menu row, 0 to 5.
     */
    private int menuIndex=0;
    /**
     * Level shown in the picker row, 1 to maxLevel, applied only when that row is chosen.
     */
    private int selectedLevel;
    private final int[] leftLabelPos = {10,195};
    private final int[] rightLabelPos = {130,195};
    private final int[] panelPos = {28,60};
    private final int menuTextX = panelPos[0]+20;
    /**
     * Row y positions, 12 px apart, one per menu item and credit line.
     */
    private final int[] menuItemY = {65,77,89,101,113,125};
    // 0 = closed, 1 = main menu, 2 = exit prompt, 3 = credits
    protected int menuState = 0;

    MenuPanel(){
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    /**
     * Opening from the title shows the menu over the logo. Opening during play keeps the board and
     * asks for one full repaint.
     */
    private void openMenu(boolean show){
      menuState = 1;
      selectedLevel = currentLevel;
      menuDirty = false;
      visible=show;
      if(!show) needsRepaint=true;
    }
    /**
     * Closing also marks the board dirty so the menu area is painted over.
     */
    private void closeMenu(){
      setMenuState(0);
      board.markAllDirty();
      visible=false;
    }
    /**
     * Handles Fire or the left soft key on the highlighted row. Rows 0 to 2 restart the current
     * level, start a new game at level 1 or jump to the picked level, with the tutorial for levels
     * below 9.
     */
    private void applyMenuChoice(){
      switch (menuIndex) {
        case 0:
          // repeat current level
          if (currentLevel<9) {
            resetLevel();
            startTutorial(true);
          } else {
            resetLevel();
          }
          setMenuState(0);
          break;
        case 1:
          // jump to first level
          currentLevel = 1;
          resetLevel();
          startTutorial(true);
          setMenuState(0);
          break;
        case 2:
          // start the selected level
          currentLevel=selectedLevel;
          if (currentLevel<9) {
            resetLevel();
            startTutorial(true);
          } else {
            resetLevel();
          }
          setMenuState(0);
          break;
        // Sound and volume were already changed by left and right in navigateMenu, so choosing
        // them only closes the menu.
        case 3: 
          setMenuState(0);
          break;
        case 4:
          setMenuState(0);
          break;
        case 5: 
          // view credits
          setMenuState(3);
          break;
        default:
          break;
      }
      // Every choice forces a full board redraw.
      board.markAllDirty();
    }
    /**
     * Any state change also asks for the labels and the board to be redrawn.
     */
    private void setMenuState(int state){
      this.menuState=state;
      menuDirty=false;
      needsRepaint=true;
    }
    /**
     * Only acts with a menu open. Up and down wrap the highlight, and left and right change the
     * value on rows 2 to 4.
     */
    private void navigateMenu( int action ) {
      if(menuState!=0){
        if ( action == Canvas.DOWN ) {
          // Down from the last row wraps to the first, and up from the first wraps to the last.
          menuIndex = (menuIndex < menuItems.length-1 ) ? menuIndex+1 : 0;
        }
        if ( action == Canvas.UP ) {
          menuIndex = (menuIndex > 0 ) ? menuIndex-1 : menuItems.length-1;
        }
        // Left or right on the sound row toggles sound.
        if ( menuIndex==3 && (action == Canvas.LEFT || action == Canvas.RIGHT )) {
          soundOn=!soundOn;
          setMenuState(1);
        }
        if ( menuIndex==2 ) {
          if ( action == Canvas.LEFT ) {
            // The level picker wraps between 1 and maxLevel. With maxLevel 7, right from 7 gives 1
            // and left from 1 gives 7.
            selectedLevel=(selectedLevel>1) ? selectedLevel-1 : maxLevel;
            setMenuState(1);
          }
          if ( action == Canvas.RIGHT ) {
            selectedLevel=(selectedLevel<maxLevel) ? selectedLevel+1 : 1;
            setMenuState(1);
          }
        }
        if ( menuIndex==4 ) {
          if ( action == Canvas.LEFT ) {
            // Volume stops at 0 and maxVolume instead of wrapping.
            volume=(volume>0) ? volume-1 : 0;
            setMenuState(1);
          }
          if ( action == Canvas.RIGHT ) {
            volume=(volume<maxVolume) ? volume+1 : maxVolume;
            setMenuState(1);
          }
        }
      }
    }
    /**
     * Draws the credit lines in state 3 and the item list with current values in state 1. Other
     * states draw no items.
     */
    private void drawMenuItems(Graphics g) {
      if(menuState==3){
        // draw credits screen
        g.setFont(font);
        g.setColor(205,230,170); // greenish shades
        g.drawString("programmed by:", menuTextX-10, menuItemY[0], Graphics.TOP | Graphics.LEFT );
        g.drawString("Tom Hansen, ", menuTextX-10, menuItemY[1], Graphics.TOP | Graphics.LEFT );
        g.drawString("Erik Lind", menuTextX-10, menuItemY[2], Graphics.TOP | Graphics.LEFT );
        g.drawString("Graphics by:", menuTextX-10, menuItemY[3], Graphics.TOP | Graphics.LEFT );
        g.drawString("Nils Berg", menuTextX-10, menuItemY[4], Graphics.TOP | Graphics.LEFT );
        g.drawString("(c) 2003 Pixelware", menuTextX-10, menuItemY[5], Graphics.TOP | Graphics.LEFT );
        return;
      }
      if(menuState==1){
        // draw main menu items
        g.setFont(font);        
        for ( int i = 0; i < menuItems.length; i++ ) {
          // highlight selected entry
          if ( i == menuIndex ) {
            g.setColor(0,255,0);
          } else {
            g.setColor(205,230,170);
          }
          // Picker, sound and volume rows get their current value appended to the label.
          String label = menuItems[i];
          switch (i) {
            case 2:
              label += String.valueOf( selectedLevel );
              break;
            case 3:
              if (soundOn)
                label += onLabel;
              else
                label += offLabel;
              break;
            case 4:
              label += String.valueOf( volume );
              break;
            default:
              break;
          }
          g.drawString(label, menuTextX, menuItemY[i], Graphics.TOP | Graphics.LEFT);
        }
        return;
      }
    }
    /**
     * The labels and the panel are drawn once per menuDirty reset, but the items are drawn on
     * every call.
     */
    protected void drawMenu(Graphics g) {
      g.setClip(0,0,getWidth(),getHeight());
      if(!menuDirty){
        g.setFont(font);
        g.setColor(0,0,0);
        g.setColor(200,200,230);
        menuDirty = true;
        // With the menu closed, the left soft key reads "Menu" and the right "Close".
        if(menuState==0){
          g.drawString(menuLabel, leftLabelPos[0], leftLabelPos[1], Graphics.TOP | Graphics.LEFT );
          g.drawString(closeLabel, rightLabelPos[0], rightLabelPos[1], Graphics.TOP | Graphics.LEFT );
          return;
        }
        // The main list labels its soft keys "Select" and "Resume" and then falls through to the
        // panel.
        if(menuState==1){
          g.drawString(selectLabel, leftLabelPos[0], leftLabelPos[1], Graphics.TOP | Graphics.LEFT );
          g.drawString(resumeLabel, rightLabelPos[0], rightLabelPos[1], Graphics.TOP | Graphics.LEFT );              
        }
        // The exit prompt shows only its soft-key labels, with no panel.
        if(menuState==2){
          g.drawString(closeLabel, leftLabelPos[0], leftLabelPos[1], Graphics.TOP | Graphics.LEFT );
          g.drawString(backLabel, rightLabelPos[0], rightLabelPos[1], Graphics.TOP | Graphics.LEFT );              
          return;
        }
        // draw transparent panel
        DirectUtils.getDirectGraphics(g).setARGBColor(0xBB5555AA);
        // A semi-transparent rounded panel inset from the screen edges. On a 176 by 208 screen it
        // is 118 by 83 px, starting at x 26, y 60. In the credits state it is drawn without
        // relabelling the soft keys.
        g.fillRoundRect( panelPos[0]-2, panelPos[1], getWidth()-2*panelPos[0]-2, getHeight()-2*panelPos[1]-5, 15, 15);
        g.setColor(200,200,200);
        g.drawRoundRect( panelPos[0]-2, panelPos[1], getWidth()-2*panelPos[0]-2, getHeight()-2*panelPos[1]-5, 15, 15);
      }
      drawMenuItems(g);
    }    
  }

  /** Class for copy of the player. */
  class CopySprite extends Sprite {
    // column and row where the copy was split off
    int anchorCol;
    int anchorRow;
    
    /**
     * For arc k (0 to 3) and phase p (0 to 2), x sits at index k*6+p*2 and y right after it. Phase
     * 1 of the third arc reads indices 14 and 15, giving (9,-1).
     */
    final private int[] frameOffsets = { // offsets of the four arcs per phase
        -1, -1, -3, -2, -3, -1, 1, 6,   
        -1,  8, -1,  7,  7, 0, 9, -1,   
        12,  0,  8,  6, 10, 8, 13, 7 
    };
    final protected int maxStep = 3;    
    protected boolean moving = false; // do draw fx
    /**
     * Phase of the transfer effect, 0 to 2, advanced every 3 ticks.
     */
    protected int phase = 0;
    final private int maxPhase = 3;
    /**
     * Set while the copy stands on a block matching the player's, making its frames change faster.
     */
    private boolean fastMode=false;
    
    // jitter positions for drawing the dissolving pair
    protected int jitterX = 0;
    protected int jitterY = 0;
    protected int jitter2X = 0;
    protected int jitter2Y = 0;
    // rocking animation also driven by ticks
    final private int cycleLength = 5;
    /**
     * Rocking counter that bounces between 0 and cycleLength-1. It picks the dissolve and carry
     * sprite frames.
     */
    protected int cycle = 0;
    final private int cycleStep = 2;
    /**
     * Set at the top of a rocking cycle so the next bottom of the cycle picks new jitter offsets.
     */
    protected boolean jitterPending = false;
    protected boolean cycleUp = true;
    
    /**
     * Chooses the 8 px arc images over the 6 px ones in drawCopyFrame.
     */
    protected boolean bigSprite = false;

    CopySprite() {
      super();
    }
    
    /** Draw copy sprite. */
    protected void drawSprite(final Graphics screen) {
      // The copy's body comes from transImage, and the two arrowhead pieces from spriteSheet in 7
      // by 7 clips. slideStep shifts the source by 8 px per step.
      screen.setClip(posX, posY, TILE_W, TILE_H);
      screen.drawImage(transImage, posX-animFrame*TILE_W, posY, Graphics.TOP | Graphics.LEFT);
      screen.setClip(arrowPos[0], arrowPos[1], TILE_W-9, TILE_H-9);
      screen.drawImage(spriteSheet, arrowPos[0]-arrowOffset[0]-slideStep*8, arrowPos[1]-arrowOffset[1], Graphics.TOP | Graphics.LEFT);
      screen.setClip(arrowPos[2], arrowPos[3], TILE_W-9, TILE_H-9);
      screen.drawImage(spriteSheet, arrowPos[2]-arrowOffset[0]-slideStep*8, arrowPos[3]-arrowOffset[1], Graphics.TOP | Graphics.LEFT);
    }
    
    /** Check if sprite can move to given tile, not to be called outside tryMove**/    
    boolean canMoveTo(final int tileCol,final int tileRow) {
      // valid position on board
      if (!(tileCol>=0 && tileCol<=9 && tileRow>=0 && tileRow<=8)) {
        return false;
      }

      // the copy stays in the row or column where it was split off
      if(tileCol!=anchorCol && tileRow!=anchorRow) return false;

      // The copy may cross any cell, floor included, as long as it stays in its anchor row or
      // column. Anchor (4,2) allows (4,7) and (0,2) but not (5,3).
      return true;
    }
    
    /** Time-varying animations of the copy. */
    protected void updateSprite(){
      // Alignment and movement from Sprite run first, then the copy's own animation counters.
      super.updateSprite();
      if(fastMode){
        if((tickCount % fastFrameRate)==0){
          animFrame = (animFrame<3) ? animFrame+1 : 0;
        }                
      } else {
        if((tickCount % slowFrameRate)==0){
          animFrame = (animFrame<3) ? animFrame+1 : 0;
        }        
      }
      // Each effect phase lasts 3 ticks, so the whole effect ends after 9 ticks and clears moving.
      if((tickCount%3)==0){
        if(phase<2) phase++;
        else { moving=false; bigSprite=false; phase=0;}        
      }
      
      // rock the cycle counter up and down
      if((tickCount%2)==0){
        // The counter changes every 2 ticks, going 0 up to 4 and back, so a full sweep takes 16
        // ticks.
        if(cycle==(cycleLength-1)) copy.cycleUp=false;
        else if(cycle==0) copy.cycleUp=true;
        if(copy.cycleUp) cycle++;
        else cycle--;
      }
    }

    /** Draw a frame when copy is transmitted. */
    protected void drawCopyFrame(final Graphics screen) {
      // DirectGraphics is needed for the flipped drawImage calls.
      final DirectGraphics dg = DirectUtils.getDirectGraphics(screen);
      int x0,y0,x1,y1,u0,v0;
      // first arc
      x0=posX+frameOffsets[phase*2];
      y0=posY+frameOffsets[phase*2+1];

      if(bigSprite){
        screen.setClip(x0,y0, 8,8);
        u0=spriteOffset[0]+phase*8;
        v0=spriteOffset[1];
      } else {
        screen.setClip(x0,y0, 6,6);
        u0=smallArcOffset[0]+phase*6;
        v0=smallArcOffset[1];
      }
      dg.drawImage(spriteSheet, x0-u0, y0-v0, Graphics.TOP | Graphics.LEFT, 0);
      // mark as needed for redraw
      board.markAround((x0-MARGIN)/TILE_W,(y0-BOARD_TOP)/TILE_H);
      
      // second arc
      x1=posX+frameOffsets[phase*2+6];
      y1=posY+frameOffsets[phase*2+7];
      if(bigSprite){
        screen.setClip(x1,y1, 8,8);
        u0=spriteOffset[0]+phase*8;
        v0=spriteOffset[1];
        // Flipping mirrors the whole sheet, so the source y is mirrored too: a region at y 40 of
        // height 8 is found at sheetHeight-48 after the flip.
        v0=spriteSheet.getHeight() - v0 - 8;
      } else {
        screen.setClip(x1,y1, 6,6);
        u0=smallArcOffset[0]+phase*6;
        v0=smallArcOffset[1];
        v0=spriteSheet.getHeight() - v0 - 6;
      }
      dg.drawImage(spriteSheet, x1-u0, y1-v0, Graphics.TOP | Graphics.LEFT,DirectGraphics.FLIP_VERTICAL);
      // mark as needed for redraw
      board.markAround((x1-MARGIN)/TILE_W,(y1-BOARD_TOP)/TILE_H);
      
      // third arc
      x1=posX+frameOffsets[phase*2+12];
      y1=posY+frameOffsets[phase*2+13];
      if(bigSprite){
        screen.setClip(x1,y1, 8,8);
        v0=spriteOffset[1];
        u0=spriteOffset[0]+phase*8;
        // A horizontal flip mirrors the source x the same way, using the sheet width.
        u0=spriteSheet.getWidth() - u0 - 8;
      } else {
        screen.setClip(x1,y1, 6,6);
        v0=smallArcOffset[1];
        u0=smallArcOffset[0]+phase*6;
        u0=spriteSheet.getWidth() - u0 - 6;
      }
      dg.drawImage(spriteSheet, x1-u0, y1-v0, Graphics.TOP | Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);
      // mark as needed for redraw
      board.markAround((x1-MARGIN)/TILE_W,(y1-BOARD_TOP)/TILE_H);
      
      // fourth arc
      x1=posX+frameOffsets[phase*2+18];
      y1=posY+frameOffsets[phase*2+19];
      if(bigSprite){
        screen.setClip(x1,y1, 8,8);
        u0=spriteOffset[0]+phase*8;
        v0=spriteOffset[1];
        v0=spriteSheet.getHeight() - v0 - 8;
      } else {
        screen.setClip(x1,y1, 6,6);
        u0=smallArcOffset[0]+phase*6;
        v0=smallArcOffset[1];
        v0=spriteSheet.getHeight() - v0 - 6;
      }
      dg.drawImage(spriteSheet, x1-u0, y1-v0, Graphics.TOP | Graphics.LEFT,DirectGraphics.FLIP_VERTICAL);
      // mark as needed for redraw
      board.markAround((x1-MARGIN)/TILE_W,(y1-BOARD_TOP)/TILE_H);
    }
  }

  /** Class for player sprite. */
  class PlayerSprite extends Sprite {

    /**
     * Random offset of the shaking block piece drawn over the player in carry mode.
     */
    protected int shakeX = 0;
    protected int shakeY = 0;

    PlayerSprite() {
      super();
    }
    
    /** Draw player sprite. */
    protected void drawSprite(final Graphics screen) {
      // draw the carried block at the same position
      if(mode==CARRY_MODE){
        // In carry mode the held block is drawn first, under the player.
        screen.setClip(posX,posY, TILE_W,TILE_H);
        if(heldTile==TILE_EXIT) screen.drawImage(spriteSheet, posX-240, posY-16, Graphics.TOP | Graphics.LEFT);
        if(heldTile>=188 && heldTile<=TILE_BOUNCER_V) {
          // Codes 188 to 194 take sheet columns 18 to 21 in the 16 px row: 188 maps to x 288 and
          // 194 to x 336.
          screen.drawImage(spriteSheet, posX-TILE_W*(18+(heldTile-188)/2), posY-16, Graphics.TOP | Graphics.LEFT);
        } else {
          // Codes outside 188 to 194 come from the top row at x = code*8; code 12 comes from x 96.
          screen.drawImage(spriteSheet, posX-heldTile*TILE_W/2, posY, Graphics.TOP | Graphics.LEFT);
        }
      }
      
      // draw alien and arrow
      screen.setClip(posX,posY, TILE_W,TILE_H);
      // The body frame is chosen by animFrame along the player strip.
      screen.drawImage(spriteSheet, posX-playerOffset[0]-animFrame*TILE_W, posY-playerOffset[1], Graphics.TOP | Graphics.LEFT);
      //arrowhead
      screen.setClip(arrowPos[0], arrowPos[1], TILE_W-9, TILE_H-9);
      screen.drawImage(spriteSheet, arrowPos[0]-arrowOffset[0]-slideStep*8, arrowPos[1]-arrowOffset[1], Graphics.TOP | Graphics.LEFT);
      screen.setClip(arrowPos[2], arrowPos[3], TILE_W-9, TILE_H-9);
      screen.drawImage(spriteSheet, arrowPos[2]-arrowOffset[0]-slideStep*8, arrowPos[3]-arrowOffset[1], Graphics.TOP | Graphics.LEFT);
    }

    /** Check if sprite can step onto given position, not to be called outside. */
    protected boolean canMoveTo(final int tileCol,final int tileRow) {
      // valid position on board
      if (!(tileCol>=0 && tileCol<=9 && tileRow>=0 && tileRow<=8)) {
        // A step off the board plays the error sound in every mode.
        soundPlayer.requestSound(SoundPlayer.SOUND_ERROR);
        return false;
      }
      final int state = board.cells[tileRow * CELL_NUM_H + tileCol];
      boolean result = false;
      // Copy mode falls to the default branch and refuses every step, so the player stays put
      // while the copy walks.
      switch (mode) {
        case MOVE_MODE:
          // the blocks of an active pair cannot be entered
          if (board.active
              && ((tileCol==pairPositions[0] && tileRow==pairPositions[1])
                  || (tileCol==pairPositions[2] && tileRow==pairPositions[3])) ) {
            return false;
          }
          // In move mode any cell except empty floor can be entered, unless it is part of a pair
          // the board is busy with.
          result = (state!=TILE_FLOOR);
          break;
        case CARRY_MODE:
          // While carrying, only empty floor can be entered, which keeps the carried block from
          // being dropped onto another block.
          result = (state==TILE_FLOOR); // can drop block on empty floor
          break;
        default:
          break;
      }
      // Refused steps are silent in carry mode.
      if(!result && mode==MOVE_MODE) soundPlayer.requestSound(SoundPlayer.SOUND_ERROR);
      return result;
    }

    /** Sprite-specific animations, states, actions. */
    protected void updateSprite() {
      // Sprite.updateSprite moves the player first, so the solved check sees the new position.
      super.updateSprite();
      // finishing condition
      if (!levelSolved && isLevelSolved()) {
        // Solving the highest unlocked normal level saves the next one. With maxLevel 12, solving
        // 12 saves 13. Level 55 saves nothing.
        if(currentLevel>=maxLevel && currentLevel<55 && !scripted) {
          saveProgress(currentLevel+1);
        }
        // start animation
        frameIndex=0;
        // Starts the exit animation. Sprite updates stop until levelSolved is cleared.
        levelSolved=true;
        soundPlayer.requestSound(SoundPlayer.SOUND_LEVEL_END);
        return;
      }
      
      // In carry and copy mode the player's frames cycle at fixed rates instead of only while
      // walking.
      if(mode==CARRY_MODE && (tickCount % fastFrameRate)==0){
        animFrame = (animFrame<3) ? animFrame+1 : 0;          
      }

      if(mode==COPY_MODE && (tickCount % slowFrameRate)==0){
        animFrame = (animFrame<3) ? animFrame+1 : 0;          
      }

      // sliding tiles keep the player moving
      if(board.cells[col+row*CELL_NUM_H] == TILE_SLIDE){
        // While the cell under the player is a slide tile, each update tries another step in the
        // same direction.
        tryMove(direction);
        trapHit = true;
      } else trapHit = false;
    }
  }

  /** Sprite prototype has several features in common */
  public abstract class Sprite {
    protected int spriteId;           // 0 = player, 1 = copy
    protected int direction = Canvas.DOWN;     // default direction - down
    protected int pendingDir = 0;     // no keypress
    protected int spriteTicks = 0;    // time within position
    protected int waitTime = 100;     // duration in current position
    protected boolean aligned = true; // on tile grid

    protected int col;        // column on board grid
    protected int row;        // row on board grid
    protected int posX;       // position in display
    protected int posY;       // position in display
    protected int[] arrowPos;  // end points of the arrowhead
    protected int animFrame;  // frame in animation strip
    /**
     * Arrowhead slide offset, 0 to 3, each step shifting the source 8 px.
     */
    protected int slideStep;
    protected final int stepCountA;
    protected final int stepCountB;

    public Sprite() {
      stepCountA = 4;
      stepCountB = 4;
      arrowPos = new int[4];
    }
    
    /** Compute arrowhead position in given direction**/
    protected void computeArrowPos(final int[] A,final int d){
      // Fills A with the two arrowhead points for direction d. For UP at (56,64) they are (58,64)
      // and (64,64). Any other value leaves A unchanged.
      switch(d){
        case Canvas.UP:
          A[0] = posX + dirOffsets[0][0][0];
          A[1] = posY + dirOffsets[0][0][1];
          A[2] = posX + dirOffsets[0][1][0];
          A[3] = posY + dirOffsets[0][1][1];
          break;
        case Canvas.LEFT:
          A[0] = posX + dirOffsets[3][0][0];
          A[1] = posY + dirOffsets[3][0][1];
          A[2] = posX + dirOffsets[3][1][0];
          A[3] = posY + dirOffsets[3][1][1];
          break;
        case Canvas.RIGHT:
          A[0] = posX + dirOffsets[2][0][0];
          A[1] = posY + dirOffsets[2][0][1];
          A[2] = posX + dirOffsets[2][1][0];
          A[3] = posY + dirOffsets[2][1][1];
          break;
        case Canvas.DOWN:
          A[0] = posX + dirOffsets[1][0][0];
          A[1] = posY + dirOffsets[1][0][1];
          A[2] = posX + dirOffsets[1][1][0];
          A[3] = posY + dirOffsets[1][1][1];
          break;
        default:
          break;
      }
    }
    
    /** Move to given tile and set position and direction in tile. */
    protected void moveTo(final int tileCol, final int tileRow, final int d) {
      this.col = tileCol;
      this.row = tileRow;
      // Jumps straight to the tile's pixel position, so the sprite is aligned at once.
      this.posX = MARGIN + TILE_W * tileCol;
      this.posY = BOARD_TOP + TILE_H * tileRow;
      // The arrowhead uses the new direction d before it is stored.
      computeArrowPos(arrowPos,d);
      direction = d;
    }

    /** Try to move one tile into given direction. */
    protected boolean tryMove(final int d) {
      int tileCol = col;
      int tileRow = row;

      // The target is the neighbouring cell. A non-direction value returns false without turning
      // the sprite.
      switch (d) {
        case Canvas.UP:
          tileRow--;
          break;
        case Canvas.LEFT:
          tileCol--;
          break;
        case Canvas.RIGHT:
          tileCol++;
          break;
        case Canvas.DOWN:
          tileRow++;
          break;
        default:
          return false;
      }
      
      // Each subclass applies its own rules: board cells for the player, the anchor line for the
      // copy.
      boolean ok = canMoveTo(tileCol, tileRow);
      if (ok) {

        // Any successful player step re-enables teleporting.
        if(spriteId==0) teleported = false;
        
        // When the copy steps in copy mode, the block under the player is compared with the one at
        // the target, folding codes of 80 or more down by 80 as pairMatches does. A match replays
        // the effect, plays the split sound and speeds up the copy's frames.
        if(spriteId==1 && mode==COPY_MODE){
          int currentTile = board.cells[player.col+player.row*CELL_NUM_H];
          int nextTile = board.cells[tileCol+tileRow*CELL_NUM_H];
          if(currentTile<TILE_FLOOR && nextTile<TILE_FLOOR &&
             (player.col!=tileCol || player.row!=tileRow)){
            int t1 = currentTile>=80 ? currentTile-80 : currentTile;
            int t2 = nextTile>=80 ? nextTile-80 : nextTile;
            if(t1==t2){
              copy.phase=0;
              copy.moving=true;
              soundPlayer.requestSound(SoundPlayer.SOUND_SPLIT);
              copy.fastMode=true; // the copy found a matching block
            } else copy.fastMode=false;
          } else {
            copy.fastMode=false;
          }
        }
        // The player plays the move sound on each step to a different cell.
        if(spriteId==0 && (col!=tileCol || row!=tileRow)) {
          soundPlayer.requestSound(SoundPlayer.SOUND_MOVE);
        }
        // leaving a crumbling block
        if(board.cells[row * CELL_NUM_H + col] == TILE_CRUMBLE
            && spriteId==0){
          // When the player leaves a crumbling cell, any running board move ends, and that cell is
          // passed to board.beginMove(false) through the first pair slot.
          if(board.active) board.endMove();
          pairPositions[0] = player.col;
          pairPositions[1] = player.row;
          board.beginMove(false);
        }
        // The grid position changes at once. animate then moves the pixels 2 px per tick, so a 16
        // px tile takes 8 ticks.
        col = tileCol;
        row = tileRow;
      }
      // The direction is updated even when the step is refused, so the sprite turns toward the
      // key.
      direction = d;
      return ok;
    }

    /** Apply position changes on the screen. */
    protected void updateAligned() {
      // Aligned means the pixel position equals the grid cell's position.
      aligned = (MARGIN+col*TILE_W-posX==0 && BOARD_TOP+row*TILE_H-posY==0);
      
      
      if(aligned){
        // The player reaching a teleporter is beamed to the next teleporter in index order,
        // wrapping from 89 to 0. With teleporters at 15 and 72, from 72 it lands on 15. With one
        // teleporter the scan comes back to the same cell.
        if(board.cells[row * CELL_NUM_H + col] == TILE_TELEPORTER
            && !teleported && spriteId==0){
          board.markAround(col, row);
          teleported=true;
          int num = row * CELL_NUM_H + col;
          // jump to the next teleporter, wrapping around the map
          do{
            num++;
            if(num==CELL_NUM_H*CELL_NUM_V) num = 0;
          } while (board.cells[num]!=TILE_TELEPORTER);
          // moveTo leaves the sprite aligned on the target, and teleported stays set so that
          // landing does not beam again.
          moveTo( num%CELL_NUM_H, num/CELL_NUM_H, direction);
          soundPlayer.requestSound(SoundPlayer.SOUND_WARP);
        }
        // An aligned sprite keeps moving while the key is still held or a move is queued. A queued
        // direction takes precedence over the current one.
        if(aligned && (!keyReleasedFlag || pendingDir!=0)){ // ready to get keypress
          if(pendingDir!=0){
            // A successful step makes the sprite unaligned, which starts its pixel movement in
            // animate.
            if(tryMove(pendingDir)) aligned=false;  // memorized keypress
            pendingDir=0; // reset!
          } else {
            if(tryMove(direction)) aligned=false; // same direction
          }
        }
      }
    }

    /** Move sprite to new location. */
    protected void animate() {
      // Moves an unaligned sprite 2 px per call, runs the idle frame and arrowhead animations, and
      // recomputes the arrowhead.
      final int[] tmp = new int[4];
      if (!aligned) {
        // move un-aligned sprite
        spriteTicks = 0;
        slideStep = 0;
        // Moving resets the idle timers. The next arrowhead slide waits 50+nextInt()%80 ticks,
        // which ranges from -29 to 129.
        waitTime = 50+random.nextInt()%80;
        switch (direction) {
          case Canvas.UP:
            posY -= 2;
            break;
          case Canvas.LEFT:
            posX -= 2;
            break;
          case Canvas.RIGHT:
            posX += 2;
            break;
          case Canvas.DOWN:
            posY += 2;
            break;
          default:
            break;
        }
        // The walking frame changes every idleRate ticks.
        if ((tickCount % idleRate)==0) {
          animFrame = (animFrame < 3) ? animFrame + 1 : 0;
        }        
      }
      // show idle animation in a random basis
      if ((random.nextInt()%jitterChance)==0) {
        // Random idle frame change, roughly once in jitterChance updates.
        animFrame = (animFrame < 3) ? animFrame + 1 : 0;
      }
      // slide the arrowhead out and back while idle facing up or down
      if ((spriteTicks > waitTime) && (direction==Canvas.UP || direction==Canvas.DOWN)) {
        // When idle longer than waitTime and facing up or down, slideStep grows to 3, one step per
        // slideRate ticks.
        if(waitTime>0){
          if(slideStep<3){
            if(spriteTicks%slideRate==0) slideStep++;
          } else {
            // A waitTime of -1 marks the return phase, in which slideStep shrinks back to 0.
            waitTime=-1;
          }
        } else {
          if(slideStep>0){
            if(spriteTicks%slideRate==0) slideStep--;
          } else {
            spriteTicks=0;
            // Back at 0, the idle counter restarts with a new random wait.
            waitTime=1+random.nextInt()%100;
          }
        }
      }

      // place the arrowhead relative to the sprite position
      computeArrowPos(tmp, direction);
      // tmp first takes the difference from the old points, which is then added back, so arrowPos
      // ends up equal to the recomputed points.
      for(int i=0;i<4;i++){
        tmp[i] -= arrowPos[i] ;
        arrowPos[i]+=tmp[i];
      }
    }

    /** Do the state changes of the various sprites. */
    protected void updateSprite() {
      // Sprites freeze during the exit animation.
      if (!levelSolved) {
        updateAligned();
        animate();
      }
    }

    /** check if sprite can move to given location and return true then. */
    abstract boolean canMoveTo(int tileCol, int tileRow);

    /** Draw sprite with actual state. */
    abstract void drawSprite(Graphics screen);
  }
}
