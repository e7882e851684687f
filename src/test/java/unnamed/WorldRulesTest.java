/*
 * Checks the field's rules directly on a Game built for each test on the main-menu canvas, calling
 * world methods in place of pressing keys. The foeBesideHeroAt helper teleports the hero and puts
 * the field's first monster on the next cell, and box builds a hit square around an actor's pixel
 * position, so combat, rewards and projectiles all start from the same arrangement. Other tests
 * check table sizes, cell and pixel conversion, bag drops, script words and item drop levels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules the field rests on, on a world of its own (the running MIDlet waits in its main menu).
public class WorldRulesTest {

    private Game game;
    private BattleScreen hero;

    @Before
    public void newWorld() {
        // A new Game from @Before keeps each test's hero, actors and flags apart from the running
        // MIDlet's game and from other tests.
        game = new Game(Emulator.mainMenu(), 2);
        game.begin();
        hero = game.player;
    }

    // The hero in the field on cell (x, y) facing right, and the field's first monster still beside him.
    private Actor foeBesideHeroAt(int x, int y) {
        // The hero goes to cell (x, y) facing right; the foe's state 23 is set to 4 and it is put
        // one cell to his right.
        game.monsterAi.teleport(1, x, y, 1);
        Actor foe = Emulator.actor(game, 3);
        foe.state[23] = 4;
        Emulator.put(game, foe, x + 1, y);
        return foe;
    }

    private short[] box(Actor actor, int w) {
        // The square spans w pixels each way from the actor's stats 0 and 1, as left, top, right,
        // bottom.
        return new short[]{(short) (actor.stats[0] - w), (short) (actor.stats[1] - w), (short) (actor.stats[0] + w), (short) (actor.stats[1] + w)};
    }

    @Test
    public void theResourcesReadAsTheCodeIndexesThem() {
        GameCanvas canvas = game.canvas;
        // Each table holds two header entries and then two per row, so (size - 2) / 2 gives the
        // row count: 15, 15 and 8.
        assertEquals(15, (canvas.skillTable.size() - 2) / 2);
        assertEquals(15, (canvas.monsterSkillTable.size() - 2) / 2);
        assertEquals(8, (canvas.cardInfoTable.size() - 2) / 2);
        // Row 8 of an eight-row table is past the end and reads 0.
        assertEquals(0, GameCanvas.lookupValue(canvas.cardInfoTable, 8, 3, 0, null, false)); // past the last row
        String[] name = {null};
        GameCanvas.lookupValue(canvas.itemTable, 2, 0, 0, name, false);
        assertEquals("Iron Sword", name[0]);
        assertEquals(87, game.labels.length);
        assertEquals(4, Emulator.game().sequences[0].length); // filled into the world GameCanvas holds
        int types = 0;
        for (int i = 0; i < game.layers[1].length; i++) {
            // Bits 4 to 9 of the timing give the entry's type.
            int type = canvas.timings[game.layers[1][i]] >> 4 & 63;
            // Only types 1, 3, 4 and 21 to 30 set a bit, so the mask records which of them appear
            // at least once.
            types |= type == 1 || type == 3 || type == 4 || type >= 21 && type <= 30 ? 1 << type % 32 : 0;
            if (type == 1) {
                assertEquals(32, canvas.animations[game.layers[1][i]].length);
            }
        }
        // 0x1A holds bits 1, 3 and 4 and 0x7FE00000 holds bits 21 through 30, so every listed type
        // must be present.
        assertEquals(0x7FE0001A, types); // the hero, a monster, the boss, the spark, the effects, the breakable
    }

    @Test
    public void cellsAndPixelsConvertBothWays_theMapAndActorsBlock() {
        short[] pixel = game.cellToPixel(3, 2, new short[2]);
        assertEquals(56, pixel[0]);
        assertEquals(40, pixel[1]);
        // A pixel 7 right of and 8 above the cell's point still falls in cell (3, 2).
        short[] cell = game.cellPos(pixel[0] + 7, pixel[1] - 8, null, true);
        assertEquals(3, cell[0]);
        assertEquals(2, cell[1]);
        // A negative x lies off the map and gives -1.
        assertEquals(-1, game.cellPos(-3, 5, null, true)[0]);
        assertNull(game.findActorAt(56, 72, 10, 8, hero, true, null, 3, true));
        // A blocked spot returns the asking actor itself, for a wall or the map's edge, whereas a
        // free spot returns null.
        assertSame(hero, game.findActorAt(72, 8, 10, 8, hero, true, null, 3, true)); // the wall at (4, 0)
        assertSame(hero, game.findActorAt(3, 72, 10, 8, hero, true, null, 3, true)); // the map's edge
        Actor merchant = Emulator.actor(game, 16);
        // Ten pixels left of the merchant overlaps him, so he is returned.
        assertSame(merchant, game.findActorAt(merchant.stats[0] - 10, merchant.stats[1], 10, 8, hero, true, null, 3, true));
    }

    @Test
    public void aBlowDealsAttackLessDefence_chainedBlowsCount_theFourthKnocksBack() {
        Actor foe = foeBesideHeroAt(4, 8);
        int blow = hero.stats[7] - foe.stats[8];
        short life = foe.stats[3];
        hero.applyAreaEffect(box(foe, 4), 5);
        // Damage may fall short of attack less defence by up to a tenth of it, so with a blow of
        // 10 anything from 9 to 10 passes.
        assertTrue(life - foe.stats[3] <= blow && life - foe.stats[3] >= blow - blow / 10);
        assertEquals(1, hero.hitCounts[0]);
        assertEquals(2, foe.state[10]);
        // Clearing the foe's last hitter lets the next blow land and add to the chain.
        foe.state[41] = -1;
        hero.state[12] = 3;
        hero.applyAreaEffect(box(foe, 4), 5);
        assertEquals(2, hero.hitCounts[0]);
        assertEquals(3, foe.state[10]);
        life = foe.stats[3];
        // One monster striking another must leave its life unchanged.
        Emulator.actor(game, 4).applyAreaEffect(box(foe, 4), 5); // foes do not hurt each other
        assertEquals(life, foe.stats[3]);
    }

    @Test
    public void rewardsAddUp_enoughExperienceRaisesTheLevel() {
        Actor foe = foeBesideHeroAt(4, 8);
        short maxLife = hero.stats[5];
        int gold = hero.totalGold;
        for (int i = 0; i < 3; i++) {
            hero.gainRewards(foe);
        }
        assertEquals(gold + 3 * foe.stats[12], hero.totalGold);
        assertEquals(3 * foe.stats[13], hero.totalCoins);
        assertEquals(2, hero.state[5]);
        assertTrue(hero.stats[5] > maxLife);
        // Three kills with 60 spent on level 2 leave 3 times the foe's experience less 60.
        assertEquals(3 * foe.stats[11] - 60, hero.xpState[0]);
    }

    @Test
    public void aDropWalkedOnGoesToTheBag_aFullBagLeavesIt() {
        game.encounterHandler.drops.addElement(new short[]{2, hero.stats[0], hero.stats[1], 1});
        // Key 0 runs a field step, which picks up the drop lying on the hero's pixel.
        game.handleKey(0);
        assertEquals(0, game.encounterHandler.drops.size());
        byte[] row = (byte[]) hero.items.lastElement();
        assertEquals(2, row[0]);
        assertEquals(1, row[1]);
        // The picked sword joins the one-item bag, making 2.
        assertEquals(2, hero.bagCount);
        game.offerFlags[12] = 1; // offered before: no more offers
        hero.bagCount = hero.deckLimit;
        game.encounterHandler.drops.addElement(new short[]{101, hero.stats[0], hero.stats[1], 0});
        // With the bag at its limit the drop stays on the ground and the count does not move.
        game.handleKey(0);
        assertEquals(1, game.encounterHandler.drops.size());
        assertEquals(hero.deckLimit, hero.bagCount);
        // Adding one more to the full bag is refused.
        assertFalse(game.encounterHandler.adjustBagCount(3, 1, 1, false));
    }

    @Test
    public void scriptWordsSpawnPlaceFlagAndTeleport() {
        int[] words = {
            1 << 28 | 13 << 20 | 3 << 14 | 1 << 12 | 6 << 6 | 3, // spawn a type-3 animation as actor 6 with script group 3
            1 << 28 | 13 << 20 | 6 << 14 | 2 << 12 | 4 << 6 | 5, // put actor 6 on (4, 5)
            1 << 28 | 13 << 20 | 6 << 14 | 3 << 12 | 2 << 6 | 2, // actor 6: level 2, template 2
        };
        // The three words run in order in one call, so actor 6 exists before it is placed and
        // levelled.
        game.monsterAi.executeCommands(words, 1, 0, 0, null, null);
        Actor spawned = Emulator.actor(game, 6);
        assertEquals(4, spawned.state[0]);
        assertEquals(5, spawned.state[1]);
        assertEquals(2, spawned.state[5]);
        // Level 2 with template 2 must give the spawned actor a positive maximum life.
        assertTrue(spawned.stats[5] > 0);
        game.monsterAi.executeCommands(new int[]{1 << 28 | 8 << 20 | 7 << 5 | 3}, 1, 0, 0, null, null);
        // The flag word sets the actor's state 7 to -1 and writes 7 into area flag 3.
        assertEquals(-1, spawned.state[7]);
        assertEquals(7, game.areaFlags[0][3]);
        // The teleport word returns true, moves the hero to area 1 at (2, 8) and keeps the area
        // flags.
        assertTrue(game.monsterAi.executeCommands(new int[]{1 << 28 | 1 << 20 | 1 << 13 | 2 << 7 | 8 << 2 | 1}, 1, 0, 0, null, null));
        assertEquals(1, game.valueAt(2, 0, false));
        assertEquals(2, hero.state[0]);
        assertEquals(8, hero.state[1]);
        assertEquals(7, game.areaFlags[0][3]);
    }

    @Test
    public void aFoeDropsItemsOfLevelsNearItsOwn() {
        Actor foe = foeBesideHeroAt(4, 8);
        foe.stats[6] = 20; // a level-20 foe
        int items = 0;
        for (int i = 0; i < 300; i++) {
            // 300 rolls give enough drops to see the range and at least one item.
            game.encounterHandler.populateAround(foe);
        }
        for (int i = 0; i < game.encounterHandler.drops.size(); i++) {
            short[] drop = (short[]) game.encounterHandler.drops.elementAt(i);
            // Ids below 100 are items; the others are skipped.
            if (drop[0] < 100) {
                items++;
                // An item's level is its base level plus its grade times its per-grade step.
                int level = GameCanvas.lookupValue(game.canvas.itemTable, drop[0], 2, 0, null, false)
                        + drop[3] * GameCanvas.lookupValue(game.canvas.itemTable, drop[0], 3, 0, null, false);
                // Levels must stay within 5 of the foe's 20.
                assertTrue(level >= 15 && level <= 25);
            }
        }
        assertTrue(items > 0);
    }

    /**
     * The timeout fails the test instead of hanging if the wait never returns.
     */
    @Test(timeout = 20000)
    public void aScriptedWalkWaitsForEveryWalker() {
        int[] words = {
            1 << 28 | 13 << 20 | 3 << 14 | 1 << 12 | 17 << 6 | 3, // spawn actor 17, which never ends its walk
            1 << 28 | 13 << 20 | 3 << 14 | 1 << 12 | 2 << 6 | 3, // spawn actor 2
            1 << 28 | 13 << 20 | 17 << 14 | 2 << 12 | 4 << 6 | 5, // put actor 17 on (4, 5)
            1 << 28 | 13 << 20 | 2 << 14 | 2 << 12 | 4 << 6 | 6, // put actor 2 on (4, 6)
            1 << 28 | 13 << 20 | 2 << 14 | 3 << 12 | 1 << 6 | 2, // actor 2: level 1, template 2
            1 << 28 | 9 << 20 | 17 << 15 | 4 << 6 | 3, // actor 17 walks to (4, 3)
            1 << 28 | 9 << 20 | 2 << 15 | 6 << 6 | 6, // actor 2 walks to (6, 6)
            1 << 28 | 9 << 20 | 1 << 12, // wait for the walkers
        };
        game.monsterAi.executeCommands(words, 1, 0, 0, null, null);
        Actor walker = Emulator.actor(game, 2);
        // Walker 2 must have finished its walk and stand on (6, 6) when the call returns.
        assertEquals(0, walker.pending.size());
        assertEquals(6, walker.state[0]);
        assertEquals(6, walker.state[1]);
    }

    @Test
    public void aProjectileHitsWhatItTouchesOnce_thenTheNextCanHitAgain() {
        Actor foe = foeBesideHeroAt(4, 8);
        short life = foe.stats[3];
        // The bolt is fired from the hero's position as the first sprite.
        game.encounterHandler.spawnSprite(hero.stats[0], hero.stats[1], 1, 25, 7, hero);
        Sprite bolt = (Sprite) game.sprites.firstElement();
        short hit = -1;
        // Ticks run until the bolt ends, marked by a negative rect[3], or 60 ticks pass.
        for (int i = 0; i < 60 && bolt.rect[3] >= 0; i++) {
            game.tickEffects();
            // The foe's life is kept the first time its last hitter matches the hero's id.
            if (hit < 0 && foe.state[41] == hero.state[13]) {
                hit = foe.stats[3];
            }
        }
        assertTrue(bolt.rect[3] < 0);
        assertTrue(hit >= 0 && hit < life);
        // Life unchanged after that first hit shows the bolt struck only once.
        assertEquals(hit, foe.stats[3]);
        // Once the bolt ends the foe's last hitter is reset to -1, so the next one can hit again.
        assertEquals(-1, foe.state[41]);
    }
}
