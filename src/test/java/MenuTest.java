/*
 * Drives one game through its menus, with every test continuing from the screen and data the test
 * before it left. The game is only created in the first test, and the order annotations keep the
 * tests in sequence. openBag and pauseMenu share one pattern: open a menu, wait for its state,
 * move the cursor until the menu reports the wanted index, then confirm. Later tests depend on
 * earlier ones. The load in test 8 finds the item count that test 2 spent and the position test 7
 * saved, and test 9 reloads that same save.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// one game: the bag's screens, then the pause menu, save and load, settings and interruptions
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest extends GameDriver {
    /**
     * Bag entry indices that openBag steps through with RIGHT until the bag menu's selection
     * equals one of them.
     */
    static final int ATTRIBUTES = 0, ITEMS = 1, SKILLS = 2, SCROLL = 3, SYSTEM = 4;

    /**
     * Every caller then waits on its own screen's state, because the FIRE press here only confirms
     * the entry.
     */
    static void openBag(int entry) {
        waitIdle();
        press(SOFT_RIGHT);
        waitState(16);
        // The cursor moves one entry per RIGHT press, so the loop ends as soon as getSelected
        // matches the wanted index.
        while (game.bagMenu.getSelected() != entry) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /**
     * Same pattern as openBag, but the pause menu is opened with SOFT_LEFT and moved with DOWN.
     */
    static void pauseMenu(int entry) {
        waitIdle();
        press(SOFT_LEFT);
        waitState(18);
        while (game.itemMenu.getSelected() != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    @Order(1)
    void theAttributesScreenEquipsTheSwordInTheWeaponSlot() {
        // Only this test starts a new game, and every later test in the class runs on the state it
        // leaves behind.
        newGame();
        int attack = game.roleAttack[0];
        openBag(ATTRIBUTES);
        waitState(20);
        // Two DOWN presses move the equip cursor from the first slot to slot 2, as the next
        // assertion checks.
        press(DOWN);
        press(DOWN);
        assertEquals(2, game.equipSlot);
        // RIGHT puts item 1 into member 0's slot 2, and that item adds exactly 50 to the attack
        // read before the bag was opened.
        press(RIGHT);
        assertEquals(1, GameCanvas.equipped[0][2]);
        assertEquals(attack + 50, game.roleAttack[0]);
        // LEFT takes the item off again and the attack returns to its earlier value, so equipping
        // must not change the base stat.
        press(LEFT);
        assertEquals(attack, game.roleAttack[0]);
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);
        waitIdle();
    }

    @Test
    @Order(2)
    void aPotionFromTheBagHealsTheChosenMember() {
        // Starting from 100 HP leaves room for the heal: the potion brings member 0 to 200, and
        // item 0's count is then 0.
        GameCanvas.roleHp[0] = 100;
        openBag(ITEMS);
        waitState(23);
        press(FIRE);
        waitState(22);
        press(FIRE);
        waitState(23);
        assertEquals(200, GameCanvas.roleHp[0]);
        assertEquals(0, GameCanvas.itemCounts[0]);
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);
    }

    @Test
    @Order(3)
    void theSkillListShowsTheLearnedSkillsAndTheirDescriptions() {
        openBag(SKILLS);
        waitState(37);
        // The list holds skill names 0 and 2 in its first two rows, so learned skills are packed
        // together and skill 1 is not among them.
        assertEquals(GameCanvas.skillNames[0], game.skillMenu.items[0]);
        assertEquals(GameCanvas.skillNames[2], game.skillMenu.items[1]);
        press(DOWN);
        // Confirming the second row, skill 2, shows actionMessages[2] as its description.
        press(FIRE);
        waitState(14);
        assertEquals(GameCanvas.actionMessages[2], game.battleMenu.items[0]);
        press(FIRE);
        waitState(37);
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);
    }

    @Test
    @Order(4)
    void theScrollShowsTheQuestNote() {
        openBag(SCROLL);
        waitState(14);
        assertEquals("\u627e\u5230\u6751\u6c11\u3002", game.battleMenu.items[0]);
        press(FIRE);
        waitState(16);
        press(SOFT_RIGHT);
        waitIdle();
    }

    @Test
    @Order(5)
    void continueClosesThePauseMenu() {
        pauseMenu(0);
        waitState(11);
        // Continue leaves no pause menu behind: itemMenu is set back to null.
        assertNull(game.itemMenu);
    }

    @Test
    @Order(6)
    void settingsSwitchSoundAndVibrationAndKeepThemInTheStore() throws Exception {
        pauseMenu(3);
        waitState(75);
        // The first FIRE turns flag 0 from 1 to 0, and the row's label ends with onOffLabels[1].
        press(FIRE);
        assertEquals(0, GameCanvas.soundFlags[0]);
        assertTrue(game.optionsMenu.items[0].endsWith(GameCanvas.onOffLabels[1]));
        press(DOWN);
        press(FIRE);
        assertEquals(0, GameCanvas.soundFlags[1]);
        // The switch is written straight away: record 1 of store "ST" already holds both flags as
        // bytes 0 and 0.
        RecordStore store = RecordStore.openRecordStore("ST", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(0, saved[0]);
        assertEquals(0, saved[1]);
        // with sound off the music is not started
        game.bgMusic.stop();
        // With flag 0 off, play(false) must not leave the player in Player.STARTED.
        game.bgMusic.play(false);
        assertFalse(game.bgMusic.player.getState() == javax.microedition.media.Player.STARTED);
        // FIRE, UP, FIRE turns both flags back to 1, so the later tests run with sound and
        // vibration on.
        press(FIRE);
        press(UP);
        press(FIRE);
        assertEquals(1, GameCanvas.soundFlags[0]);
        assertEquals(1, GameCanvas.soundFlags[1]);
        press(SOFT_RIGHT);
        waitState(18);
        press(SOFT_RIGHT);
        waitIdle();
    }

    @Test
    @Order(7)
    void savingWritesTheRecordAndTheMainMenuThenOffersTheLoad() {
        // Entry 1 saves the game and shows a message on the battleMenu screen before the game
        // returns to idle.
        pauseMenu(1);
        waitState(14);
        assertEquals("\u6e38\u620f\u5df2\u4fdd\u5b58", game.battleMenu.items[0]);
        waitIdle();
        assertTrue(game.hasSaveRecord());
        pauseMenu(4);
        waitState(101);
        assertTrue(game.hasSave);
        // Once a save exists, the main menu's disabledIndex is -1 and no entry is greyed out;
        // without a save it is 1, as StartTest shows.
        assertEquals(-1, game.mainMenu.disabledIndex);
    }

    @Test
    @Order(8)
    void loadingTheSaveReturnsToTheSavedMap() {
        // The position is read before loading. Test 7 saved here, so loading must put the player
        // back at the same x.
        int x = GameCanvas.player.x;
        chooseMainMenu(1);
        waitIdle();
        assertEquals("/map1.s", game.currentMap);
        assertEquals(x, GameCanvas.player.x);
        // The 0 spent in test 2 was saved and comes back with the load.
        assertEquals(0, GameCanvas.itemCounts[0]);
    }

    @Test
    @Order(9)
    void continueLastReloadsTheSave() {
        // The step and the 99 coins happen after the save, so reloading it through pause entry 2
        // must undo them.
        step(RIGHT);
        game.coins = 99;
        pauseMenu(2);
        waitIdle();
        // 30 is the coin count that was saved.
        assertEquals(30, game.coins);
    }

    @Test
    @Order(10)
    void anInterruptionStopsTheMusicAndOpensThePauseMenu() {
        Form call = new Form("call");
        // Covering the canvas with another screen stands in for a call: the game goes to state 18,
        // with 11 queued in nextState for when it resumes.
        GameMidlet.display.setCurrent(call);
        waitState(18);
        assertEquals(11, game.nextState);
        GameMidlet.display.setCurrent(game);
        waitFor("the canvas to be shown again", () -> game.isShown(), 3000);
        // SOFT_RIGHT leaves the state-18 menu and reaches the queued state 11.
        press(SOFT_RIGHT);
        waitState(11);
    }

    @Test
    @Order(11)
    void anInterruptionWithNoMusicPlayerNeitherThrowsNorSpins() {
        // as on a phone that could not make the player: it is null
        game.bgMusic.dispose();
        GameMidlet.display.setCurrent(new Form("call"));
        waitState(18);
        GameMidlet.display.setCurrent(game);
        waitFor("the canvas to be shown again", () -> game.isShown(), 3000);
        // The pause gives any thread that tried to start the music time to appear in the stack
        // traces checked below.
        sleep(300);
        // no thread is left retrying to start the music
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(
                trace -> java.util.Arrays.stream(trace).anyMatch(f -> f.getClassName().equals("MusicPlayer"))));
        press(SOFT_RIGHT);
        waitState(11);
    }
}
