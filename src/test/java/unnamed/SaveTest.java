/*
 * Saves and loads games through the emulated MIDlet: in-game menu entries 4 and 5 open the slot
 * screen (mode 105), and the main menu's Continue loads from the same slots. Slots live in record
 * stores and their labels in SaveManager.slotNames, which carries over between tests, so
 * saveInSlot1 accepts an overwrite prompt when an earlier save is there. The tests check what a
 * load restores, refusing and failing to overwrite, empty and broken slots, and labels read back
 * after the MIDlet quits.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Saving and loading games through the in-game menu and the main menu's Continue.
public class SaveTest {

    private static boolean dialogSays(String start) {
        // Only the first entry's start is matched, as in the menu tests.
        return Dialogs.instance != null && Dialogs.instance.entries != null && Dialogs.instance.entries[0].startsWith(start);
    }

    // From the in-game menu: entry 4 (save) or 5 (load), then slot `slot` (0 or 1).
    private static void slotScreen(final Game game, int entry, int slot) {
        Emulator.openMenu(game);
        for (int i = 0; i < entry; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        // Mode 105 is the slot screen; the cursor starts on slot 0, so a single -2 selects slot 1.
        assertTrue(Emulator.waitFor(() -> Emulator.canvas().mode == 105, 2000));
        if (slot == 1) {
            Emulator.key(-2);
        }
    }

    private static void saveInSlot1(final Game game) {
        slotScreen(game, 4, 0);
        Emulator.key(-5);
        // Only a short wait is made for the overwrite prompt, since slot 0 may be empty and then
        // save at once.
        if (Emulator.waitFor(() -> dialogSays("Overwrite"), 500)) {
            Emulator.key(-5);
        }
        assertTrue(Emulator.waitFor(() -> dialogSays("Game saved"), 2000));
        Emulator.key(-5);
        // After the save message is closed the game is back in the field (4) on the playing canvas
        // (101).
        assertTrue(Emulator.waitFor(() -> game.valueAt(0, 0, false) == 4 && Emulator.canvas().mode == 101, 2000));
    }

    @Test
    public void aSavedGameComesBackFromTheMainMenuAsItWas() {
        final Game game = Emulator.newGame();
        final GameCanvas canvas = Emulator.canvas();
        BattleScreen hero = game.player;
        Emulator.openMenu(game);
        // Cell (3, 5) and each value set below differ from a new game's, so each one only matches
        // after loading if the save stored it.
        Emulator.put(game, hero, 3, 5);
        // 60 experience is enough for level 2, which the slot label must then show.
        hero.gainExperience(60);
        hero.stats[3] = 40;
        hero.totalGold = 123;
        hero.totalCoins = 45;
        hero.totalGems = 6;
        hero.addToBag(3, 2, 1);
        hero.cardTable[0][2] = 3;
        hero.hotkeys[3] = 6;
        hero.slots[6][1] = 4;
        game.offerFlags[15] = 1;
        game.areaFlags[0][2] = 7;
        game.cursorShown = 1;
        canvas.cursorX = 2;
        Emulator.closeMenu(game);
        saveInSlot1(game);
        assertEquals("Ichigo Lv.2", SaveManager.slotNames[0]);
        Emulator.mainMenu();
        // Continue is main-menu entry 1; the first -5 opens the slots and the second picks slot 0.
        Emulator.select(canvas, 1);
        Emulator.key(-5);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Load this game"), 2000));
        Emulator.key(-5);
        // A new player object shows the game was rebuilt from the record rather than kept.
        assertTrue(Emulator.waitFor(() -> canvas.mode == 101 && game.valueAt(0, 0, false) == 4 && game.player != hero, 5000));
        BattleScreen loaded = game.player;
        // The area index reads 0, the area the game was saved in.
        assertEquals(0, game.valueAt(2, 0, false));
        assertEquals(3, loaded.state[0]);
        assertEquals(5, loaded.state[1]);
        assertEquals(2, loaded.state[5]);
        assertEquals(40, loaded.stats[3]);
        assertArrayEquals(hero.stats, loaded.stats);
        assertArrayEquals(hero.xpState, loaded.xpState);
        assertEquals(123, loaded.totalGold);
        assertEquals(45, loaded.totalCoins);
        assertEquals(6, loaded.totalGems);
        assertArrayEquals(new byte[]{3, 2, 1, 2}, (byte[]) loaded.items.firstElement());
        assertEquals(hero.bagCount, loaded.bagCount);
        assertEquals(3, loaded.cardTable[0][2]);
        assertArrayEquals(hero.hotkeys, loaded.hotkeys);
        assertArrayEquals(hero.slotTable[1], loaded.slotTable[1]);
        assertEquals(4, loaded.slots[6][1]);
        assertEquals(1, game.offerFlags[15]);
        assertEquals(7, game.areaFlags[0][2]);
        assertEquals(1, game.cursorShown);
        assertEquals(2, canvas.cursorX);
        // The loaded hero must have paths and be back in both actor lists.
        assertTrue(loaded.paths != null && game.actors.contains(loaded) && game.visibleActors.contains(loaded));
        assertEquals(4, game.actors.size()); // the hero and the town's three, as saved
    }

    @Test
    public void overwritingAsks_loadingInGameReplacesTheRunningGame() {
        final Game game = Emulator.newGame();
        saveInSlot1(game);
        game.player.totalGold = 999;
        slotScreen(game, 4, 0);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Overwrite"), 2000));
        // The first -7 declines the overwrite and the second leaves the slot screen for the
        // in-game menu (6).
        Emulator.key(-7);
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(() -> Emulator.canvas().mode == 101 && game.valueAt(0, 0, false) == 6, 2000));
        Emulator.closeMenu(game);
        slotScreen(game, 5, 0);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Load this game"), 2000));
        Emulator.key(-5);
        // Loading slot 0 replaces the running game, so the 999 gold set after saving is gone and
        // the saved 0 is back.
        assertTrue(Emulator.waitFor(() -> game.valueAt(0, 0, false) == 4 && game.player.totalGold == 0, 5000));
    }

    @Test
    public void aSaveThatCannotReplaceTheSlotSaysSo_andTheSlotKeepsItsGame() throws Exception {
        final Game game = Emulator.newGame();
        saveInSlot1(game);
        RecordStore held = RecordStore.openRecordStore("bleach1", false); // an open store cannot be deleted
        try {
            slotScreen(game, 4, 0);
            Emulator.key(-5);
            assertTrue(Emulator.waitFor(() -> dialogSays("Overwrite"), 2000));
            Emulator.key(-5);
            // The held store cannot be replaced, so the save reports failure.
            assertTrue(Emulator.waitFor(() -> dialogSays("Saving failed"), 2000));
            Emulator.key(-5);
        } finally {
            held.closeRecordStore();
        }
        // The slot still holds its single earlier record.
        assertEquals(1, Emulator.records("bleach1").length);
    }

    @Test
    public void anEmptySlotSaysSo_andTheRightSoftKeyGoesBack() {
        final GameCanvas canvas = Emulator.mainMenu();
        // Setting the label makes slot 1 read as empty whatever earlier tests saved.
        SaveManager.slotNames[1] = "- Empty -";
        Emulator.select(canvas, 1);
        // -5 opens Continue, -2 moves to slot 1 and -5 picks it.
        Emulator.keys(-5, -2, -5);
        assertTrue(Emulator.waitFor(() -> dialogSays("This slot is empty"), 2000));
        Emulator.key(-5);
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(() -> canvas.mode == 100, 2000));
    }

    @Test
    public void aLoadThatFailsInGameGoesBackToTheMainMenu() throws Exception {
        final Game game = Emulator.newGame();
        try {
            // Any earlier slot-2 store is deleted first so the broken record is the only one.
            RecordStore.deleteRecordStore("bleach2");
        } catch (Exception e) {
            // there was none
        }
        RecordStore broken = RecordStore.openRecordStore("bleach2", true);
        // Two bytes are too short to hold a save, so loading them must fail.
        broken.addRecord(new byte[]{0, 1}, 0, 2);
        broken.closeRecordStore();
        // A label makes slot 1 offer a load instead of saying it is empty.
        SaveManager.slotNames[1] = "Ichigo Lv.9";
        slotScreen(game, 5, 1);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Load this game"), 2000));
        Emulator.key(-5);
        // The failed load ends at the main menu (mode 100) rather than in the game.
        assertTrue(Emulator.waitFor(() -> Emulator.canvas().mode == 100, 3000));
    }

    @Test
    public void theSlotLabelsSurviveARestart() {
        final Game game = Emulator.newGame();
        saveInSlot1(game);
        GameCanvas canvas = Emulator.mainMenu();
        Emulator.select(canvas, 4);
        Emulator.key(-5);
        // Exit from the main menu quits, and the emulator then has no canvas.
        assertTrue(Emulator.waitFor(() -> Emulator.canvas() == null, 2000));
        // Clearing the label in memory means the restarted menu can only get it from storage.
        SaveManager.slotNames[0] = null;
        canvas = Emulator.mainMenu();
        assertEquals("Ichigo Lv.1", SaveManager.slotNames[0]);
        // With a saved slot the restarted menu opens with index 1 selected.
        assertEquals(1, canvas.selectedIndex);
    }
}
