/*
 * Plays the in-game menu through the emulated MIDlet by key codes, then calls the menu classes
 * directly. The helpers read the shared Dialogs.instance, which the flows poll for prompts and
 * results, and openScreen counts down-presses from the menu's first entry. Flow tests start from
 * Emulator.newGame() and set hero fields such as gold, coins and gems before pressing keys, so
 * each expected total follows from those set values. The last two tests build a Game on the
 * main-menu canvas and call Menu methods without waiting on keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The in-game menu and its screens through the real MIDlet, then the rules they rest on.
public class MenuTest {

    private static boolean dialog() {
        // A dialog counts as shown only once its entries array is filled, not when the instance
        // alone exists.
        return Dialogs.instance != null && Dialogs.instance.entries != null;
    }

    private static boolean dialogSays(String start) {
        // Only the first entry is matched, and only by its start, so longer messages such as
        // prices still match.
        return dialog() && Dialogs.instance.entries[0].startsWith(start);
    }

    // Opens entry `entry` of the in-game menu (1 equipment, 2 skills, 3 store).
    private static Menu openScreen(final Game game, int entry) {
        // The value 6 at (0, 0) is what the menu shows while open, so the menu is opened only when
        // it is not already up.
        if (game.valueAt(0, 0, false) != 6) {
            Emulator.openMenu(game);
        }
        // Each -2 moves one entry down from the top, so entry 3 takes three presses before -5
        // confirms.
        for (int i = 0; i < entry; i++) {
            Emulator.key(-2);
        }
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> game.menu != null, 2000));
        return game.menu;
    }

    @Test
    public void theMenuHoldsTheFieldUntilItIsResumed() {
        final Game game = Emulator.newGame();
        Emulator.openMenu(game);
        assertEquals(0, Popup.current);
        // The turn counter is recorded so the menu keys can be shown not to advance the field.
        int turn = game.turnCounter[0];
        Emulator.keys(-2, -1);
        assertEquals(turn, game.turnCounter[0]);
        Emulator.key(-5);
        // Resuming with -5 must return the state to 4 and let the turn counter move again.
        assertTrue(Emulator.waitFor(() -> game.valueAt(0, 0, false) == 4 && game.turnCounter[0] > turn, 2000));
        // Popup.current goes from 0 while the menu is open back to -1 in the field.
        assertEquals(-1, Popup.current);
    }

    @Test
    public void equipmentSwapsArmour_dropsAfterAsking_putsACardOnAHotkey() {
        final Game game = Emulator.newGame();
        final BattleScreen hero = game.player;
        Emulator.openMenu(game);
        hero.addToBag(3, 0, 1); // Chain Mail
        short defence = hero.stats[8];
        Menu equipment = openScreen(game, 1);
        // The hint's line count times the font height must fit in the third box's height less 20,
        // so no hint line is cut off.
        assertTrue(equipment.text.length * Emulator.canvas().fontHeight <= equipment.bounds[2][3] - 20); // the whole hint shows
        // The two -5 presses pick the mail and wear it in armour slot 1.
        Emulator.keys(-5, -5);
        assertEquals(3, hero.slotTable[1][0]);
        // The expected defence adds 4 and takes off 3 as the robe comes off for the mail.
        assertEquals(defence + 4 - 3, hero.stats[8]);
        assertEquals(1, ((byte[]) hero.items.firstElement())[0]); // the robe went to the bag
        // The robe row is picked and two entries down the discard prompt appears.
        Emulator.keys(-5, -2, -2, -5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Discard"), 2000));
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Item discarded"), 2000));
        Emulator.key(-5);
        assertEquals(0, hero.items.size());
        // With the robe gone the bag count drops to 1.
        assertEquals(1, hero.bagCount);
        // Key 51 on the selected card puts id 100 into hotkey 1.
        Emulator.key(51);
        assertEquals(100, hero.hotkeys[1]);
        Emulator.key(-5);
        // -7 leaves the equipment screen and closes the menu.
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(() -> game.menu == null, 2000));
    }

    @Test
    public void skillsUpgradeForCoinsAndGems_orSayWhatIsMissing_andGoOnHotkeys() {
        final Game game = Emulator.newGame();
        final BattleScreen hero = game.player;
        Menu skills = openScreen(game, 2);
        assertTrue(skills.text.length * Emulator.canvas().fontHeight <= skills.bounds[2][3] - 20); // the whole hint shows
        // Six -2 presses from row 0 reach row 6.
        Emulator.keys(-2, -2, -2, -2, -2, -2); // row 6: Heal
        hero.totalCoins = 0;
        // With no coins, upgrading first offers a coin pack; declining it with -7 then gives the
        // shortfall message, and the level stays 1.
        Emulator.keys(-5, -5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Buy Coin pack"), 2000));
        Emulator.key(-7);
        assertTrue(Emulator.waitFor(() -> dialogSays("Coins insuff"), 2000));
        Emulator.key(-5);
        assertEquals(1, hero.slots[6][1]);
        hero.totalCoins = 100;
        hero.totalGems = 5;
        // With 100 coins and 5 gems the upgrade goes through: the level goes 1 to 2, coins 100 to
        // 50 and gems 5 to 3, so this upgrade costs 50 coins and 2 gems.
        Emulator.keys(-5, -5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Skill Upgrade"), 2000));
        Emulator.key(-5);
        assertEquals(2, hero.slots[6][1]);
        assertEquals(50, hero.totalCoins);
        assertEquals(3, hero.totalGems);
        // Key 48, the 0 key, puts skill 6 onto hotkey 3.
        Emulator.key(48);
        assertEquals(6, hero.hotkeys[3]);
        Emulator.key(-5);
        Emulator.keys(-1, -1, -1, -1, -1, -1); // row 0: Strength, a passive skill not learned yet
        // Star on a passive skill not yet learned gives a message instead of a hotkey.
        Emulator.key(42);
        assertTrue(Emulator.waitFor(() -> dialogSays("This Skill"), 2000));
        Emulator.key(-5);
    }

    @Test
    public void theMerchantSells_buysBack_andUpgradesTheWeapon() {
        final Game game = Emulator.newGame();
        final BattleScreen hero = game.player;
        Emulator.openMenu(game);
        // Standing the hero on cell (4, 2) lets him walk into the merchant once the menu is
        // closed.
        Emulator.put(game, hero, 4, 2);
        hero.totalGold = 100;
        hero.totalCoins = 100;
        hero.totalGems = 5;
        Emulator.closeMenu(game);
        // Holding -4 walks right until a dialog appears, which is the merchant's greeting.
        assertTrue(Emulator.hold(-4, MenuTest::dialog, 3000));
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> game.menu instanceof ShopMenu && Popup.current == 3, 2000));
        Emulator.keys(-5, -5, -5); // buy: the first ware, Iron Sword for 60
        assertTrue(Emulator.waitFor(() -> dialogSays("Purchased"), 2000));
        Emulator.key(-5);
        // 100 gold less the 60 price leaves 40; the new sword is the last bag row.
        assertEquals(40, hero.totalGold);
        assertEquals(2, ((byte[]) hero.items.lastElement())[0]);
        Emulator.keys(-7, -2, -5, -5, -5); // sell it from the bag
        assertTrue(Emulator.waitFor(() -> dialogSays("Sell this item"), 2000));
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Sold for 20"), 2000));
        Emulator.key(-5);
        // Selling for 20 takes gold from 40 back to 60 and empties the bag.
        assertEquals(60, hero.totalGold);
        assertEquals(0, hero.items.size());
        Emulator.keys(-7, -2, -5, -5, -5); // upgrade the worn sword
        assertTrue(Emulator.waitFor(() -> dialogSays("Item Upgrade"), 2000));
        Emulator.key(-5);
        // The upgrade raises the worn weapon's level to 2 and costs 75 coins (100 to 25) and 2
        // gems (5 to 3).
        assertEquals(2, hero.slotTable[0][1]);
        assertEquals(25, hero.totalCoins);
        assertEquals(1, hero.slots[8][1]); // the sword's new level unlocks Crescent
        assertEquals(3, hero.totalGems);
        Emulator.keys(-7, -2, -5);
        // The last keys leave the shop, close the menu and return to the field with no popup.
        assertTrue(Emulator.waitFor(() -> game.menu == null && Popup.current == -1, 2000));
    }

    @Test
    public void theStoreRunsThePurchaseThroughBilling_whichAnswersUnpaid() {
        final Game game = Emulator.newGame();
        final BattleScreen hero = game.player;
        // Entry 3 is the store, and -5 on its first ware asks to buy a gold pack.
        openScreen(game, 3);
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Buy Gold pack"), 2000));
        Emulator.key(-5);
        assertTrue(Emulator.waitFor(() -> dialogSays("Not paid"), 2000));
        Emulator.key(-5);
        // An unpaid answer must leave gold at 0.
        assertEquals(0, hero.totalGold);
        GameCanvas2.paid = true; // only a test may make the billing stand-in answer paid
        try {
            Emulator.keys(-5, -5);
            assertTrue(Emulator.waitFor(() -> dialogSays("Thank you"), 2000));
            Emulator.key(-5);
            assertEquals(10000, hero.totalGold);
        } finally {
            // The flag is reset in finally so later tests get the unpaid answer even if an
            // assertion fails here.
            GameCanvas2.paid = false;
        }
    }

    @Test
    public void bagCountsFollowEveryMove_pricesScaleWithTheCount() {
        Game game = new Game(Emulator.mainMenu(), 2);
        game.begin();
        BattleScreen hero = game.player;
        Menu menu = Menu.create(game, 1);
        // Moving the worn robe out of slot 1 empties the slot (-1) and raises the bag count from 1
        // to 2.
        menu.moveItem(hero.slotTable[1], 1, 1, true);
        assertEquals(-1, hero.slotTable[1][0]);
        assertEquals(2, hero.bagCount);
        byte[] robe = (byte[]) hero.items.firstElement();
        // Wearing the robe again removes its row and brings the count back to 1.
        menu.moveItem(robe, 0, 1, true);
        assertEquals(1, hero.slotTable[1][0]);
        assertEquals(0, hero.items.size());
        assertEquals(1, hero.bagCount);
        menu.moveItem(hero.slotTable[1], 1, 1, true);
        robe = (byte[]) hero.items.firstElement();
        robe[2] = 2; // two robes on one row: one is worn, the other stays in the bag
        // With a stack of two, wearing one only lowers the row's count to 1 and keeps the row in
        // the bag.
        menu.moveItem(robe, 0, 1, true);
        assertEquals(1, hero.slotTable[1][0]);
        assertEquals(1, hero.items.size());
        assertEquals(1, robe[2]);
        hero.hotkeys[0] = 100;
        // Removing card 100 clears its cell and empties the bag count, and the hotkey that held it
        // goes back to -1.
        menu.updateSlot(100, 0, 9, -5);
        assertEquals(0, hero.cardTable[0][2]);
        assertEquals(0, hero.bagCount);
        assertEquals(-1, hero.hotkeys[0]);
        // These four checks fix getPrice for an item row and a card row, each at two different
        // counts.
        assertEquals(60, menu.getPrice(new byte[]{2, 0, 3, 1}, 2));
        assertEquals(60, menu.getPrice(new byte[]{2, 0, 1, 1}, 1));
        assertEquals(25, menu.getPrice(new byte[]{101, 0, 1, 9}, 1));
        assertEquals(16, menu.getPrice(new byte[]{101, 0, 2, 9}, 2));
    }

    @Test
    public void leftAndRightRingTheScreens_thePromptCursorWraps() {
        Game game = new Game(Emulator.mainMenu(), 2);
        game.begin();
        game.menu = Menu.create(game, 1);
        // -4 steps to the next screen and 54, the 6 key, opens a GameScreen on popup 4; -4 and -3
        // keep stepping from there.
        game.menu.handleCommand(-4, 127);
        assertTrue(game.menu instanceof ItemMenu);
        game.menu.handleCommand(54, 127);
        assertTrue(game.menu instanceof GameScreen);
        assertEquals(4, Popup.current);
        game.menu.handleCommand(-4, 127);
        assertTrue(game.menu instanceof EquipMenu);
        game.menu.handleCommand(-3, 127);
        assertTrue(game.menu instanceof GameScreen);
        game.menu = Menu.create(game, 1);
        Menu equipment = game.menu;
        // -5 opens the prompt (state 1), where -1 from the first option wraps the cursor to 2.
        equipment.handleCommand(-5, 127);
        assertEquals(1, equipment.state);
        equipment.handleCommand(-1, 127);
        assertEquals(2, equipment.promptCursor);
        // Inside the prompt -4 must not switch screens.
        equipment.handleCommand(-4, 127);
        assertEquals(equipment, game.menu);
        // The first -7 closes only the prompt; the second closes the menu.
        equipment.handleCommand(-7, 127);
        assertEquals(0, equipment.state);
        equipment.handleCommand(-7, 127);
        assertNull(game.menu);
    }
}
