/*
 * Calls the game's rule methods directly on one running game: condition compares, one-operation
 * assignments, script jumps, unit removal, argument token parsing, damage, levelling, the save
 * record's byte layout and party leaving. Commands are strings whose first character picks the
 * command, as "8" does for assignments, and the rest holds comma-separated arguments. The tests
 * run in order on shared state. Variables set in early tests are read later, and the save test
 * needs the map and player that newGame created in test 1.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// the rules the jobs rest on, in the running game
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest extends GameDriver {
    @Test
    @Order(1)
    void conditionsCompareVariablesWithNumbersAndVariables() {
        // s is set to 4 and gs to 4, and every compare below is traced against those two values.
        newGame();
        game.executeCommand("8s=4");
        game.executeCommand("8gs=4");
        assertTrue(game.compareCondition("s<5"));
        assertTrue(game.compareCondition("s=4"));
        assertFalse(game.compareCondition("s>4"));
        // "!" is false for 4 against 4. "]" holds for 4 against 4, and "[" fails for 4 against 3.
        assertFalse(game.compareCondition("s!4"));
        assertTrue(game.compareCondition("s]4"));
        assertFalse(game.compareCondition("s[3"));
        assertTrue(game.compareCondition("s=gs"));
        // An unknown variable compares as 0, so "nosuch=0" holds.
        assertTrue(game.compareCondition("nosuch=0"));
        // A condition with no operator is false rather than an error.
        assertFalse(game.compareCondition("s"));
        // && needs both sides and || needs one. With gs at 4, "gs>9" fails the first line and
        // "gs=4" passes the second.
        assertTrue(game.evaluateCondition("s=4 && gs>1"));
        assertFalse(game.evaluateCondition("s=4 && gs>9"));
        assertTrue(game.evaluateCondition("s=1 || gs=4"));
        assertFalse(game.evaluateCondition("s=1 || gs=1"));
    }

    @Test
    @Order(2)
    void assignmentsComputeOneOperation() {
        game.executeCommand("8s=5");
        assertEquals(5, game.variableValue("s"));
        // Each pair is an operator and the result of s op 2 with s at 5. Division and remainder
        // are integer, so 5/2 is 2 and 5%2 is 1.
        int[][] cases = { { '+', 7 }, { '-', 3 }, { '*', 10 }, { '/', 2 }, { '%', 1 } };
        for (int[] c : cases) {
            game.executeCommand("8gs=s" + (char) c[0] + "2");
            // The result is read back as "GS" after being written as "gs", so variable names match
            // regardless of case.
            assertEquals(c[1], game.variableValue("GS"), "s" + (char) c[0] + "2");
        }
        // Dividing by zero stores 0 instead of throwing.
        game.executeCommand("8gs=s/0");
        assertEquals(0, game.variableValue("gs"));
        game.executeCommand("8gs=s");
        assertEquals(5, game.variableValue("gs"));
        game.executeCommand("8gs=12");
        assertEquals(12, game.variableValue("gs"));
    }

    @Test
    @Order(3)
    void scriptsJumpToLabelsAndSkipToTheEndOfAFalseIf() {
        waitIdle();
        game.runScript("/flow.s");
        waitIdle();
        // These three values are what /flow.s leaves once its label jumps and false-if skips have
        // run.
        assertEquals(2, game.variableValue("gs"));
        assertEquals(0, game.variableValue("del"));
        assertEquals(3, game.variableValue("say"));
    }

    @Test
    @Order(4)
    void unitCommandsRemoveTheUnitNamedOrNumbered() {
        game.runScript("/units.s");
        waitIdle();
        // After /units.s runs, units 1 and 2 are gone and charList holds 3 entries.
        assertNull(game.findSpriteById(1));
        assertNull(game.findSpriteById(2));
        assertEquals(3, GameCanvas.charList.size());
    }

    @Test
    @Order(5)
    void tokenHelpersSplitCommandArguments() {
        // The first character is the command and is skipped, and fields count from 1, so field 2
        // of "a,b,c" is "b".
        assertEquals("b", game.extractToken("4a,b,c", 2));
        assertEquals("", game.extractToken("4a,b", 3));
        // One field past the end gives "" and any further gives null; a command with no arguments
        // gives null for field 1.
        assertNull(game.extractToken("4a,b", 4));
        assertNull(game.extractToken("4", 1));
        // Only "true" counts as true, in any case. "no" is false, and so is a field that does not
        // exist.
        assertTrue(game.extractBoolToken("xtrue,TRUE,no", 2));
        assertFalse(game.extractBoolToken("xtrue,TRUE,no", 3));
        assertFalse(game.extractBoolToken("xtrue", 2));
        game.executeCommand("8sok=9");
        // A field that names a variable resolves to its value, so "sok" gives the 9 assigned just
        // before; a number is read as it stands.
        assertEquals(9, game.getIntField("<sok,3", 1));
        assertEquals(3, game.getIntField("<sok,3", 2));
        // Text that is neither a variable nor a number reads as 0, and so does parseInt("x").
        assertEquals(0, game.getIntField("<sok,x", 2));
        assertEquals("bb", GameCanvas.getToken("a,bb,c", 2, ","));
        assertEquals(0, GameCanvas.parseInt("x"));
        // Direction names are read regardless of case.
        assertEquals(7, game.parseDirection("D_L"));
        assertEquals(6, game.parseDirection("u_r"));
    }

    @Test
    @Order(6)
    void damageIsAttackLessDefenseWithAFloorAndGuardingTakesAQuarterOff() {
        GameCanvas.heroes = new Enemy[] { GameCanvas.player };
        game.activeAllyOrder = new int[] { 0 };
        GameCanvas.foes = new Enemy[] { new Enemy(4, -1) };
        game.activeUnit = 0;
        // Attack 200 against foe type 4 must give 190 to 201 over 20 draws, so some randomness is
        // expected.
        game.roleAttack[0] = 200;
        for (int i = 0; i < 20; i++) {
            game.calcDamage(0);
            assertTrue(game.allyDamage >= 200 - 10 && game.allyDamage <= 210 - 9, "damage " + game.allyDamage);
        }
        // Attack 5 still deals 10 to 19, so a lower bound applies once defense exceeds attack.
        game.roleAttack[0] = 5;
        game.calcDamage(0);
        assertTrue(game.allyDamage >= 10 && game.allyDamage <= 19);
        // a foe's hit: attack 30 against defense 0
        game.activeEnemyOrder = new int[] { 0 };
        game.targetHero = 0;
        game.roleDefense[0] = 0;
        game.calcDamage(1);
        // With defense 0 the foe's hit is exactly its attack of 30, with no random spread.
        assertEquals(30, game.heroDamage);
        // defense 20 is 19 or 20, and guarding adds a quarter: 30 - 23..25
        game.roleDefense[0] = 20;
        game.guardingHero = 0;
        game.calcDamage(1);
        assertTrue(game.heroDamage >= 5 && game.heroDamage <= 7, "damage " + game.heroDamage);
        // Guarding lasts one hit: calcDamage resets guardingHero to -1.
        assertEquals(-1, game.guardingHero);
        // Clearing the static teams keeps these test lineups out of the later tests.
        GameCanvas.heroes = null;
        GameCanvas.foes = null;
    }

    @Test
    @Order(7)
    void levelsCostMoreEachTimeAndRaiseStatsAroundTheEquipment() {
        game.levels[0] = 0;
        // The cost grows with the level: 100 at level 0, 400 at level 1, and 2539 at level 3 when
        // levelCosts holds 1333.
        assertEquals(100, game.getUpgradeCost(0));
        game.levels[0] = 1;
        assertEquals(400, game.getUpgradeCost(0));
        game.levels[0] = 3;
        game.levelCosts[0] = 1333;
        assertEquals(2539, game.getUpgradeCost(0));
        game.levels[0] = 2;
        GameCanvas.equipped[0][2] = 1;
        game.roleAttack[0] = 250;
        GameCanvas.roleMaxHp[0] = 300;
        // At level 2, with attack 250 and max HP 300, one upgrade gives level 3 and levelCosts
        // 1000.
        game.upgradeAttribute(0);
        assertEquals(3, game.levels[0]);
        assertEquals(1000, game.levelCosts[0]);
        // the sword's 50 attack is taken off before the 105% and put back after
        assertEquals(200 * 105 / 100 + 50, game.roleAttack[0]);
        assertEquals(300 * 105 / 100, GameCanvas.roleMaxHp[0]);
        // Upgrading also refills HP to the new max.
        assertEquals(GameCanvas.roleMaxHp[0], GameCanvas.roleHp[0]);
    }

    @Test
    @Order(8)
    void theSaveRecordHoldsEveryFieldInOrder() throws Exception {
        waitIdle();
        game.coins = 1234;
        GameCanvas.itemCounts[5] = 6;
        game.executeCommand("8gq3=77");
        game.saveGame();
        waitIdle();
        RecordStore store = RecordStore.openRecordStore("S1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with the flag count as a short, 25, followed by that many ints.
        assertEquals(25, in.readShort());
        for (int i = 0; i < 25; i++) {
            assertEquals(GameCanvas.flagValues[i], in.readInt());
        }
        assertEquals(GameCanvas.cameraX, in.readShort());
        assertEquals(GameCanvas.cameraY, in.readShort());
        assertEquals(GameCanvas.player.x, in.readShort());
        assertEquals(GameCanvas.player.y, in.readShort());
        assertEquals(GameCanvas.player.travelX, in.readShort());
        assertEquals(GameCanvas.player.travelY, in.readShort());
        // Camera, position and travel are shorts and the facing is a byte, so they must fit those
        // widths.
        assertEquals(GameCanvas.player.facing, in.readByte());
        // Each path is written as a one-byte length and then its bytes.
        byte[] pack = new byte[in.readByte()];
        in.readFully(pack);
        assertEquals("/s1.pak", new String(pack));
        byte[] map = new byte[in.readByte()];
        in.readFully(map);
        assertEquals("/map1.s", new String(map));
        assertEquals(1234, in.readInt());
        // After the coins come 31 item counts as ints.
        for (int i = 0; i < 31; i++) {
            assertEquals(GameCanvas.itemCounts[i], in.readInt());
        }
        // One block per member of 3: equipment and skill bytes, last skill, experience, level
        // cost, level, eight stats and 16 trail shorts.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                assertEquals(GameCanvas.equipped[i][j], in.readByte());
            }
            for (int j = 0; j < 5; j++) {
                assertEquals(game.learnedSkills[i][j], in.readByte());
            }
            assertEquals(game.lastSkillIndex[i], in.readByte());
            assertEquals(game.experience[i], in.readInt());
            assertEquals(game.levelCosts[i], in.readInt());
            assertEquals(game.levels[i], in.readByte());
            // The stats are read in this array's order, and writing them in any other order would
            // break this test and old saves.
            int[][] stats = { GameCanvas.roleHp, GameCanvas.roleMaxHp, GameCanvas.roleMp, GameCanvas.roleMaxMp,
                    GameCanvas.chargeRate, GameCanvas.gaugeMax, game.roleAttack, game.roleDefense };
            for (int[] stat : stats) {
                assertEquals(stat[i], in.readInt());
            }
            for (int j = 0; j < 16; j++) {
                assertEquals(game.trail[j][i], in.readShort());
            }
        }
        assertEquals(game.spriteScrollX, in.readInt());
        assertEquals(game.spriteScrollY, in.readInt());
        // Nothing follows the two scroll ints, so the record has exactly these fields.
        assertEquals(0, in.available());
        // and the load reads it back, as the main menu's 读取存档 starts it
        game.coins = 1;
        GameCanvas.itemCounts[5] = 0;
        game.executeCommand("8gq3=0");
        // resetGame(true) loads the record, bringing back the coins, item 5 and gq3 that were
        // changed after saving.
        game.resetGame(true);
        waitIdle();
        assertEquals(1234, game.coins);
        assertEquals(6, GameCanvas.itemCounts[5]);
        assertEquals(77, game.variableValue("gq3"));
    }

    @Test
    @Order(9)
    void leavingTakesThatKindsUnitOutOfThePartyAndClearsItsFlags() {
        Enemy guqi = game.findSpriteById(4);
        game.executeCommand("d1,true");
        // "d1,true" and "C4,true,true" make unit 4 party member 1.
        game.executeCommand("C4,true,true");
        assertEquals(guqi, game.getPartyMember(1));
        game.executeCommand("d1,false");
        // "d1,false" leaves the party with 1 member, hides the unit and sets variable R1 to 0.
        assertEquals(1, GameCanvas.party.size());
        assertFalse(guqi.visible);
        assertEquals(0, game.variableValue("R1"));
    }
}
