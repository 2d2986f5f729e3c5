/*
 * Checks the start screens, with each test calling boot() again so that none of them depends on
 * another. States 101 and 102 are the two screens the asserts expect: the main menu, and the text
 * screen that help and about share.
 */
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest extends GameDriver {
    @Test
    @Order(1)
    void splashReachesTheMainMenu() {
        // After boot the loading sprite is gone and state 101 shows a main menu with 5 entries.
        boot();
        assertEquals(101, GameCanvas.screenState);
        assertNull(game.loadingSprite);
        assertNotNull(game.mainMenu);
        assertEquals(5, game.mainMenu.items.length);
    }

    @Test
    @Order(2)
    void loadEntryIsDisabledWithoutASave() {
        boot();
        assertFalse(game.hasSave);
        // Without a save the load entry, index 1, is disabled, and choosing it leaves the state at
        // 101.
        assertEquals(1, game.mainMenu.disabledIndex);
        chooseMainMenu(1);
        assertEquals(101, GameCanvas.screenState);
    }

    @Test
    @Order(3)
    void helpAndAboutShowTheirTextAndGoBack() {
        boot();
        chooseMainMenu(2);
        assertEquals(102, GameCanvas.screenState);
        // The help text is kept so it can be compared with the about text, which is shown through
        // the same helpMenu.
        String[] help = game.helpMenu.items;
        press(SOFT_RIGHT);
        assertEquals(101, GameCanvas.screenState);
        chooseMainMenu(3);
        assertEquals(102, GameCanvas.screenState);
        // Only the about text contains this string, so the two entries really load different text.
        assertTrue(String.join("", game.helpMenu.items).contains("000-00000000"));
        assertFalse(String.join("", help).contains("000-00000000"));
        press(SOFT_RIGHT);
        assertEquals(101, GameCanvas.screenState);
    }

    @Test
    @Order(4)
    void exitDisposesBothPlayersAndEndsTheMidlet() {
        boot();
        while (game.mainMenu.getSelected() != 4) {
            press(DOWN);
        }
        press(FIRE);
        // Exiting clears GameMidlet.instance within 5000 ms and leaves the music player null.
        waitFor("the MIDlet to end", () -> GameMidlet.instance == null, 5000);
        assertNull(game.bgMusic.player);
    }
}
