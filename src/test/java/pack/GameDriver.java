package pack;

import static org.junit.Assert.fail;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet headless, as the phone does, and presses its keys. */
public abstract class GameDriver {
    /**
     * Negative codes are the arrows, FIRE and soft keys; digit keys are sent as their characters,
     * as in unlockAllLevels.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static BlockPuzzleCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void startMidlet() throws Exception {
        // Tests read the game's static fields directly, so its classes must load through the
        // test's own class loader.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "pack.Mindpanic"});
        midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        // getCurrent stays null until the MIDlet has shown its canvas.
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (BlockPuzzleCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the MIDlet and waits for the title, then a key opens the main menu. */
    static void openMainMenu() throws Exception {
        startMidlet();
        waitFor("the title", () -> (Integer) get(canvas, "titleY") == 0);
        press(DOWN);
        waitFor("the main menu", () -> BlockPuzzleCanvas.menu.menuState == 1);
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Thirty seconds in all, checked every 5 ms.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Lets the game's timer run the given number of ticks. */
    static void waitTicks(int ticks) throws Exception {
        // seen[0] is the last tick count read and seen[1] the changes counted; an array, since the
        // lambda cannot assign locals. A poll that misses a tick counts one change, so this waits
        // at least the given ticks.
        final int[] seen = {BlockPuzzleCanvas.tickCount, 0};
        waitFor(ticks + " ticks", () -> {
            int now = BlockPuzzleCanvas.tickCount;
            if (now != seen[0]) {
                seen[0] = now;
                seen[1]++;
            }
            return seen[1] >= ticks;
        });
    }

    static void press(int key) {
        // Calls the canvas directly on the test thread, with release right after press.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Plays keys as a player does, each once the board stands still: U D L R, F for FIRE, P for the '1' key. */
    static void play(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            // Two ticks first, so a move begun by the previous key is under way before stillness
            // is checked.
            waitTicks(2);
            waitFor("the board to stand still", () -> BlockPuzzleCanvas.player.aligned && !board().active
                    && (BlockPuzzleCanvas.copy.aligned || (Integer) get(canvas, "mode") != 1));
            // Any other letter, P included, sends '1'.
            press(c == 'U' ? UP : c == 'D' ? DOWN : c == 'L' ? LEFT : c == 'R' ? RIGHT : c == 'F' ? FIRE : '1');
        }
    }

    /** Moves the main menu's highlight down to the given item. */
    static void select(int item) throws Exception {
        // At most six presses, one full turn of the six items.
        for (int i = 0; i < 6 && (Integer) get(BlockPuzzleCanvas.menu, "menuIndex") != item; i++) {
            press(DOWN);
        }
    }

    static int selectedLevel() throws Exception {
        return (Integer) get(BlockPuzzleCanvas.menu, "selectedLevel");
    }

    /** Typing 1, 2, 3 unlocks all levels from the next key on. */
    static void unlockAllLevels() {
        press('1');
        press('2');
        press('3');
    }

    /** Chooses a level in the menu's Level item. */
    static void chooseLevel(int level) throws Exception {
        // State 0 is play; the left soft key opens the menu from there.
        if (BlockPuzzleCanvas.menu.menuState == 0) {
            press(SOFT_LEFT);
        }
        select(2);
        // At most 55 presses, one per level, as RIGHT wraps from the last unlocked level to 1.
        for (int i = 0; i < 55 && selectedLevel() != level; i++) {
            press(RIGHT);
        }
        press(SOFT_LEFT);
    }

    /** Chooses a level and, for one with a tutorial, leaves the tutorial with FIRE once it has begun. */
    static void playLevel(int level) throws Exception {
        chooseLevel(level);
        // Levels 1 to 8 begin with a tutorial.
        if (level < 9) {
            // FIRE is sent only once the script has taken its first steps.
            waitFor("the tutorial's first steps", () -> BlockPuzzleCanvas.scripted && canvas.scriptIndex > 2);
            press(FIRE);
        }
        waitFor("level " + level, () -> !BlockPuzzleCanvas.scripted && BlockPuzzleCanvas.currentLevel == level);
    }

    static void waitForPlayer(int col, int row) throws Exception {
        waitFor("the player at " + col + "," + row, () -> BlockPuzzleCanvas.player.aligned
                && BlockPuzzleCanvas.player.col == col && BlockPuzzleCanvas.player.row == row);
    }

    static boolean solved() throws Exception {
        return (Boolean) get(canvas, "levelSolved");
    }

    static Sound[] sounds() throws Exception {
        return (Sound[]) get(get(canvas, "soundPlayer"), "sounds");
    }

    static Level board() throws Exception {
        return (Level) get(canvas, "board");
    }

    static int cell(int x, int y) throws Exception {
        // Boards are 10 cells wide, stored row by row: cell(3, 4) is index 43.
        return board().cells[y * 10 + x];
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields the owner's own class declares, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
