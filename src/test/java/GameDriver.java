import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts GameMidlet headless in MicroEmulator, as the phone would, and presses keys on its canvas.
 * Each test class runs in a JVM of its own (see the pom), so every class starts a fresh game.
 */
public class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int NUM5 = Canvas.KEY_NUM5;

    static GameCanvas game;
    // the emulator's display: keys go through its event thread, as the phone delivers them
    static DisplayAccess display;

    static void boot() {
        if (game != null) {
            return;
        }
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
                "--rms", "memory", "--appclassloader", "system", "GameMidlet" }));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the main menu", () -> GameMidlet.game != null && GameCanvas.screenState == 101, 30000);
        game = GameMidlet.game;
        display = MIDletBridge.getMIDletAccess(GameMidlet.instance).getDisplayAccess();
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what + " in screen state "
                    + GameCanvas.screenState + ", script phase " + GameCanvas.phase + ", battle phase " + GameCanvas.battlePhase);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        display.keyPressed(key);
        sleep(30);
        display.keyReleased(key);
        sleep(150);
    }

    // one step on the map: the key is released as soon as the player has moved or the screen changed
    static void step(int key) {
        int x = GameCanvas.player.x, y = GameCanvas.player.y;
        display.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        while (GameCanvas.player.x == x && GameCanvas.player.y == y && GameCanvas.screenState == 11
                && System.currentTimeMillis() < end) {
            sleep(2);
        }
        display.keyReleased(key);
        waitFor("the key release", () -> !GameCanvas.dirUp && !GameCanvas.dirDown && !GameCanvas.dirLeft && !GameCanvas.dirRight, 1000);
        sleep(GameCanvas.frameDelay);
    }

    // steps diagonally towards a pixel position until it is reached, a unit is bumped or the screen changes
    static void walkTo(int x, int y) {
        for (int i = 0; i < 60 && GameCanvas.screenState == 11; i++) {
            int dx = x - GameCanvas.player.x, dy = y - GameCanvas.player.y;
            if (Math.abs(dx) < 4 && Math.abs(dy) < 2) {
                return;
            }
            int focus = game.focusIndex;
            step(dx >= 0 ? (dy >= 0 ? RIGHT : UP) : (dy >= 0 ? DOWN : LEFT));
            if (game.focusIndex > 0 && game.focusIndex != focus) {
                return;
            }
        }
    }

    // walks to a unit until the player bumps into it, which gives it the focus
    static void walkToUnit(int id) {
        Enemy unit = game.findSpriteById(id);
        for (int i = 0; i < 5 && game.focusIndex != id && GameCanvas.screenState == 11; i++) {
            walkTo(unit.x, unit.y);
        }
    }

    static void waitState(int state) {
        waitFor("screen state " + state, () -> GameCanvas.screenState == state, 10000);
    }

    static void waitIdle() {
        waitFor("the map with no script running", () -> GameCanvas.screenState == 11 && GameCanvas.phase == 5, 15000);
    }

    // main menu: the selected entry, then confirm
    static void chooseMainMenu(int entry) {
        while (game.mainMenu.getSelected() != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void newGame() {
        boot();
        chooseMainMenu(0);
        waitIdle();
    }
}
