/*
 * Plays one game over the first map in order, each test going on from where the previous one left
 * the player, so position, coins and focus carry over. It covers the new-game setup, stepping and
 * the camera, a tile event script, talking, the innkeeper's pay choice, the door to a second area
 * and the flag tile that starts the card puzzle.
 */
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

// one game, played in order: new game, walking, a map event, talking, the pay choice, a new area
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapTest extends GameDriver {
    @Test
    @Order(1)
    void newGameBuildsThePartyAndTheFirstArea() {
        // boot runs first so the main menu's music can be kept and compared after newGame.
        boot();
        MusicPlayer menuMusic = game.bgMusic;
        newGame();
        // Starting values: one member at pixel (48,48), 30 coins, one each of the first two items,
        // and skills 0 and 2 learned.
        assertEquals(1, GameCanvas.party.size());
        assertEquals(0, GameCanvas.player.kind);
        assertEquals(5, GameCanvas.charList.size());
        assertEquals(48, GameCanvas.player.x);
        assertEquals(48, GameCanvas.player.y);
        assertEquals("\u6d4b\u8bd5\u6751", game.enemyName);
        assertEquals(30, game.coins);
        assertEquals(1, GameCanvas.itemCounts[0]);
        assertEquals(1, GameCanvas.itemCounts[1]);
        assertEquals(0, game.learnedSkills[0][0]);
        assertEquals(2, game.learnedSkills[0][1]);
        assertEquals(1, game.variableValue("s"));
        // the area's own music replaces the menu music
        assertNotNull(game.bgMusic);
        assertNotSame(menuMusic, game.bgMusic);
    }

    @Test
    @Order(2)
    void walkingMovesThePlayerAndTheCameraFollows() {
        // One step right moves the player from (48,48) to (52,50) and sets facing to 8; three
        // steps make cameraX negative.
        step(RIGHT);
        assertEquals(52, GameCanvas.player.x);
        assertEquals(50, GameCanvas.player.y);
        assertEquals(8, GameCanvas.player.facing);
        step(RIGHT);
        step(RIGHT);
        assertTrue(GameCanvas.cameraX < 0, "camera x " + GameCanvas.cameraX);
    }

    @Test
    @Order(3)
    void mapEventShowsItsMessageAndPansTheCamera() {
        // the third step started on the event's tile (4,4)
        waitState(14);
        assertEquals("\u673a\u5173\u542f\u52a8\u3002", game.battleMenu.items[0]);
        // Kept to check that the pan comes back to where it started.
        int cameraX = GameCanvas.cameraX;
        // then a silent pause, the wall at (5,5) taken away, a pan and particles
        waitFor("the pause", () -> GameCanvas.screenState == 14 && game.battleMenu == null, 3000);
        waitState(15);
        // Layer 1 of cell (5,5) is emptied by the script.
        assertEquals(0, game.getMapCell(5, 5, 1));
        waitFor("the pan to go right", () -> GameCanvas.cameraX < cameraX, 3000);
        waitFor("the particles", () -> game.effects.size() > 0, 3000);
        waitIdle();
        waitFor("the particles to finish", () -> game.effects.size() == 0, 3000);
        assertEquals(cameraX, GameCanvas.cameraX);
        // Tile (4,4) has index 4 * 24 + 4 = 100; it is no longer found, so the event runs only
        // once.
        assertEquals(-1, game.findTileIndex(4 * 24 + 4));
    }

    @Test
    @Order(4)
    void bumpingIntoTheVillagerOpensItsDialog() {
        // Bumping into unit 1 gives it the focus and opens its dialog, state 12; later 5 opens the
        // same talk.
        walkToUnit(1);
        waitState(12);
        assertEquals("\u6751\u6c11", game.selectedName);
        assertEquals("\u4f60\u597d\u3002", GameCanvas.introLines[0]);
        press(FIRE);
        waitIdle();
        // the same talk again with 5, now that the villager has the focus
        press(NUM5);
        waitState(12);
        press(FIRE);
        waitIdle();
    }

    // walks left to the innkeeper, who stands still, and talks with 5
    private void askTheInnkeeper() {
        walkToUnit(2);
        press(NUM5);
        waitState(122);
    }

    @Test
    @Order(5)
    void payingThirtyGoldHealsThePartyAndWithoutGoldItIsRefused() {
        // State 122 is the innkeeper's choice; FIRE pays, taking coins from 30 to 0 and HP to the
        // maximum.
        askTheInnkeeper();
        GameCanvas.roleHp[0] = 1;
        press(FIRE);
        waitState(14);
        assertEquals(0, game.coins);
        assertEquals(GameCanvas.roleMaxHp[0], GameCanvas.roleHp[0]);
        waitIdle();
        GameCanvas.roleHp[0] = 1;
        press(NUM5);
        waitState(122);
        // With 0 coins the same choice is refused and HP stays at 1.
        press(FIRE);
        waitState(14);
        assertEquals("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", game.battleMenu.items[0]);
        assertEquals(0, game.coins);
        assertEquals(1, GameCanvas.roleHp[0]);
        waitIdle();
        press(NUM5);
        waitState(122);
        // DOWN picks the other answer, which leaves the coins as they are.
        press(DOWN);
        press(FIRE);
        waitIdle();
        assertEquals(0, game.coins);
    }

    @Test
    @Order(6)
    void theDoorLoadsTheNextArea() {
        // the door is tile (2,4); its script runs on the step that leaves it
        walkTo(2 * 16, 4 * 16 - 4);
        step(RIGHT);
        waitIdle();
        assertEquals("\u6d4b\u8bd5\u6751\u4e8c", game.enemyName);
        assertEquals(1, GameCanvas.charList.size());
        // The new area places the player at pixel (240,240).
        assertEquals(15 * 16, GameCanvas.player.x);
        assertEquals(15 * 16, GameCanvas.player.y);
        // the compass and the arcs' turn
        assertTrue(game.fullScreen);
        assertNotNull(game.aimImage);
        assertEquals(6, game.hoverIndex);
        assertEquals(6, GameCanvas.player.facing);
    }

    @Test
    @Order(7)
    void theFlagTileShowsItsTextsAndTheFifthStepStartsTheCardPuzzle() {
        // Three steps right reach the flag tile; each later re-entry, by stepping off and back on,
        // runs its next part: a second box with the card images as icons, then the card puzzle.
        step(RIGHT);
        step(RIGHT);
        step(RIGHT);
        waitState(14);
        assertEquals("\u4fe1\u606f", game.battleMenu.items[0]);
        press(FIRE);
        waitIdle();
        step(LEFT);
        step(RIGHT);
        waitState(14);
        assertEquals("\u9009\u62e9", game.battleMenu.items[0]);
        assertEquals(game.cardImages, game.battleMenu.icons);
        press(FIRE);
        waitIdle();
        step(LEFT);
        step(RIGHT);
        waitFor("the card puzzle", () -> game.cardPuzzle, 3000);
        assertNotNull(game.backgroundImage2);
        // The puzzle has seven card slots; a slot of 0 or more shows the first card on its route.
        assertEquals(7, game.cardSlot.length);
        waitFor("the first card to move along the route", () -> game.cardSlot[0] >= 0, 2000);
    }
}
