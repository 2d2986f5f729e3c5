/*
 * Plays one game through its battles in a fixed order: the order annotations run tests 1 to 10 in
 * turn, and each test starts from the state the one before it left, so running one test alone or
 * reordering them changes what it sees. Every command goes through one path: wait for the command
 * bar, step its selection with RIGHT, confirm with FIRE, and retry when a foe's turn takes the bar
 * away. casting() starts a fresh encounter only when the previous test has left the battle, so
 * tests 4 to 8 each run inside a battle.
 */
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

// one game: a scripted battle, then random encounters fought with each command
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest extends GameDriver {
    /**
     * Positions of the entries in fightMenu that command() selects; they must follow the order of
     * the bar's entries.
     */
    static final int ATTACK = 0, SKILL = 1, DEFEND = 2, ITEM = 3, FLEE = 4;

    static void heroTurn() {
        // fightMenu is checked for null before visible because it is null outside a hero's turn;
        // defending leaves it null, as test 6 asserts.
        waitFor("the hero's command bar", () -> GameCanvas.screenState == 19 && game.fightMenu != null
                && game.fightMenu.visible, 20000);
    }

    // a foe's turn takes the command bar away, so the command is given again until it has taken
    static void command(int entry, BooleanSupplier taken) {
        // Five tries, each giving taken one second to come true; after that the test fails with
        // the entry number.
        for (int attempt = 0; attempt < 5; attempt++) {
            heroTurn();
            Menu bar = game.fightMenu;
            // RIGHT steps one entry and wraps at the end of a wrapping bar, so every entry is
            // reached; the identity check stops the loop when a foe's turn replaces or drops the
            // bar.
            while (bar.getSelected() != entry && bar == game.fightMenu) {
                press(RIGHT);
            }
            press(FIRE);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (taken.getAsBoolean()) {
                    return;
                }
                sleep(20);
            }
        }
        fail("command " + entry + " was not taken");
    }

    /**
     * waitIdle first so that no script is running; LEFT is held down, not pressed, so the hero
     * keeps walking until an encounter starts.
     */
    static void encounter() {
        waitIdle();
        display.keyPressed(LEFT);
        waitFor("a random encounter", () -> GameCanvas.screenState == 19, 20000);
        display.keyReleased(LEFT);
        waitFor("the foes", () -> game.aliveEnemies != null, 2000);
    }

    // attacks the first living foe, again when a foe's turn has taken the target away; returns it
    static int attack() {
        // The first FIRE, inside command(), picks ATTACK and sets activeUnit to the target; the
        // second confirms it. Battle phase 52 or 53 shows the attack has begun; if neither comes
        // within a second, the target was lost and the command is given again.
        while (true) {
            command(ATTACK, () -> game.activeUnit != -1);
            int target = game.activeUnit;
            press(FIRE);
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (GameCanvas.battlePhase == 52 || GameCanvas.battlePhase == 53) {
                    waitFor("the hit", () -> game.activeUnit == -1 || game.showingResults, 5000);
                    return target;
                }
                sleep(10);
            }
        }
    }

    static void casting() {
        if (GameCanvas.screenState != 19 || game.showingResults) {
            encounter();
        }
    }

    static void winTheBattle() {
        // Attacks until the results show; foes becoming null then marks the return from the
        // battle.
        while (GameCanvas.screenState == 19 && !game.showingResults) {
            attack();
        }
        waitFor("the end of the battle", () -> GameCanvas.foes == null, 10000);
    }

    @Test
    @Order(1)
    void talkingToTheMartianStartsABattleWithNoEscapeAndItsScriptRunsAfterTheWin() {
        // Unit 3 is talked to with 5; state 12 is its dialog, and FIRE on it starts the battle.
        newGame();
        walkToUnit(3);
        press(NUM5);
        waitState(12);
        press(FIRE);
        waitState(19);
        assertEquals(6, GameCanvas.foes[0].kind);
        assertEquals(3, GameCanvas.foes.length);
        assertFalse(game.escapeAllowed);
        winTheBattle();
        // Escape is allowed again once the battle is won.
        assertTrue(game.escapeAllowed);
        waitState(14);
        assertEquals("\u4f60\u8d62\u4e86\u3002", game.battleMenu.items[0]);
        waitIdle();
        // the script's E takes the beaten martian off the map
        assertNull(game.findSpriteById(3));
    }

    @Test
    @Order(2)
    void walkingLongEnoughMeetsFoesFromTheAreaPalette() {
        // Relies on a new game from test 1; the foes come from kinds 4 and 5 only, two or three of
        // them.
        encounter();
        assertTrue(GameCanvas.foes.length >= 2 && GameCanvas.foes.length <= 3);
        for (int i = 0; i < GameCanvas.foes.length; i++) {
            assertTrue(GameCanvas.foes[i].kind == 4 || GameCanvas.foes[i].kind == 5);
        }
    }

    @Test
    @Order(3)
    void foesTakeTheirTurnsAndHitTheParty() {
        // Runs inside test 2's battle and waits for a foe to take at least 10 HP from the hero.
        int hp = GameCanvas.roleHp[0];
        waitFor("a foe's hit", () -> GameCanvas.roleHp[0] < hp, 20000);
        assertTrue(hp - GameCanvas.roleHp[0] >= 10);
    }

    @Test
    @Order(4)
    void anAttackKillsTheTargetedFoe() {
        casting();
        Enemy foe = GameCanvas.foes[attack()];
        assertTrue(foe.dead);
        assertTrue(foe.hp <= 0);
    }

    @Test
    @Order(5)
    void aSkillCostsItsMpAndIsRefusedWithoutEnoughMp() {
        // SKILL opens the skill list, state 32.
        casting();
        command(SKILL, () -> GameCanvas.screenState == 32);
        // the second learned skill, id 2, costs 10 MP
        press(DOWN);
        // 5 MP is below the cost of 10, so FIRE shows the refusal box and the MP stays at 5.
        GameCanvas.roleMp[0] = 5;
        press(FIRE);
        assertEquals("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u6b66\u672f\uff01", String.join("", game.battleMenu.items));
        waitState(32);
        assertEquals(5, GameCanvas.roleMp[0]);
        // With 60 MP, the two FIREs carry the cast through to phase 58, leaving 60 - 10 = 50 MP
        // and effect 2, the skill's id.
        GameCanvas.roleMp[0] = 60;
        press(FIRE);
        press(FIRE);
        waitFor("the cast", () -> GameCanvas.battlePhase == 58, 3000);
        assertEquals(50, GameCanvas.roleMp[0]);
        assertEquals(2, game.effectId);
        waitFor("the skill's hit", () -> game.activeUnit == -1 || game.showingResults, 5000);
    }

    @Test
    @Order(6)
    void defendingEndsTheTurnAndGuardsTheHero() {
        casting();
        // Defending sets guardingHero to the hero's index 0 and ends the turn, which clears the
        // bar.
        command(DEFEND, () -> game.guardingHero == 0);
        assertEquals(0, game.guardingHero);
        assertNull(game.fightMenu);
    }

    @Test
    @Order(7)
    void aPotionUsedInBattleHealsTheChosenHero() {
        casting();
        // HP is set to 100 so the heal is visible: the first item heals 100 here, giving 200.
        GameCanvas.roleHp[0] = 100;
        int potions = GameCanvas.itemCounts[0];
        // State 23 is the item list; FIRE picks the first item and opens the member list, state
        // 22; FIRE there picks the hero.
        command(ITEM, () -> GameCanvas.screenState == 23);
        press(FIRE);
        waitState(22);
        press(FIRE);
        waitState(23);
        assertEquals(200, GameCanvas.roleHp[0]);
        assertEquals(potions - 1, GameCanvas.itemCounts[0]);
        press(SOFT_RIGHT);
        waitState(19);
    }

    @Test
    @Order(8)
    void winningGivesExperienceAndALevelAndLeavesTheBattle() {
        casting();
        // one point short of the next level
        game.experience[0] = game.getUpgradeCost(0) - 1;
        int exp = game.experience[0];
        int level = game.levels[0];
        winTheBattle();
        // Experience set one point short, so any gain from the win raises the level by exactly
        // one.
        assertTrue(game.experience[0] > exp);
        assertEquals(level + 1, game.levels[0]);
        assertNull(GameCanvas.foes);
        // animCounter moving more than 3 within two seconds shows the game loop runs on after the
        // battle.
        int ticks = game.animCounter;
        waitFor("the game to go on", () -> game.animCounter > ticks + 3, 2000);
    }

    @Test
    @Order(9)
    void fleeingReturnsToTheMap() {
        encounter();
        // Fleeing can fail, so FLEE is repeated: it counts as taken when the battle state is left
        // or a message box appears, then the loop waits for the map or for that box to close.
        while (GameCanvas.screenState != 11) {
            command(FLEE, () -> GameCanvas.screenState != 19 || game.battleMenu != null);
            waitFor("the flight or its failure", () -> GameCanvas.screenState == 11 || game.battleMenu == null, 3000);
        }
        assertNull(GameCanvas.foes);
        assertFalse(game.menuOpen);
    }

    @Test
    @Order(10)
    void losingRunsTheEndScriptAndRevivesTheParty() {
        encounter();
        // At 1 HP the next foe hit loses the battle.
        GameCanvas.roleHp[0] = 1;
        waitFor("the defeat", () -> game.showingResults, 20000);
        assertFalse(game.won);
        waitFor("the end script", () -> GameCanvas.screenState == 14, 10000);
        assertEquals("\u6218\u6597\u5931\u8d25\u3002", game.battleMenu.items[0]);
        waitIdle();
        // The end script revives the hero with 1 HP.
        assertEquals(1, GameCanvas.roleHp[0]);
        assertFalse(GameCanvas.player.dead);
    }
}
