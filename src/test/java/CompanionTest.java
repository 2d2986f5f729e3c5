/*
 * Plays one game from a new start in which talking to unit 4 adds 古奇 as the second party member
 * and sets R1 to 2. A random battle then gives turns to both heroes, and the bag's attribute,
 * skill and item screens each reach him. After the martian's defeat his dialog takes him away
 * again, leaving one member and R1 at 0. It reuses the helpers of BattleTest and MenuTest, which
 * act on the same static game.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// one game: 古奇 joins when talked to, fights beside the hero, is in the menus, and leaves after the martian's defeat
class CompanionTest extends GameDriver {
    static final String GUQI = "\u53e4\u5947";

    // the hero whose command bar is up; defending ends the turn
    static int heroTurnTaken() {
        BattleTest.heroTurn();
        // The hero's kind is read before defending, since the turn passes once the command is
        // taken.
        int kind = GameCanvas.heroes[game.activeAllyOrder[0]].kind;
        BattleTest.command(BattleTest.DEFEND, () -> game.guardingHero == 0);
        return kind;
    }

    @Test
    void guqiJoinsFightsBesideTheHeroAndLeavesAfterTheMartiansDefeat() {
        newGame();
        walkToUnit(4);
        waitState(12);
        assertEquals(GUQI, game.selectedName);
        press(FIRE);
        waitIdle();
        assertEquals(2, GameCanvas.party.size());
        assertEquals(GUQI, game.getPartyMember(1).name);
        assertEquals(2, game.variableValue("R1"));

        BattleTest.encounter();
        assertEquals(2, GameCanvas.heroes.length);
        int first = heroTurnTaken();
        // Two turns in a row belong to different heroes, so the companion gets a turn of his own.
        assertNotEquals(first, heroTurnTaken());
        BattleTest.winTheBattle();

        MenuTest.openBag(MenuTest.ATTRIBUTES);
        waitState(20);
        // SOFT_LEFT moves the attribute screen to the next member, index 1; the two SOFT_RIGHTs go
        // back to the bag, state 16, and then close it.
        press(SOFT_LEFT);
        assertEquals(1, game.partyCursor);
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);

        // 古奇 has learned no skill: confirm on his empty list shows nothing
        MenuTest.openBag(MenuTest.SKILLS);
        waitState(37);
        press(SOFT_LEFT);
        assertNull(game.skillMenu.items);
        press(FIRE);
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);

        // 古奇 is set to 100 HP; DOWN picks him, the second entry of the member list, and the potion
        // brings him to 200.
        GameCanvas.roleHp[1] = 100;
        MenuTest.openBag(MenuTest.ITEMS);
        waitState(23);
        press(FIRE);
        waitState(22);
        assertEquals(GUQI, game.memberMenu.items[1]);
        press(DOWN);
        press(FIRE);
        waitState(23);
        assertEquals(200, GameCanvas.roleHp[1]);
        press(SOFT_RIGHT);
        waitState(16);
        press(SOFT_RIGHT);

        walkToUnit(3);
        press(NUM5);
        waitState(12);
        press(FIRE);
        waitState(19);
        BattleTest.winTheBattle();
        // After the martian battle, 古奇's dialog comes up; confirming it takes him out of the party
        // and off the map, so no unit has his name.
        waitState(12);
        assertEquals(GUQI, game.selectedName);
        press(FIRE);
        waitIdle();
        assertEquals(1, GameCanvas.party.size());
        assertEquals(0, game.variableValue("R1"));
        assertEquals(-1, game.unitIdByName(GUQI));
    }
}
