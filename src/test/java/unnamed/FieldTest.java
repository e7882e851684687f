/*
 * Drives new games through the emulator with key codes and checks the outcome by reading the
 * game's state. Set-up changes happen only while the in-game menu is open, which holds the field
 * still, and the menu is closed before keys play on. Each test starts its own new game from the
 * main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Play in the field, through the real MIDlet with keys.
public class FieldTest {

    private static boolean inField(Game game) {
        return game.valueAt(2, 0, false) == 1;
    }

    // Walks the hero from beside the town's door into it.
    private static void toField(final Game game) {
        Emulator.openMenu(game);
        // Cell 10,6 is beside the door, so holding right (-4) walks through it within 3 seconds.
        Emulator.put(game, game.player, 10, 6);
        Emulator.closeMenu(game);
        assertTrue(Emulator.hold(-4, () -> inField(game), 3000));
    }

    // A foe that stands still beside the hero, who faces it.
    private static Actor foeBeside(Game game, int id) {
        Emulator.openMenu(game);
        Actor foe = Emulator.actor(game, id);
        foe.state[23] = 4;
        // The foe goes one cell to the right and setAction(1, 1, 0) turns the hero that way, so an
        // attack lands without walking.
        Emulator.put(game, foe, game.player.state[0] + 1, game.player.state[1]);
        game.player.setAction(1, 1, 0);
        Emulator.closeMenu(game);
        return foe;
    }

    private static void attackUntil(Emulator.Check done) {
        // At most 40 presses of key 53, each followed by about 400 ms of waiting, so a fight may
        // run some 16 seconds before the test's own assert decides.
        for (int i = 0; i < 40 && !Emulator.waitFor(done, 10); i++) {
            Emulator.key(53);
            Emulator.sleep(200);
        }
    }

    @Test
    public void aNewGameTurnsFourIntroPagesThenPutsTheHeroInTheTown() {
        final GameCanvas canvas = Emulator.mainMenu();
        Emulator.select(canvas, 0);
        Emulator.key(-5);
        int pages = 0;
        // A page counts only while mode 104 shows dialog entries; once none come for 2 seconds the
        // intro is over.
        while (Emulator.waitFor(() -> canvas.mode == 104 && Dialogs.instance.entries != null, 2000)) {
            Emulator.key(-5);
            pages++;
        }
        assertEquals(4, pages);
        final Game game = Emulator.game();
        assertTrue(Emulator.waitFor(() -> canvas.mode == 101 && game.valueAt(0, 0, false) == 4, 5000));
        assertEquals(game.townArea, game.valueAt(2, 0, false));
        assertEquals(0, game.player.state[0]);
        assertEquals(0, game.player.state[1]);
        assertEquals(game.player.stats[5], game.player.stats[3]);
        assertTrue(game.visibleActors.contains(game.player));
        assertNotNull(Emulator.actor(game, 16));
        assertNotNull(Emulator.actor(game, 18));
        assertNotNull(Emulator.actor(game, 19));
    }

    @Test
    public void theHeroWalksWhereTheMapLetsHimAndTheViewFollows() {
        final Game game = Emulator.newGame();
        final short startX = game.player.stats[0];
        assertTrue(Emulator.hold(-2, () -> game.player.state[1] == 5, 3000));
        assertTrue(Emulator.hold(-4, () -> game.player.stats[0] > startX + 60, 3000));
        // metrics[7] is the vertical offset that drawing adds to positions, so a negative value
        // shows the view has scrolled after him.
        assertTrue(game.metrics[7] < 0);
        // The wall north of the path stops him, and so does the map's left edge.
        Emulator.hold(-1, () -> false, 1500);
        // After 1.5 s of up he is still 36 pixels (2 * 16 + 4) or more down; after 3 s of left his
        // column is 0 but his x stays at 5 or more.
        assertTrue(game.player.stats[1] >= 2 * 16 + 4);
        Emulator.hold(-3, () -> false, 3000);
        assertEquals(0, game.player.state[0]);
        assertTrue(game.player.stats[0] >= 5);
    }

    @Test
    public void inTheTownTheHeroCannotAttack() {
        final Game game = Emulator.newGame();
        Emulator.key(53);
        // state[10] stays 0 after the attack key, so no attack began in the town.
        assertEquals(0, game.player.state[10]);
    }

    @Test
    public void aSlainMonsterGivesItsRewards() {
        final Game game = Emulator.newGame();
        toField(game);
        final Actor foe = foeBeside(game, 3);
        final int gold = game.player.totalGold;
        // A negative state[7] marks an actor gone; the villager test checks the same mark.
        attackUntil(() -> foe.state[7] < 0);
        assertTrue(foe.state[7] < 0);
        assertTrue(game.player.totalGold > gold);
        assertTrue(game.player.xpState[0] > 0);
    }

    @Test
    public void aSkillCostsManaAndFlies_aCardHeals() {
        final Game game = Emulator.newGame();
        toField(game);
        Emulator.openMenu(game);
        // Hit points drop to 10 first so that the card's heal can show.
        game.player.stats[3] = 10;
        Emulator.closeMenu(game);
        final int skill = game.player.hotkeys[2];
        final short mana = game.player.stats[4];
        // Key 42 uses the skill in hotkey slot 2: mana falls, a sprite appears and entry 4 of that
        // skill's slot reads 0; key 49 then plays a card.
        Emulator.key(42);
        assertTrue(Emulator.waitFor(() -> game.player.stats[4] < mana && game.sprites.size() > 0, 2000));
        assertEquals(0, game.player.slots[skill][4]);
        Emulator.key(49);
        assertTrue(Emulator.waitFor(() -> game.player.stats[3] > 10, 2000));
        assertEquals(4, game.player.cardTable[0][2]);
    }

    @Test
    public void theVillagerTalksThenLeavesTheTownForGood_doorsLeadBothWays() {
        final Game game = Emulator.newGame();
        Emulator.openMenu(game);
        // From cell 6,3, walking right reaches the villager, id 18, whose talk opens a dialog.
        Emulator.put(game, game.player, 6, 3);
        Emulator.closeMenu(game);
        assertTrue(Emulator.hold(-4, () -> Dialogs.instance != null && Dialogs.instance.entries != null, 3000));
        assertEquals("Old man", Dialogs.instance.speaker);
        Emulator.answerDialogs(10);
        assertTrue(Emulator.actor(game, 18).state[7] < 0);
        toField(game);
        Emulator.openMenu(game);
        Emulator.put(game, game.player, 1, 8);
        Emulator.closeMenu(game);
        // From cell 1,8, walking left leads back to area 0, and the villager is still gone there.
        assertTrue(Emulator.hold(-3, () -> game.valueAt(2, 0, false) == 0, 3000));
        Emulator.sleep(300);
        assertTrue(Emulator.actor(game, 18).state[7] < 0);
    }

    @Test
    public void theFallOfTheBossWinsTheGame() {
        final Game game = Emulator.newGame();
        final GameCanvas canvas = Emulator.canvas();
        toField(game);
        final Actor boss = foeBeside(game, 7);
        boss.stats[3] = 1;
        attackUntil(() -> boss.stats[3] <= 0);
        assertTrue(Emulator.waitFor(() -> Dialogs.instance != null && Dialogs.instance.entries != null, 5000));
        assertEquals("No... beaten by a mer", Dialogs.instance.entries[0]);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> Dialogs.instance.entries[0].startsWith("Victory"), 3000));
        // The victory dialog comes with valueAt(0, 0, false) at 12, and fire then returns to the
        // main menu, mode 100.
        assertEquals(12, game.valueAt(0, 0, false));
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> canvas.mode == 100, 3000));
    }

    @Test
    public void aFallenHeroIsOfferedARevival_unpaidHeWakesInTheTown() {
        final Game game = Emulator.newGame();
        toField(game);
        foeBeside(game, 5);
        Emulator.openMenu(game);
        // With one hit point and foe 5 beside him, the hero falls while standing still; up to 15 s
        // are allowed for it.
        game.player.stats[3] = 1;
        Emulator.closeMenu(game);
        assertTrue(Emulator.waitFor(() -> Dialogs.instance != null && Dialogs.instance.entries != null, 15000));
        // Fire answers the dialogs without paying, and he wakes in area 0 with stats[3] back at
        // stats[5].
        Emulator.answerDialogs(5);
        assertTrue(Emulator.waitFor(() -> game.valueAt(2, 0, false) == 0, 3000));
        assertEquals(game.player.stats[5], game.player.stats[3]);
    }
}
