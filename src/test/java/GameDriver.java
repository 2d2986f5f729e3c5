import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts GameMidlet headless in MicroEmulator, as the phone would, and presses keys on its canvas.
 * Each test class runs in a JVM of its own (see the pom), so every class starts a fresh game.
 */
public class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int NUM5 = Canvas.KEY_NUM5;

    static GameCanvas game;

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
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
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
        game.keyPressed(key);
        sleep(30);
        game.keyReleased(key);
        sleep(120);
    }

    // holds a direction key for the given number of game ticks
    static void hold(int key, int ticks) {
        game.keyPressed(key);
        sleep(ticks * GameCanvas.frameDelay + GameCanvas.frameDelay / 2);
        game.keyReleased(key);
        sleep(2 * GameCanvas.frameDelay);
    }

    static void waitState(int state) {
        waitFor("screen state " + state, () -> GameCanvas.screenState == state, 10000);
    }

    static void waitIdle() {
        waitFor("the map with no script running", () -> GameCanvas.screenState == 11 && GameCanvas.phase == 5, 15000);
    }

    // main menu: the selected entry, then confirm
    static void chooseMainMenu(int entry) {
        while (game.slotMenu.getSelected() != entry) {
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
