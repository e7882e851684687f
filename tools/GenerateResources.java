// Writes the game's resource files, in the formats that the game's code (src/main/java/unnamed) reads:
//   java tools/GenerateResources.java src/main/resources
// res.png (the table file, not an image), resUI.bin, resDataSets.bin, resmap0.bin (town),
// resmap1.bin (field), the image sheets 0.png..2.png (placeholder art) and music.mid (silent).

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds every resource in memory through shared static tables: the sheet cursors, frame table,
 * sprite list, boxes and animations. main then serialises those tables. The order of calls
 * matters. The sheets must be allocated before any frame is painted. level() reads tileAnims and
 * actorAnims, so buildAnimations must run before town() and field().
 */
public class GenerateResources {

    // ---------------------------------------------------------------- texts (res.png texts[0..6])

    static final String[] MAIN_MENU = {"New Game", "Continue", "Help", "More Games", "Exit"};

    /**
     * main joins each text array with "\n" into one string of res.png, so an entry's position in
     * its array is its line index in that block. An entry must never contain a newline itself, or
     * every later index would shift by one.
     */
    static final String[] GAME_MENU = {"Resume", "Equipment", "Skills", "Store", "Save", "Load", "Main Menu"};

    // Dialogs hide '*' and '&' and break lines at '$', so the texts shown through them avoid those.
    static final String[] HELP = {
        "Controls",
        "Arrows or 2 4 6 8: move.",
        "5 or OK: attack. Press again during an attack for a combo.",
        "1 and 3: use the card on that key.",
        "Star, 0 and #: use the skill on that key.",
        "Right soft key: game menu.",
        "",
        "Walk into people to talk to them. The merchant sells items and cards and upgrades your gear.",
        "A stronger weapon unlocks new skills.",
        "Cards restore HP and MP. The Return Charm takes you back to town.",
        "Defeat the hollow king at the far end of the field to win.",
    };

    /**
     * The "-" fillers hold later entries at fixed indexes. Entries 0..17 run from "Buy" to " Lv.",
     * the intro pages start at 18, "-" sits at 24, the greetings at 25 and the tips at 33.
     * Deleting or inserting one string moves every entry after it.
     */
    static final String[] MESSAGES = {
        "Buy", "Thank you for your purchase!", "Loading failed.", "Not paid: nothing was bought.",
        "Game saved.", "Saving failed.", "Overwrite this slot?", "Paused - press * to continue",
        "Load this game?", "-", "This slot is empty.", "com.example.FullVersion",
        "Please get the full version.", "-", "- Empty -", "Ichigo", "Rukia", " Lv.",
        // 18..21 intro pages
        "Night falls on the town. Hollows have been seen in the field to the east.",
        "Ichigo, a young soul reaper, takes up his blade to protect the town.",
        "The hollows follow a master: the hollow king waits at the far end of the field.",
        "Talk to the people in town, buy supplies from the merchant, then take the east gate.",
        "Victory! The hollow king is defeated. Thanks for playing!",
        "You have fallen. Game over.",
        "-",
        // 25..28 shop-keeper greetings
        "Welcome! Take a look at my goods.",
        "Fresh potions today, friend.",
        "Sharp blades and sturdy armour, all at a fair price.",
        "Need an upgrade? Coins and gems will do.",
        "-", "-", "-", "-",
        // 33..41 loading tips
        "Tip: press 5 again during an attack to chain a combo.",
        "Tip: upgrade your weapon to unlock new skills.",
        "Tip: put potion cards on keys 1 and 3.",
        "Tip: skills cost MP and need a few seconds to recharge.",
        "Tip: break crates to find cards and items.",
        "Tip: the Return Charm takes you back to town.",
        "Tip: sell spare items to the merchant for gold.",
        "Tip: a lucky charm raises the rewards of every fight.",
        "Tip: the hollow king waits at the far end of the field.",
    };

    /**
     * As with MESSAGES, the "-" entries only keep the labels after them at their positions, so
     * removing one renumbers the rest of the block.
     */
    static final String[] LABELS = {
        "Ichigo", "Rukia", "Equip", "Details", "Drop", "Use", "Slot 3", "Slot 4", "Slot 5", "Buy",
        "Sell", "- empty -", "Lv", "x", "EXP", "Coins", "Learn", "Gems", "Price ", "Sell price ",
        "HP ", "Gold", "MP ", "ATK ", "DEF ", "MAG ", "Cooldown ", "MP cost ", "Upgrade", "Cost ",
        "Unlock Lv", "Item ", "Skill ", "Passive", "Exit", "Card", "Restores ", "%",
        "1/3: card to hotkey",   // the hints fill the one line of their box; OK brings up the choices
        "* 0 #: skill to hotkey",
        "Bag is full!", "Cannot buy that.", "max level reached", "Level up! Lv.", "!", "s", "+",
        "Bonus ", ",", "Count ", "Sold for ", " insufficient", "Purchased!", " done!",
        "-", "-", "-", "-", "-", "-", "-", "-", "-", "-",
        "Card stack is full!", " not learned yet", "-", "-", "-", "-", "-", "-", "hotkey ", "set",
        "This ", " cannot be ", ", ", "-", "-", "-", "Not enough MP!", "Discard this item?",
        "Item discarded.", "Sell this item?", "Get more ", " to ", "buy",
    };

    /**
     * Written as the seventh text block of res.png, after LABELS.
     */
    static final String[] LOADING = {"OK", "Back", "Loading ", "%"};

    // ---------------------------------------------------------------- data sets (resDataSets.bin)

    static final String SKILL_COLS = "name kind unlockLv unused cooldown mpBase mpPerLv valueBase valuePerLv"
            + " coinBase coinPerLv gemBase gemPerLv description";
    /**
     * Each row must have exactly the 14 values named in SKILL_COLS, or dataSet throws. The first
     * row fixes the column types: name and description become string slots 0 and 1, and the 12
     * numbers become int slots 0..11. Rows 0..4 are the kind-1 passives, which uiSets also draws
     * with pale "P" icons.
     */
    static final Object[][] SKILLS = {
        {"Strength", 1, 2, 0, 2, 1, 0, 2, 2, 40, 20, 1, 1, "Passive: raises ATK."},
        {"Spirit", 1, 2, 0, 2, 1, 0, 2, 2, 40, 20, 1, 1, "Passive: raises MAG."},
        {"Vitality", 1, 3, 0, 2, 1, 0, 10, 10, 40, 20, 1, 1, "Passive: raises max HP."},
        {"Guard", 1, 3, 0, 2, 1, 0, 1, 1, 40, 20, 1, 1, "Passive: raises DEF."},
        {"Focus", 1, 4, 0, 2, 1, 0, 5, 5, 40, 20, 1, 1, "Passive: raises max MP."},
        {"Flash Step", 2, 1, 0, 3, 4, 0, 10, 0, 0, 0, 0, 0, "Dash forward in a flash."},
        {"Heal", 0, 1, 0, 5, 8, 1, 10, 0, 30, 20, 1, 1, "Restores 30% of max HP."},
        {"Getsuga", 0, 1, 0, 3, 6, 1, 20, 5, 40, 25, 1, 1, "Fires a wave of spirit energy."},
        {"Crescent", 0, 2, 0, 3, 6, 1, 15, 4, 50, 25, 1, 1, "A wide slash that knocks foes back."},
        {"Whirlwind", 0, 3, 0, 4, 8, 1, 15, 4, 60, 30, 2, 1, "Spins and hits everything near."},
        {"Soul Storm", 0, 4, 0, 5, 10, 2, 20, 5, 80, 40, 2, 2, "Strikes every enemy in sight."},
        {"Ice Ring", 0, 2, 0, 3, 6, 1, 20, 5, 40, 25, 1, 1, "Fires a ring of ice."},
        {"Frost Wave", 0, 2, 0, 4, 8, 1, 20, 5, 50, 25, 1, 1, "A freezing wave."},
        {"Snow Dance", 0, 3, 0, 4, 8, 1, 15, 4, 60, 30, 2, 1, "A dancing blade."},
        {"Blizzard", 0, 4, 0, 5, 10, 2, 15, 4, 80, 40, 2, 2, "A storm of ice."},
    };

    // Heroes: columns 14..23 = starting equipment (item id, level) for slots 0..4.
    // Monsters: 14..21 = kill rewards (base, per level), 22..25 = skill A, chance A, skill B, chance B.
    static final String TEMPLATE_COLS = "name mpBase mpPerLv hpBase hpPerLv atkBase atkPerLv defBase defPerLv"
            + " magBase magPerLv sight frameDelay step exp|weapon expPerLv|weaponLv gold|armour"
            + " goldPerLv|armourLv coins|slot2 coinsPerLv|slot2Lv gems|slot3 gemsPerLv|slot3Lv"
            + " skillA|slot4 chanceA|slot4Lv skillB chanceB";
    /**
     * There are 26 columns, indexed 0..25. For Ichigo, columns 14..17 read (0, 1, 1, 1): item row
     * 0 (Wooden Sword) at level 1 and item row 1 (Cloth Robe) at level 1. Slots 2..4 hold -1. For
     * the Hollow King, columns 22..25 read (0, 20, 2, 20): MONSTER_SKILLS row 0 at 20 and row 2 at
     * 20.
     */
    static final Object[][] TEMPLATES = {
        {"Ichigo", 30, 5, 90, 10, 10, 2, 2, 1, 8, 2, 5, 2, 2, 0, 1, 1, 1, -1, 0, -1, 0, -1, 0, 0, 0},
        {"Rukia", 40, 6, 80, 9, 9, 2, 2, 1, 10, 2, 5, 2, 2, 0, 1, 1, 1, -1, 0, -1, 0, -1, 0, 0, 0},
        // monster max MP = level: the item drop test compares item drop levels with it
        {"Hollow", 0, 1, 28, 4, 9, 1, 2, 1, 6, 1, 5, 3, 2, 16, 4, 8, 2, 12, 3, 1, 0, 0, 20, 0, 0},
        {"Hollow King", 0, 1, 100, 10, 12, 1, 4, 1, 8, 1, 6, 3, 2, 60, 10, 50, 10, 60, 10, 5, 1, 0, 20, 2, 20},
    };

    /**
     * Four columns: one string slot and three int slots.
     */
    static final String MONSTER_SKILL_COLS = "name unused charge damageX10";
    /**
     * The row position is the skill number that TEMPLATES columns 22 and 24 refer to.
     */
    static final Object[][] MONSTER_SKILLS = {
        {"Spit", 0, 3, 15}, {"Self-destruct", 0, 5, 30}, {"Dark Orb", 0, 3, 15}, {"Acid", 0, 4, 12},
        {"Tail Sweep", 0, 3, 12}, {"Shadow Bolt", 0, 4, 15}, {"Howl", 0, 5, 10}, {"Cero", 0, 5, 20},
        {"Stomp", 0, 4, 15}, {"Fire Ball", 0, 4, 15}, {"Bite", 0, 3, 12}, {"Claw Storm", 0, 4, 15},
        {"Quake", 0, 5, 18}, {"Dark Rain", 0, 5, 18}, {"Rage", 0, 5, 20},
    };

    // Bonus pairs (base, per item level): max HP, max MP, ATK, DEF, MAG, % coins and gems, % gold.
    static final String ITEM_COLS = "name type dropLv dropStep hp hpPerLv mp mpPerLv atk atkPerLv def defPerLv"
            + " mag magPerLv rewardPct rewardPctPerLv goldPct goldPctPerLv upCoinBase upCoinPerLv upGemBase"
            + " upGemPerLv buyGold sellGold description";
    /**
     * There are 25 columns per row. The row position is the item id used by the equipment columns
     * of TEMPLATES. For example, Wooden Sword is item 0 and Cloth Robe is item 1.
     */
    static final Object[][] ITEMS = {
        {"Wooden Sword", 1, 0, 0, 0, 0, 0, 0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 50, 25, 1, 1, 0, 5, "A plain training sword."},
        {"Cloth Robe", 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 40, 20, 1, 1, 0, 5, "A simple black robe."},
        {"Iron Sword", 1, 3, 2, 0, 0, 0, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 60, 30, 1, 1, 60, 20, "A sharp iron blade."},
        {"Chain Mail", 2, 2, 2, 10, 5, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 50, 25, 1, 1, 50, 15, "Sturdy armour."},
        {"Lucky Charm", 3, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 5, 10, 5, 60, 30, 2, 1, 80, 25, "More coins, gems and gold."},
        {"Soul Blade", 1, 5, 3, 0, 0, 5, 2, 10, 3, 0, 0, 2, 1, 0, 0, 0, 0, 80, 40, 2, 2, 0, 40, "A blade that hums with power."},
    };

    /**
     * Eight columns: name and description are strings, and the six numbers between them are ints.
     */
    static final String CARD_COLS = "name minDropLv maxDropLv hpPct mpPct buyGold sellGold description";
    /**
     * Each row position is a card id. The hpPct and mpPct columns carry the percentages that the
     * descriptions repeat.
     */
    static final Object[][] CARDS = {
        {"Small Potion", 1, 10, 30, 0, 10, 3, "Restores 30% HP."},
        {"Potion", 3, 10, 60, 0, 25, 8, "Restores 60% HP."},
        {"Ether", 1, 10, 0, 40, 15, 5, "Restores 40% MP."},
        {"Hi-Ether", 4, 10, 0, 80, 30, 10, "Restores 80% MP."},
        {"Elixir", 6, 10, 100, 100, 0, 30, "Restores all HP and MP."},
        {"Herb", 1, 5, 15, 15, 8, 2, "Restores 15% HP and MP."},
        {"Tonic", 2, 8, 40, 20, 20, 6, "Restores 40% HP and 20% MP."},
        {"Return Charm", 1, 10, 0, 0, 20, 5, "Takes you back to town."},
    };

    /**
     * The values column is one comma-separated string, so dataSet stores it as a second string
     * slot rather than as ints.
     */
    static final Object[][] SEQUENCES = {{"intro", "0,1,2,3"}};

    /**
     * Both columns are strings, so this set has no int slots, and each row writes only two UTF
     * strings.
     */
    static final Object[][] OFFERS = {
        {"Gold pack", "1 EUR"}, {"Coin pack", "1 EUR"}, {"Gem pack", "1 EUR"}, {"Level boost", "2 EUR"},
        {"Starter bundle", "2 EUR"}, {"Weapon +2", "1 EUR"}, {"Item pack 1", "1 EUR"}, {"Item pack 2", "1 EUR"},
        {"Item pack 3", "1 EUR"}, {"Item pack 4", "1 EUR"}, {"Triple EXP", "1 EUR"}, {"Level cap 60", "1 EUR"},
        {"Bigger bag", "1 EUR"}, {"Bigger card stack", "1 EUR"}, {"Full version", "3 EUR"},
        {"Extra equipment slots", "1 EUR"}, {"Bonus pack", "1 EUR"}, {"Revive", "1 EUR"},
    };

    // ---------------------------------------------------------------- levels (resmapN.bin)

    // Map characters -> ground tile k (1-based): grass, floor, wall, water. Walls and water block.
    static final String TILE_CHARS = ".,#~";
    /**
     * Parallel to TILE_CHARS. level() writes the pair {k, TILE_BLOCKED[k]} for each ground tile k,
     * so these two tables must keep the same length and order.
     */
    static final int[] TILE_BLOCKED = {0, 0, 1, 1};

    /**
     * level() takes the map width from the first row only, so every row must be that long (12
     * here). Any character missing from TILE_CHARS becomes cell value 0 through indexOf(-1) + 1.
     */
    static final String[] TOWN_MAP = {
        "....###.....",
        "....###.....",
        "....,,,..##.",
        "...,,,,,.##.",
        "..,,,,,,,...",
        "..,,,,,,,,,,",
        "..,,,,,,,,,,",
        "..,,,,,,,,,,",
        "~~.,,,,,,...",
        "~~~......#..",
        "~~~......#..",
        ".~..........",
    };

    /**
     * The field map is 16 by 16. The doors, monsters, crate and boss that field() places all use
     * coordinates inside it.
     */
    static final String[] FIELD_MAP = {
        "................",
        "..##......~~~...",
        "..##......~~~...",
        "................",
        "......#.........",
        "......#....,,,..",
        ".....,,,,,,,,,..",
        "..,,,,,,,,,,,...",
        ",,,,,,.....,,,..",
        "..,,,..##.......",
        "........#.......",
        "...............#",
        "..........~~...#",
        "..........~~....",
        "...............,",
        "................",
    };

    // Script words (MonsterAi.executeCommands): bits 28..31 trigger, 24..26 condition, 20..23 opcode.
    // Triggers: 1 area entered (level script), 2 actor died, 4 hero touched the actor.
    static int word(int trigger, int op, int fields) { return trigger << 28 | op << 20 | fields; }
    /**
     * Example: say(4, 0, 1, 1) = 4<<28 | 0<<20 | 1<<10 | 1 = 0x40000401. The turn field has 10
     * bits, kind has 4 bits, and the message starts at bit 14.
     */
    static int say(int trigger, int msg, int kind, int turn) { return word(trigger, 0, msg << 14 | kind << 10 | turn); }
    /**
     * Field widths are facing 2 bits, y 5 bits (0..31), x 6 bits (0..63), and area from bit 13 up.
     * Example: teleport(4, 1, 1, 8, 1) packs 1<<13 | 1<<7 | 8<<2 | 1 = 0x20A1 under opcode 1,
     * giving 0x401020A1.
     */
    static int teleport(int trigger, int area, int x, int y, int facing) { return word(trigger, 1, area << 13 | x << 7 | y << 2 | facing); }
    /**
     * Field c has 4 bits and b has 8 bits, so b is limited to 0..255 and c to 0..15 before they
     * reach the screen field at bit 12.
     */
    static int popup(int trigger, int screen, int b, int c) { return word(trigger, 3, screen << 12 | b << 4 | c); }
    /**
     * Only the sub value is packed, at bit 17; the lower bits stay zero.
     */
    static int endState(int trigger, int sub) { return word(trigger, 4, sub << 17); }
    /**
     * The key and the value have 5 bits each. Example: areaFlag(4, 0, 7, 2) = 0x40800000 | 7<<5 |
     * 2 = 0x408000E2.
     */
    static int areaFlag(int trigger, int area, int value, int key) { return word(trigger, 8, area << 10 | value << 5 | key); }
    /**
     * Opcode 13 is shared by spawn, place and stats. Bits 12..13 tell them apart as 1, 2 and 3.
     * Example: spawn(1, 16, 16, 1) = 0x10000000 | 0xD00000 | 16<<14 | 1<<12 | 16<<6 | 1 =
     * 0x10D41401.
     */
    static int spawn(int trigger, int animType, int id, int group) { return word(trigger, 13, animType << 14 | 1 << 12 | id << 6 | group); }
    /**
     * Sub-command 2. The x and y fields have 6 bits each, so positions range over 0..63.
     */
    static int place(int trigger, int id, int x, int y) { return word(trigger, 13, id << 14 | 2 << 12 | x << 6 | y); }
    /**
     * Sub-command 3. The template is a TEMPLATES row index: for example, 2 is Hollow and 3 is
     * Hollow King. The level field has 6 bits.
     */
    static int stats(int trigger, int id, int level, int template) { return word(trigger, 13, id << 14 | 3 << 12 | level << 6 | template); }

    /**
     * These values equal the actor types given to combatActor, npc and animation in
     * buildAnimations. The merchant, villager, door and crate values are also reused as the actor
     * ids in the spawn words.
     */
    static final int MERCHANT = 16, VILLAGER = 18, DOOR = 19, MONSTER = 3, BOSS = 4, CRATE = 30;

    /**
     * The enter script is trigger 1. It spawns and places three actors, whose group numbers 1..3
     * match the three entries of groups below.
     */
    static byte[] town() throws IOException {
        // Each actor takes a spawn word followed by a place word with the same id, at cells (5,2),
        // (7,3) and (11,6) of TOWN_MAP.
        int[] enter = {
            spawn(1, MERCHANT, 16, 1), place(1, 16, 5, 2),
            spawn(1, VILLAGER, 18, 2), place(1, 18, 7, 3),
            spawn(1, DOOR, 19, 3), place(1, 19, 11, 6),
        };
        // Each entry is {messages, script words}, and level() writes both in this order. The "\n"
        // in the old man's text keeps his three lines inside one string, because strs writes one
        // UTF record per array element.
        Object[][] groups = {
            {new String[] {"@1602Merchant:Welcome, traveller! Take a look at my goods."},
                new int[] {say(4, 0, 1, 1), popup(4, 3, 0, 0)}},
            {new String[] {"@1803Old man:Hollows came out of the east field last night.\n"
                    + "@0101~:Then I will drive them back.\n"
                    + "@1803Old man:Thank you! I will wait at home until it is safe."},
                // he leaves: town flag 2 (his group) = 7 hides him and switches his script off
                new int[] {say(4, 0, 1, 1), areaFlag(4, 0, 7, 2)}},
            {new String[0], new int[] {teleport(4, 1, 1, 8, 1)}},
        };
        // Builds level bytes only. tileAnims and actorAnims must already be filled by
        // buildAnimations when this runs.
        return level("town", enter, groups, TOWN_MAP);
    }

    /**
     * stats(1, id, level, template) gives the three hollows levels 1, 1 and 2 from template 2, and
     * the boss level 3 from template 3. The crate and door get no stats word.
     */
    static byte[] field() throws IOException {
        // The field door is placed at (0,8). The town door's teleport sends the hero to (1,8) of
        // area 1, one cell beside it.
        int[] enter = {
            spawn(1, MONSTER, 3, 0), place(1, 3, 5, 4), stats(1, 3, 1, 2),
            spawn(1, MONSTER, 4, 0), place(1, 4, 8, 11), stats(1, 4, 1, 2),
            spawn(1, MONSTER, 5, 0), place(1, 5, 11, 6), stats(1, 5, 2, 2),
            spawn(1, CRATE, 30, 0), place(1, 30, 3, 12),
            spawn(1, DOOR, 19, 1), place(1, 19, 0, 8),
            spawn(1, BOSS, 7, 2), place(1, 7, 13, 13), stats(1, 7, 3, 3),
        };
        // The door script sends the hero back to area 0 at (10,6), next to the town door at
        // (11,6). The boss group reacts to trigger 2, its death, with a line and endState.
        Object[][] groups = {
            {new String[0], new int[] {teleport(4, 0, 10, 6, 3)}},
            {new String[] {"@0704Hollow king:No... beaten by a mere human..."},
                new int[] {say(2, 0, 1, 0), endState(2, 0)}},
        };
        // Same layout as town(), using the field's own script, groups and map.
        return level("field", enter, groups, FIELD_MAP);
    }

    /**
     * Writes one level record in a fixed order: name, sheet list, level messages, enter script,
     * raw header bytes, tile points, tile and actor animation lists, groups, and finally the map
     * cells.
     */
    static byte[] level(String name, int[] enter, Object[][] groups, String[] map) throws IOException {
        // The buffer grows as fields are written, and done() returns the whole level.
        Out o = new Out();
        o.writeUTF(name);
        // A list of one entry, image sheet 2, where buildAnimations paints the tile and actor
        // frames.
        o.shorts(2);                                     // the actor and tile sheet
        // Calling strs with no arguments writes only a zero count.
        o.strs();                                        // level script messages (none)
        // The level's enter script, written as a count followed by the words.
        o.ints(enter);
        o.bytes(0, 0, 0, 0, 0, 0, 16, 0, 16, 0, 16, 16); // 16x16 orthogonal cells
        // Five zero ints follow the header bytes.
        for (int i = 0; i < 5; i++) {
            o.writeInt(0);
        }
        // There are four points, one per entry of TILE_CHARS.
        o.writeShort(TILE_CHARS.length());               // points: {tile animation, flags} per ground tile
        for (int k = 0; k < TILE_CHARS.length(); k++) {
            o.writeShort(k);
            o.writeShort(TILE_BLOCKED[k]);
        }
        // Each animation index is written as a single byte, so it must stay below 256. tileAnims
        // holds indexes 0..3.
        o.writeShort(tileAnims.length);
        for (int a : tileAnims) {
            o.writeByte(a);
        }
        // actorAnims holds the 17 animation indexes that buildAnimations appended, 4..20, each
        // written as a byte.
        o.writeShort(actorAnims.size());
        for (int a : actorAnims) {
            o.writeByte(a);
        }
        // Writes the group count, then each group's messages followed by its script words.
        o.writeShort(groups.length);
        for (Object[] g : groups) {
            o.strs((String[]) g[0]);
            o.ints((int[]) g[1]);
        }
        // Width and height are single bytes, so maps can be at most 255 cells each way.
        o.writeByte(map[0].length());
        o.writeByte(map.length);
        for (String row : map) {
            for (char c : row.toCharArray()) {
                // Cell value = TILE_CHARS index + 1: '.' becomes 1, ',' 2, '#' 3 and '~' 4.
                o.writeInt(TILE_CHARS.indexOf(c) + 1);
            }
        }
        // The returned bytes go to resmap0.bin or resmap1.bin in main.
        return o.done();
    }

    // ---------------------------------------------------------------- frames, sprites, boxes, animations

    static final int[] SHEET_W = {256, 260, 256};
    /**
     * The three sheets are allocated in main as 1024-pixel-tall ARGB images before any frame is
     * drawn.
     */
    static final BufferedImage[] sheets = new BufferedImage[3];
    /**
     * Shelf packer state for each sheet. sheetX is the next free x, sheetY is the top of the
     * current row, rowH is the tallest frame in that row, and usedH is the lowest painted pixel,
     * which png() crops to.
     */
    static final int[] sheetX = new int[3], sheetY = new int[3], rowH = new int[3], usedH = new int[3];
    /**
     * Two ints per frame, position then size, so frame i is at entries 2i and 2i+1.
     */
    static final List<Integer> frameTable = new ArrayList<>();
    /**
     * The sprite list is deduplicated through spriteIndex, which is keyed by Arrays.toString of
     * the parts.
     */
    static final List<int[]> sprites = new ArrayList<>();
    static final Map<String, Integer> spriteIndex = new HashMap<>();
    /**
     * Entry 0 is reserved, so box() returns indexes from 1 up, and a flag with box 0 carries no
     * box.
     */
    static final List<Integer> boxes = new ArrayList<>(List.of(0));   // tableValues; [0] = no box
    /**
     * timings and animations are parallel: index a of each describes the same animation.
     */
    static final List<Integer> timings = new ArrayList<>();
    static final List<int[][]> animations = new ArrayList<>();
    /**
     * Filled by buildAnimations with one animation per ground tile, in TILE_CHARS order.
     */
    static int[] tileAnims;
    /**
     * Holds animation indexes in the order buildAnimations appends them. level() writes them in
     * that order.
     */
    static final List<Integer> actorAnims = new ArrayList<>();

    /**
     * Paints in frame-local coordinates, with the frame's width and height passed in.
     */
    interface Painter { void paint(Graphics2D g, int w, int h); }

    // A w x h region of a sheet, painted by p; returns its frameTable index.
    static int frame(int sheet, int w, int h, Painter p) {
        // Shelf packing. If the frame would pass the sheet's width, a new row starts at sheetY +
        // rowH + 1. Example on sheet 0, 256 wide: with sheetX at 252, a 6-wide frame moves to x 0
        // of the next row.
        if (sheetX[sheet] + w > SHEET_W[sheet]) {
            sheetX[sheet] = 0;
            sheetY[sheet] += rowH[sheet] + 1;
            rowH[sheet] = 0;
        }
        int x = sheetX[sheet], y = sheetY[sheet];
        // Leaves a one-pixel gap after each frame, so a 6-wide frame at x 0 moves the cursor to 7.
        sheetX[sheet] += w + 1;
        rowH[sheet] = Math.max(rowH[sheet], h);
        usedH[sheet] = Math.max(usedH[sheet], y + h);
        // A fresh Graphics2D per frame keeps a painter's composite or alpha from carrying into the
        // next frame.
        Graphics2D g = sheets[sheet].createGraphics();
        // The translation and the clip make the painter draw at (0,0) and keep it out of
        // neighbouring frames.
        g.translate(x, y);
        g.clipRect(0, 0, w, h);
        p.paint(g, w, h);
        g.dispose();
        // Each coordinate is stored plus 2048 in a 12-bit field, so x and y must stay below 2048.
        // Example: a frame at (7,0) on sheet 0 gives 2055<<12 | 2048.
        frameTable.add(sheet << 24 | (x + 2048) << 12 | (y + 2048));
        // Width and height have 12 bits each. The top byte is left zero, and mirror() sets it.
        frameTable.add(w << 12 | h);
        // Two entries per frame, so the new frame's index is size / 2 - 1.
        return frameTable.size() / 2 - 1;
    }

    // The same region drawn with transform 4 (TRANS_MIRROR): left-facing frames.
    static int mirror(int f) {
        // Reuses the source frame's sheet position, so a mirrored frame adds no pixels to any
        // sheet.
        frameTable.add(frameTable.get(2 * f));
        // Transform 4 goes into the top byte, above the width and height fields.
        frameTable.add(4 << 24 | frameTable.get(2 * f + 1));
        return frameTable.size() / 2 - 1;
    }

    /**
     * Identical part lists return the same sprite index. For example, two frames with the same
     * drawn part and the same flag share one sprite. The index key is the array's text, so the
     * order of parts matters.
     */
    static int sprite(int... parts) {
        return spriteIndex.computeIfAbsent(Arrays.toString(parts), k -> {
            sprites.add(parts);
            return sprites.size() - 1;
        });
    }

    /**
     * dx and dy are stored plus 512 in 10 bits each, which allows -512..511. The frame index takes
     * bits 20..30, leaving bit 31 for anchors and flags. Example: part(5, 0, 0) = 0x580200.
     */
    static int part(int frame, int dx, int dy) { return frame << 20 | (dx + 512) << 10 | (dy + 512); }

    // Hidden anchor (bits 31..30 = 10): never drawn; read by getAnchor, and by drawText for the width of `frame`.
    static int anchor(int frame, int dx, int dy) { return 0x80000000 | part(frame, dx, dy); }

    // Anchor at an absolute screen point (UI sets are queried at the screen centre 64, 80).
    static int at(int x, int y) { return anchor(0, x - 64, y - 80); }

    /**
     * A drawable part at an absolute screen point, offset from the centre (64,80) in the same way
     * as at(). Example: partAt(f, 50, 4) stores dx -14 and dy -76.
     */
    static int partAt(int frame, int x, int y) { return part(frame, x - 64, y - 80); }

    // Frame flag of an actor sprite (last part): speed 1, attack box index, body box index.
    static int flag(int attack, int body) { return 0x80000000 | 1 << 26 | attack << 13 | body; }

    /**
     * Each edge is stored plus 128 in one byte, so offsets must lie in -128..127. Example: box(-5,
     * -9, 5, 10) packs 123, 119, 133, 138 into one int.
     */
    static int box(int l, int t, int r, int b) {
        boxes.add((l + 128) << 24 | (t + 128) << 16 | (r + 128) << 8 | (b + 128));
        return boxes.size() - 1;
    }

    // timing: bits 0..3 frame delay, 4..9 actor type, 16..23 / 24..31 collision box width / height
    static int animation(int type, int delay, int w, int h, int[][] paths) {
        // The delay must fit in 4 bits (0..15) and the type in 6 bits. The crate's delay of 15 is
        // the largest used.
        timings.add(delay | type << 4 | w << 16 | h << 24);
        animations.add(paths);
        // Returns the new index, shared by timings and animations, which actorAnims and tileAnims
        // hold.
        return timings.size() - 1;
    }

    // Combat actor (types 1..14), 32 paths: stand 0/1, walk 2/3, hurt 4/5, knocked back 6/7, die 8/9,
    // attack combo 10..17, card 18/19, skills 20..31. Even paths face right, odd paths left.
    static final int[] POSE_FRAMES = {2, 4, 2, 3, 4, 4, 3, 6};
    /**
     * Indexes into POSE_FRAMES. For example, ATTACK = 5 has 4 frames and SKILL = 7 has 6.
     */
    static final int STAND = 0, WALK = 1, HURT = 2, KNOCK = 3, DIE = 4, ATTACK = 5, CARD = 6, SKILL = 7;

    /**
     * Draws one frame of a pose, facing right. Left-facing frames come from mirror().
     */
    interface Pose { void paint(Graphics2D g, int pose, int f); }

    /**
     * Example: path 21 gives pair 10, which is SKILL. Paths 10..17 (pairs 5..8) all map to ATTACK,
     * so the four combo pairs reuse the same frames.
     */
    static int poseOfPath(int path) {
        int pair = path / 2;
        return pair <= 4 ? pair : pair <= 8 ? ATTACK : pair == 9 ? CARD : SKILL;
    }

    /**
     * Paints 28 right-facing frames, the sum of POSE_FRAMES, on sheet 2, and adds 28 mirrored
     * entries without new pixels. It then builds the 32 paths from them, reusing the pose frames
     * where paths share a pose.
     */
    static int combatActor(int type, int size, Pose art, int body, int[] attack, int w, int h) {
        int[][][] frames = new int[2][8][];
        for (int pose = 0; pose < 8; pose++) {
            frames[0][pose] = new int[POSE_FRAMES[pose]];
            frames[1][pose] = new int[POSE_FRAMES[pose]];
            for (int f = 0; f < POSE_FRAMES[pose]; f++) {
                // The lambda needs effectively final copies of the loop variables.
                int p = pose, n = f;
                frames[0][pose][f] = frame(2, size, size, (g, fw, fh) -> art.paint(g, p, n));
                frames[1][pose][f] = mirror(frames[0][pose][f]);
            }
        }
        int[][] paths = new int[32][];
        for (int path = 0; path < 32; path++) {
            // Side 0 uses the right-facing frames and reach attack[0]. Side 1 uses the mirrored
            // frames and attack[1].
            int pose = poseOfPath(path), side = path % 2;
            paths[path] = new int[POSE_FRAMES[pose]];
            for (int f = 0; f < paths[path].length; f++) {
                int atk = 0;
                // Attack and skill frames hit from frame 1 on, with the reach on the side the
                // actor faces. Every other frame gets box 0, which means no attack box.
                if ((pose == ATTACK || pose == SKILL) && f >= 1) {
                    atk = attack[side];
                } else if (path == 10 || path == 11) {
                    atk = attack[2];   // frame 0 never hits: the monster AI's reach test
                }
                // Each frame sprite is the drawn part followed by a flag part. Because sprites are
                // deduplicated, frames 1..3 of combo paths 12..17 share sprite indexes with paths
                // 10 and 11. Their frame 0 differs, since only paths 10 and 11 carry attack[2].
                paths[path][f] = sprite(part(frames[side][pose][f], 0, 0), flag(atk, body));
            }
        }
        // Every combat actor uses a frame delay of 2.
        return animation(type, 2, w, h, paths);
    }

    // NPC (types 15..19): 6 paths, idle 0/1, walk 2/3, action 4/5, two frames each.
    static int npc(int type, int delay, int body, Pose art, int w, int h) {
        // Four frames: 0 and 1 are standing and 2 and 3 are walking, each with a mirrored copy.
        int[][] frames = new int[2][4];
        for (int f = 0; f < 4; f++) {
            int n = f;
            frames[0][f] = frame(2, 24, 24, (g, fw, fh) -> art.paint(g, n < 2 ? STAND : WALK, n % 2));
            frames[1][f] = mirror(frames[0][f]);
        }
        int[][] paths = new int[6][2];
        for (int path = 0; path < 6; path++) {
            for (int f = 0; f < 2; f++) {
                // Walk paths 2 and 3 use frames 2 and 3. Idle paths 0/1 and action paths 4/5 both
                // use standing frames 0 and 1, so the action paths look like idle.
                int fr = frames[path % 2][(path == 2 || path == 3 ? 2 : 0) + f];
                paths[path][f] = sprite(part(fr, 0, 0), flag(0, body));
            }
        }
        // The delay is passed in: 8 for the merchant and villager, 6 for the door.
        return animation(type, delay, w, h, paths);
    }

    // ---------------------------------------------------------------- placeholder art

    static final Color SKIN = new Color(0xF2C79B);

    /**
     * The top byte of rgb is the alpha. 0xFF... is opaque and 0xC0... translucent, and a colour
     * with a zero top byte would paint nothing.
     */
    static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb, true));
        g.fillRect(x, y, w, h);
    }

    /**
     * The composite lasts for the rest of this frame's Graphics2D. frame() creates a new one per
     * frame, so the fade stops at the frame's edge.
     */
    static void fade(Graphics2D g, float alpha) { g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)); }

    // A person in a 24x24 frame, facing right.
    static Pose person(int cloth, int hair, int weapon) {
        // The person is drawn in a 24x24 frame.
        return (g, pose, f) -> {
            if (pose == DIE) {
                // The four death frames fade to alpha 1, 0.8, 0.6 and 0.4, while the body lies at
                // y 12, 16, 20 and 20.
                fade(g, 1f - 0.2f * f);
                int y = 12 + Math.min(f, 2) * 4;
                rect(g, cloth, 3 , y, 13, 6);
                rect(g, SKIN.getRGB(), 16 , y, 6, 6);
                rect(g, hair, 20 , y, 3, 6);
                return;
            }
            // STAND frame 1 drops the body by one pixel. KNOCK moves the figure left by 1, 2 and 3
            // pixels over its three frames.
            int bob = pose == STAND ? f : 0, lean = pose == KNOCK ? -f - 1 : 0;
            int x = 7  + lean;
            // Walk frames alternate +2 and -2. At +2 the left leg is drawn 3 pixels tall and the
            // right leg 5, and at -2 the reverse.
            int step = pose == WALK ? (f % 2 == 0 ? 2 : -2) : 0;
            rect(g, 0xFF303040, x + 2, 18, 3, 5 - Math.max(0, step));
            rect(g, 0xFF303040, x + 6, 18, 3, 5 - Math.max(0, -step));
            rect(g, cloth, x + 1, 10 + bob, 9, 9);
            rect(g, SKIN.getRGB(), x + 2, 4 + bob, 7, 6);
            rect(g, hair, x + 2, 2 + bob, 7, 3);
            rect(g, 0xFF000000, x + 7, 6 + bob, 1, 2);
            // A weapon colour of 0 leaves out the blade, as the merchant and villager do.
            if (weapon != 0) {
                if (pose == ATTACK) {
                    // The blade grows to 3, 5, 7 and 9 pixels over the four attack frames.
                    rect(g, weapon, x + 10, 12, 3 + 2 * f, 2);
                } else {
                    rect(g, weapon, x + 10, 11 + bob, 2, 7);
                }
            }
            if (pose == CARD) {
                // The card is 3 pixels tall on frames 0 and 1 and 2 pixels on frame 2.
                rect(g, 0xFFFFFFFF, x + 2, 0, 5, 3 - Math.min(f, 2) / 2);
            }
            if (pose == SKILL) {
                g.setColor(new Color(0x60, 0xC0, 0xFF, 160));
                // The ring radius grows 3, 5, ..., 13 over the six skill frames.
                int r = 3 + 2 * f;
                g.drawOval(12 - r, 13 - r, 2 * r, 2 * r);
            }
            // A half-transparent white flash appears on the first hurt frame only.
            if (pose == HURT && f == 0) {
                fade(g, 0.5f);
                rect(g, 0xFFFFFFFF, 0, 0, 24, 24);
            }
        };
    }

    // A hollow: a masked blob, `s` = 24 (monster) or 32 (boss), facing right.
    static Pose hollow(int skin, int mask, int s) {
        // The unit u is 3 for the 24-pixel monster and 4 for the 32-pixel boss.
        return (g, pose, f) -> {
            int u = s / 8;
            if (pose == DIE) {
                fade(g, 1f - 0.2f * f);
                // The body sinks as it fades. With s = 24, frame 0 is at y 15 with height 9, and
                // frame 3 is at y 18 with height 6.
                rect(g, skin, u, s - 3 * u + f, s - 2 * u, 3 * u - f);
                return;
            }
            // Standing and walking both bob one pixel on odd frames.
            int bob = pose == STAND || pose == WALK ? f % 2 : 0, lean = pose == KNOCK ? -f - 1 : 0;
            int x = u + lean;
            rect(g, skin, x, 2 * u + bob, s - 3 * u, s - 3 * u);
            rect(g, skin, x + u, s - u, u, u);
            rect(g, skin, x + s - 4 * u, s - u, u, u);
            rect(g, mask, x + s / 2 - u, 2 * u + bob + u / 2, 2 * u + u / 2, 2 * u);
            rect(g, 0xFF000000, x + s / 2 + u / 2, 3 * u + bob, u / 2 + 1, u / 2 + 1);
            rect(g, 0xFFFFFFFF, x + s / 2, 4 * u + bob + 1, 2 * u, 1);
            // The two extra mask blocks appear only on the 32-pixel boss.
            if (s > 24) {
                rect(g, mask, x + u, u + bob, u, u);
                rect(g, mask, x + s - 5 * u, u + bob, u, u);
            }
            if (pose == ATTACK) {
                // The arm grows by 2 pixels per attack frame, starting at u.
                rect(g, mask, x + s - 2 * u, s / 2, u + 2 * f, u);
            }
            if (pose == SKILL) {
                g.setColor(new Color(0xFF, 0x40, 0x80, 160));
                int r = u + 2 * f;
                g.drawOval(s / 2 - r, s / 2 - r, 2 * r, 2 * r);
            }
            if (pose == HURT && f == 0) {
                fade(g, 0.5f);
                rect(g, 0xFFFFFFFF, 0, 0, s, s);
            }
        };
    }

    /**
     * The pose is ignored. npc() uses frames 0..1 and 2..3, so the door alternates between two
     * looks by f.
     */
    static Pose portal() {
        return (g, pose, f) -> {
            rect(g, 0xFF5A4632, 5, 2, 14, 22);
            rect(g, f == 0 ? 0xFF7030C0 : 0xFF9050E0, 7, 4, 10, 20);
            g.setColor(new Color(f == 0 ? 0xC0A0FF : 0xE0D0FF));
            g.drawOval(9, 9 + f, 6, 8);
        };
    }

    /**
     * k follows TILE_CHARS order: 0 grass, 1 floor, 2 wall, 3 water.
     */
    static void tileArt(Graphics2D g, int k) {
        int[] base = {0xFF3C8C3C, 0xFFC8B48C, 0xFF707078, 0xFF2850B4};
        rect(g, base[k], 0, 0, 16, 16);
        switch (k) {
            case 0 -> { rect(g, 0xFF2E7430, 3, 4, 1, 2); rect(g, 0xFF2E7430, 10, 9, 1, 2); rect(g, 0xFF2E7430, 6, 13, 1, 2); }
            case 1 -> { rect(g, 0xFFB4A078, 0, 7, 16, 1); rect(g, 0xFFB4A078, 7, 0, 1, 7); rect(g, 0xFFB4A078, 3, 8, 1, 8); }
            case 2 -> {
                rect(g, 0xFF50505A, 0, 0, 16, 1);
                rect(g, 0xFF50505A, 0, 8, 16, 1);
                rect(g, 0xFF50505A, 8, 0, 1, 8);
                rect(g, 0xFF50505A, 3, 8, 1, 8);
            }
            default -> { rect(g, 0xFF5078DC, 2, 4, 5, 1); rect(g, 0xFF5078DC, 9, 10, 5, 1); }
        }
    }

    // 5x7 bitmap font: seven rows of five pixels per character.
    static final String FONT = String.join("\n",
        "A .###. #...# #...# ##### #...# #...# #...#", "B ####. #...# #...# ####. #...# #...# ####.",
        "C .###. #...# #.... #.... #.... #...# .###.", "D ####. #...# #...# #...# #...# #...# ####.",
        "E ##### #.... #.... ####. #.... #.... #####", "F ##### #.... #.... ####. #.... #.... #....",
        "G .###. #...# #.... #.### #...# #...# .####", "H #...# #...# #...# ##### #...# #...# #...#",
        "I .###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.", "J ..### ...#. ...#. ...#. ...#. #..#. .##..",
        "K #...# #..#. #.#.. ##... #.#.. #..#. #...#", "L #.... #.... #.... #.... #.... #.... #####",
        "M #...# ##.## #.#.# #.#.# #...# #...# #...#", "N #...# #...# ##..# #.#.# #..## #...# #...#",
        "O .###. #...# #...# #...# #...# #...# .###.", "P ####. #...# #...# ####. #.... #.... #....",
        "Q .###. #...# #...# #...# #.#.# #..#. .##.#", "R ####. #...# #...# ####. #.#.. #..#. #...#",
        "S .#### #.... #.... .###. ....# ....# ####.", "T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
        "U #...# #...# #...# #...# #...# #...# .###.", "V #...# #...# #...# #...# #...# .#.#. ..#..",
        "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.", "X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
        "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..", "Z ##### ....# ...#. ..#.. .#... #.... #####",
        "0 .###. #...# #..## #.#.# ##..# #...# .###.", "1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
        "2 .###. #...# ....# ...#. ..#.. .#... #####", "3 ##### ...#. ..#.. ...#. ....# #...# .###.",
        "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.", "5 ##### #.... ####. ....# ....# #...# .###.",
        "6 ..##. .#... #.... ####. #...# #...# .###.", "7 ##### ....# ...#. ..#.. .#... .#... .#...",
        "8 .###. #...# #...# .###. #...# #...# .###.", "9 .###. #...# #...# .#### ....# ...#. .##..",
        "/ ....# ....# ...#. ..#.. .#... #.... #....", "- ..... ..... ..... ##### ..... ..... .....",
        "! ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..", ". ..... ..... ..... ..... ..... .##.. .##..");

    /**
     * Maps a character to a 35-character row-major string of '#' and '.' pixels.
     */
    static final Map<Character, String> GLYPHS = new HashMap<>();

    static {
        // The first character is the key. The rest, with spaces removed, is 7 rows of 5 pixels.
        for (String line : FONT.split("\n")) {
            GLYPHS.put(line.charAt(0), line.substring(2).replace(" ", ""));
        }
    }

    // Upper-case text; characters without a glyph (space) leave a gap.
    static void text(Graphics2D g, String s, int x, int y, int scale, int rgb) {
        // Text is upper-cased first because the font has only capital letters.
        g.setColor(new Color(rgb, true));
        for (char c : s.toUpperCase().toCharArray()) {
            // A character without a glyph, such as a space, paints nothing but still takes its
            // step.
            String glyph = GLYPHS.getOrDefault(c, "");
            for (int i = 0; i < glyph.length(); i++) {
                if (glyph.charAt(i) == '#') {
                    // Pixel i sits at column i % 5 and row i / 5, each drawn as a scale-by-scale
                    // square.
                    g.fillRect(x + (i % 5) * scale, y + (i / 5) * scale, scale, scale);
                }
            }
            // Each character advances 6 pixels at scale 1: 5 for the glyph and 1 for the gap.
            x += 6 * scale;
        }
    }

    /**
     * Counts every character, including spaces, and drops the last gap. Example: "OK" at scale 1
     * is 6*2 - 1 = 11.
     */
    static int textWidth(String s, int scale) { return (6 * s.length() - 1) * scale; }

    // A label plate: background, light border, centred text.
    static int plate(int sheet, String s, int w, int h, int bg, int fg) {
        // Centres the text. For "OK" in a 20x11 plate, x = (20 - 11) / 2 = 4 and y = (11 - 7) / 2
        // = 2.
        return frame(sheet, w, h, (g, fw, fh) -> {
            rect(g, bg, 0, 0, w, h);
            g.setColor(new Color(0xA0B0FF));
            g.drawRect(0, 0, w - 1, h - 1);
            text(g, s, (w - textWidth(s, 1)) / 2, (h - 7) / 2, 1, fg);
        });
    }

    // ---------------------------------------------------------------- UI sets (resUI.bin)

    static final int[] PANEL_FILL = {0x132D8E, 0x697DC4, 0x061158, 0x5B6CAA, 0x0039A1, 0xF27300};

    /**
     * Set inside uiSets before the first textLine call, which reads it for the anchors.
     */
    static int glyph0;   // frame of the digit '0' (6x8): its width is drawText's character step

    /**
     * Returns the eight UI sets indexed by set number. Entries 3 and 5 are the same array, and
     * main writes it once.
     */
    static short[][] uiSets() {
        // Entries 0..9 are the digits and entry 10 is '/'.
        int[] digits = new int[11];
        for (int i = 0; i < 11; i++) {
            String c = i < 10 ? "" + i : "/";
            // The black copy at (1,1) is drawn first as a shadow. The 6x8 frame holds the 5x7
            // glyph plus that one-pixel offset.
            digits[i] = frame(0, 6, 8, (g, w, h) -> {
                text(g, c, 1, 1, 1, 0xFF000000);
                text(g, c, 0, 0, 1, 0xFFFFFFFF);
            });
        }
        glyph0 = digits[0];
        int[] digitParts = new int[11];
        for (int i = 0; i < 11; i++) {
            digitParts[i] = part(digits[i], 0, 0);
        }
        // One sprite with eleven parts, where part i is glyph i.
        int digitSprite = sprite(digitParts);

        // set 6: panel styles 0..5 (corners then edges, 4x4), marker, scroll arrows, icons, soft keys
        short[] buttons = new short[14];
        for (int s = 0; s < 6; s++) {
            int fill = 0xFF000000 | PANEL_FILL[s];
            // Only styles 0 and 4 get the light border line. The others draw their border in the
            // fill colour, so no edge shows.
            int line = s == 0 || s == 4 ? 0xFFA0B0FF : fill;
            int[] parts = new int[8];
            // Pieces 0..3 are the corners, top-left, top-right, bottom-right and bottom-left.
            // Pieces 4..7 are the top, left, bottom and right edges. Each offset sits two pixels
            // in from its side.
            int[][] offsets = {{2, 2}, {-2, 2}, {-2, -2}, {2, -2}, {2, 2}, {2, 2}, {2, -2}, {-2, 2}};
            for (int k = 0; k < 8; k++) {
                int piece = k;
                int fr = frame(0, 4, 4, (g, w, h) -> {
                    rect(g, fill, 0, 0, 4, 4);
                    boolean top = piece == 0 || piece == 1 || piece == 4, bottom = piece == 2 || piece == 3 || piece == 6;
                    boolean left = piece == 0 || piece == 3 || piece == 5, right = piece == 1 || piece == 2 || piece == 7;
                    if (top) { rect(g, line, 0, 0, 4, 1); }
                    if (bottom) { rect(g, line, 0, 3, 4, 1); }
                    if (left) { rect(g, line, 0, 0, 1, 4); }
                    if (right) { rect(g, line, 3, 0, 1, 4); }
                    // AlphaComposite.Clear makes that one pixel transparent, at (0,0), (3,0),
                    // (3,3) or (0,3) depending on the corner.
                    if (piece < 4) {   // round the outer corner pixel
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(left ? 0 : 3, top ? 0 : 3, 1, 1);
                    }
                });
                parts[k] = part(fr, offsets[k][0], offsets[k][1]);
            }
            // One sprite per panel style, with the eight pieces in the order above.
            buttons[s] = (short) sprite(parts);
        }
        buttons[6] = (short) sprite(part(frame(0, 4, 4, (g, w, h) -> rect(g, 0xFFFFE040, 0, 0, 4, 4)), 2, 2));
        // Rows 0..3 are 1, 3, 5 and 7 pixels wide, centred on column 3. The down arrow uses the
        // same rows in reverse.
        int up = frame(0, 7, 4, (g, w, h) -> { for (int i = 0; i < 4; i++) { rect(g, 0xFFFFFFFF, 3 - i, i, 2 * i + 1, 1); } });
        int down = frame(0, 7, 4, (g, w, h) -> { for (int i = 0; i < 4; i++) { rect(g, 0xFFFFFFFF, i, i, 7 - 2 * i, 1); } });
        // Both arrows sit in one sprite as parts 0 and 1 with the same offset.
        buttons[7] = (short) sprite(part(up, 0, 0), part(down, 0, 0));
        buttons[8] = (short) sprite(part(frame(0, 8, 8, (g, w, h) -> {   // dropped item: a bag
            rect(g, 0xFF8C5A28, 1, 2, 6, 6);
            rect(g, 0xFFFFD040, 3, 0, 2, 2);
        }), 0, 0));
        buttons[9] = (short) sprite(part(frame(0, 6, 8, (g, w, h) -> {   // dropped card
            rect(g, 0xFFFFFFFF, 0, 0, 6, 8);
            rect(g, 0xFFD02020, 2, 2, 2, 4);
        }), 0, 0));
        buttons[10] = (short) sprite(part(frame(0, 7, 6, (g, w, h) -> {  // script marker: an arrow down
            for (int i = 0; i < 4; i++) { rect(g, 0xFFFFE040, i, 2 + i, 7 - 2 * i, 1); }
            rect(g, 0xFFFFE040, 2, 0, 3, 2);
        }), 0, 0));
        // The soft-key plates are placed at absolute screen points near the bottom corners.
        buttons[11] = (short) sprite(partAt(plate(0, "OK", 20, 11, 0xFF132D8E, 0xFFFFFFFF), 14, 154));
        buttons[12] = (short) sprite(partAt(plate(0, "Back", 28, 11, 0xFF132D8E, 0xFFFFFFFF), 114, 154));
        // in game: above the skill slots (84..124, 146..158), below the message band (y 100..130)
        buttons[13] = (short) sprite(partAt(plate(0, "Menu", 28, 11, 0xFF132D8E, 0xFFFFFFFF), 112, 138));

        // set 4: digits. Frames 4 and 20 = glyphs 0..9 and '/'; 15..19 = damage popup character
        // positions, rising above the actor's head (drawText centres them with dx = 7 + 3 + 6i).
        short[] font = new short[21];
        // All 21 entries default to the digit sprite, and only 15..19 are replaced below.
        Arrays.fill(font, (short) digitSprite);
        for (int k = 15; k <= 19; k++) {
            // Entries 15..19 get dy 0, -2, -4, -6 and -8, so each later entry sits 2 pixels
            // higher.
            font[k] = (short) textLine(5, -2 * (k - 15));
        }

        // sets 3 and 5 (one record): HUD, menu layouts, combo, portraits, card and skill slots
        short[] hud = new short[35];
        // Ten anchors in pairs, used for every HUD entry that is not replaced later.
        int generic = sprite(at(4, 4), at(124, 18), at(4, 22), at(124, 100), at(4, 22), at(124, 100),
                at(4, 104), at(124, 144), at(4, 104), at(124, 144));
        Arrays.fill(hud, (short) generic);
        // Alpha 0xC0 makes the plate translucent.
        int hudPlate = frame(0, 53, 11, (g, w, h) -> { rect(g, 0xC0101020, 0, 0, w, h); });
        int hpBar = frame(0, 49, 2, (g, w, h) -> rect(g, 0xFFE02828, 0, 0, w, h));
        int mpBar = frame(0, 49, 2, (g, w, h) -> rect(g, 0xFF3070F0, 0, 0, w, h));
        int slot = frame(0, 12, 12, (g, w, h) -> {
            rect(g, 0xC0202030, 0, 0, 12, 12);
            g.setColor(new Color(0x8090C0));
            g.drawRect(0, 0, 11, 11);
        });
        // Anchors 7..11 are the five slot cells that the loop below reads.
        int[][] hudAnchors = {{4, 2}, {25, 3}, {25, 8}, {78, 2}, {74, 3}, {100, 2}, {74, 8}, {4, 146},
            {20, 146}, {84, 146}, {98, 146}, {112, 146}, {40, 146}, {64, 130}, {104, 30}};
        int[] hudParts = new int[15 + 8];
        for (int i = 0; i < 15; i++) {
            hudParts[i] = at(hudAnchors[i][0], hudAnchors[i][1]);
        }
        hudParts[15] = partAt(hudPlate, 50, 6);
        hudParts[16] = partAt(hpBar, 50, 4);    // covers x 26..74, y 3..4: the code blacks out the lost part
        hudParts[17] = partAt(mpBar, 50, 9);    // covers x 26..74, y 8..9
        // Centred like the bars, anchor 7 at (4,146) puts its slot at (10,152), spanning 4..15 by
        // 146..157.
        int[] slotCells = {7, 8, 9, 10, 11};
        for (int i = 0; i < 5; i++) {
            hudParts[18 + i] = partAt(slot, hudAnchors[slotCells[i]][0] + 6, hudAnchors[slotCells[i]][1] + 6);
        }
        // Fifteen anchors, then the plate, the two bars and five slots: 23 parts.
        hud[0] = (short) sprite(hudParts);
        String[] titles = {"Equipment", "Skills", "Shop", "Store"};
        // Each screen has eight points, which become parts 2..9 of its sprite.
        int[][][] layouts = {   // parts 2..9 as rectangles (p_a, p_b) per menu screen 1..4
            {{70, 4}, {124, 18}, {4, 22}, {124, 88}, {4, 116}, {124, 150}, {4, 116}, {124, 150}},
            {{4, 22}, {124, 88}, {4, 116}, {124, 150}, {4, 116}, {124, 150}, {4, 116}, {124, 150}},
            {{70, 4}, {124, 18}, {4, 22}, {60, 144}, {64, 22}, {124, 100}, {4, 104}, {124, 144}},
            {{4, 24}, {124, 140}, {4, 24}, {124, 140}, {4, 24}, {124, 140}, {4, 24}, {124, 140}},
        };
        for (int s = 1; s <= 4; s++) {
            int[] parts = new int[11];
            parts[0] = at(4, 4);
            parts[1] = at(66, 18);
            for (int i = 0; i < 8; i++) {
                parts[2 + i] = at(layouts[s - 1][i][0], layouts[s - 1][i][1]);
            }
            // Part 10 is the screen's title plate, centred at (35,11).
            parts[10] = partAt(plate(0, titles[s - 1], 62, 13, 0xFF061158, 0xFFFFE040), 35, 11);
            hud[s] = (short) sprite(parts);
        }
        // HUD entries 8..13 get four-character lines that rise by -8, -5 and -2, then stay at 0.
        int[] comboRise = {-8, -5, -2, 0, 0, 0};
        for (int k = 8; k <= 13; k++) {
            hud[k] = (short) textLine(4, comboRise[k - 8]);   // relative to hudLayout[14]
        }
        // HUD 15..19 reuse the font set's rising damage lines.
        for (int k = 15; k <= 19; k++) {
            hud[k] = font[k];
        }
        int[] portraitParts = new int[12];
        // Each pair is {hair, cloth}, and all twelve portraits go into one sprite, with part i
        // being portrait i.
        int[][] faces = {{0xFFFF8020, 0xFF202020}, {0xFF707070, 0xFF2E8B57}, {0xFFE0E0E0, 0xFF8B5A2B},
            {0xFFF0F0F0, 0xFF801020}, {0xFF404040, 0xFF4060A0}, {0xFF604020, 0xFF606060},
            {0xFFC0C040, 0xFF405080}, {0xFF803080, 0xFF303030}, {0xFF208080, 0xFF805020},
            {0xFF202020, 0xFF2080C0}, {0xFF101010, 0xFFF0F0F0}, {0xFFC02020, 0xFF404040}};
        for (int i = 0; i < 12; i++) {
            int hair = faces[i][0], cloth = faces[i][1];
            portraitParts[i] = part(frame(0, 24, 24, (g, w, h) -> {
                rect(g, 0xFF283050, 0, 0, 24, 24);
                rect(g, cloth, 3, 17, 18, 7);
                rect(g, SKIN.getRGB(), 6, 6, 12, 12);
                rect(g, hair, 5, 2, 14, 5);
                rect(g, 0xFF000000, 9, 10, 2, 2);
                rect(g, 0xFF000000, 14, 10, 2, 2);
                g.setColor(new Color(0xA0B0FF));
                g.drawRect(0, 0, 23, 23);
            }), 0, 0);
        }
        hud[20] = (short) sprite(portraitParts);
        // The plate is placed at screen point (104,20).
        hud[32] = (short) sprite(partAt(plate(0, "Combo", 34, 9, 0xFF802000, 0xFFFFE040), 104, 20));
        // The first four card slot frames get green borders, the fifth blue and the sixth orange.
        int[] borderColours = {0xFF40C040, 0xFF40C040, 0xFF40C040, 0xFF40C040, 0xFF4080FF, 0xFFFFA020};
        int[] cardSlotParts = new int[6];
        for (int i = 0; i < 6; i++) {
            int c = borderColours[i];
            cardSlotParts[i] = part(frame(0, 16, 16, (g, w, h) -> {
                g.setColor(new Color(c));
                g.drawRect(0, 0, 15, 15);
                g.drawRect(1, 1, 13, 13);
            }), 8, 8);
        }
        hud[33] = (short) sprite(cardSlotParts);
        int[] skillIcons = new int[15];
        for (int i = 0; i < 15; i++) {
            // Hues are spread at i/15. The five passive skills, SKILLS rows 0..4, get a pale
            // colour and a "P". The others get 'A' + i - 5, so i = 5 is 'A' and i = 14 is 'J'.
            Color c = Color.getHSBColor(i / 15f, i < 5 ? 0.3f : 0.8f, 0.9f);
            String mark = i < 5 ? "P" : "" + (char) ('A' + i - 5);
            skillIcons[i] = part(frame(0, 12, 12, (g, w, h) -> {
                g.setColor(c);
                g.fillRect(0, 0, 12, 12);
                text(g, mark, 4, 3, 1, 0xFF000000);
            }), 6, 6);
        }
        hud[34] = (short) sprite(skillIcons);

        // set 7: panel layouts -> GameCanvas.layoutRects
        short[] panels = new short[5];
        // Ten anchors for the first layout. Sets 1 and 3 add a title plate as their last part.
        panels[0] = (short) sprite(at(4, 100), at(124, 156), at(10, 106), at(118, 150), at(36, 96),
                at(36, 90), at(36, 100), at(92, 96), at(92, 90), at(92, 100));
        panels[1] = (short) sprite(at(4, 30), at(124, 130), at(14, 50), at(114, 110),
                partAt(plate(0, "Saved games", 72, 11, 0xFF132D8E, 0xFFFFE040), 64, 38));
        panels[2] = (short) sprite(at(64, 80));
        panels[3] = (short) sprite(at(4, 4), at(124, 156), at(8, 20), at(120, 140),
                partAt(plate(0, "Help", 40, 11, 0xFF132D8E, 0xFFFFE040), 64, 12));
        panels[4] = (short) sprite(at(14, 60), at(114, 100), at(8, 40), at(120, 110));

        // set 1: main menu. Frame 0: title picture + anchors (label at 64,130; arrows' x);
        // frame 1: the five labels and a dim one; frame 2: left and right arrows.
        int title = frame(1, 128, 160, (g, w, h) -> {
            // Painted on sheet 1 as a full 128x160 picture.
            rect(g, 0xFF101830, 0, 0, w, h);
            rect(g, 0xFF203060, 0, 100, w, 60);
            rect(g, 0xFFE0E0F0, 96, 16, 14, 14);
            text(g, "Soul Blade", (w - textWidth("Soul Blade", 2)) / 2, 40, 2, 0xFFFF8020);
            text(g, "Hollow Hunt", (w - textWidth("Hollow Hunt", 1)) / 2, 64, 1, 0xFFFFFFFF);
            rect(g, 0xFF000000, 40, 84, 6, 16);
            rect(g, 0xFFFF8020, 40, 80, 6, 5);
            rect(g, 0xFFD8D8E8, 47, 78, 2, 22);
        });
        short[] menu = new short[3];
        // Part 0 is the picture. The anchors after it are the label point and the x positions of
        // the arrows.
        menu[0] = (short) sprite(part(title, 0, 0), at(64, 130), at(22, 130), at(20, 130), at(106, 130), at(108, 130));
        int[] labelParts = new int[6];
        for (int i = 0; i < 5; i++) {
            // Each label becomes a 72x14 plate on sheet 0, in MAIN_MENU order.
            labelParts[i] = part(plate(0, MAIN_MENU[i], 72, 14, 0xFF132D8E, 0xFFFFFFFF), 0, 0);
        }
        // The sixth part is a blank plate with a darker fill.
        labelParts[5] = part(plate(0, "", 72, 14, 0xFF0A1640, 0xFFFFFFFF), 0, 0);
        menu[1] = (short) sprite(labelParts);
        // Rows 0..4 widen from 1 to 5 pixels toward the left, mirrored top and bottom. The second
        // part of the sprite mirrors it to point the other way.
        int left = frame(0, 6, 9, (g, w, h) -> { for (int i = 0; i < 5; i++) { rect(g, 0xFFFFE040, 5 - i, i, i + 1, 1); rect(g, 0xFFFFE040, 5 - i, 8 - i, i + 1, 1); } });
        menu[2] = (short) sprite(part(left, 0, 0), part(mirror(left), 0, 0));

        // set 0: splash logo; set 2: three intro pictures
        short[] loading = {(short) sprite(part(frame(1, 100, 30, (g, w, h) -> {
            // The splash plate is drawn on sheet 1, and its part sits 20 pixels above the
            // reference point.
            rect(g, 0xFF101830, 0, 0, w, h);
            text(g, "Soul Blade", (w - textWidth("Soul Blade", 1)) / 2, 6, 1, 0xFFFF8020);
            text(g, "Loading", (w - textWidth("Loading", 1)) / 2, 17, 1, 0xFFFFFFFF);
        }), 0, -20))};
        // Three intro pictures on sheet 1, each placed 30 pixels above the reference point.
        short[] intro = new short[3];
        int[] skies = {0xFF182040, 0xFF402018, 0xFF301030};
        for (int i = 0; i < 3; i++) {
            int sky = skies[i], scene = i;
            intro[i] = (short) sprite(part(frame(1, 120, 90, (g, w, h) -> {
                rect(g, sky, 0, 0, w, h);
                rect(g, 0xFF204020, 0, 66, w, 24);
                rect(g, 0xFFE0E0F0, 96, 10, 10, 10);
                if (scene == 0) {
                    for (int k = 0; k < 4; k++) { rect(g, 0xFF505060, 8 + 28 * k, 40, 20, 26); rect(g, 0xFFFFD060, 14 + 28 * k, 48, 5, 5); }
                } else if (scene == 1) {
                    rect(g, 0xFF000000, 50, 40, 18, 26);
                    rect(g, 0xFFFF8020, 52, 32, 14, 8);
                    rect(g, 0xFFD8D8E8, 70, 30, 3, 34);
                } else {
                    rect(g, 0xFF500050, 40, 26, 44, 40);
                    rect(g, 0xFFF0F0F0, 52, 32, 20, 14);
                    rect(g, 0xFF000000, 56, 36, 4, 4);
                    rect(g, 0xFF000000, 64, 36, 4, 4);
                }
            }), 0, -30));
        }
        // The array position is the set number: 0 splash, 1 menu, 2 intro, 3 and 5 the HUD, 4
        // digits, 6 buttons, 7 panels.
        return new short[][] {loading, menu, intro, hud, font, hud, buttons, panels};
    }

    // Character positions for drawText: `count` anchors dx = 7 + 3 + 6i (centred text), all at dy.
    static int textLine(int count, int dy) {
        // Anchors carry glyph0, so each one tells drawText the width of a digit.
        int[] parts = new int[count];
        for (int i = 0; i < count; i++) {
            // For count 5, dx is 10, 16, 22, 28 and 34, all at the same dy.
            parts[i] = anchor(glyph0, 10 + 6 * i, dy);
        }
        return sprite(parts);
    }

    // ---------------------------------------------------------------- actor animations (res.png)

    static void buildAnimations() {
        // These are the first four animations, indexes 0..3: type 0, delay 0 and one single-frame
        // path each.
        tileAnims = new int[4];
        for (int k = 0; k < 4; k++) {
            int kind = k;
            tileAnims[k] = animation(0, 0, 0, 0, new int[][] {{sprite(part(frame(2, 16, 16, (g, w, h) -> tileArt(g, kind)), 0, 0))}});
        }
        // Boxes are offsets from the actor's point. The hero body, for example, spans -5..5 across
        // and -9..10 down.
        int body = box(-5, -9, 5, 10);
        // Index 0 reaches right, 1 reaches left and 2 reaches both ways, matching attack[side] and
        // attack[2] in combatActor.
        int[] reach = {box(-2, -16, 22, 14), box(-22, -16, 2, 14), box(-22, -16, 22, 14)};
        int hollowBody = box(-8, -5, 8, 10);
        int bossBody = box(-11, -9, 11, 14);
        int[] bossReach = {box(-4, -16, 28, 14), box(-28, -16, 4, 14), box(-28, -16, 28, 14)};
        int npcBody = box(-6, -10, 6, 10);
        int crateBody = box(-7, -7, 7, 7);
        int effectBox = box(-6, -6, 6, 6);

        // Types 1..4 become animations 4..7. The boss uses the wider bossReach and a 14 by 10
        // collision box.
        actorAnims.add(combatActor(1, 24, person(0xFF101010, 0xFFFF8020, 0xFFD8D8E8), body, reach, 10, 8));
        actorAnims.add(combatActor(2, 24, person(0xFFF0F0F0, 0xFF101010, 0xFFA0E0FF), body, reach, 10, 8));
        actorAnims.add(combatActor(3, 24, hollow(0xFF503070, 0xFFF0F0F0, 24), hollowBody, reach, 10, 8));
        actorAnims.add(combatActor(4, 32, hollow(0xFF601818, 0xFFF0F0E0, 32), bossBody, bossReach, 14, 10));

        // Three frames of a spark cross that grows with r = 2, 4, 6.
        int[] spark = new int[3];
        for (int f = 0; f < 3; f++) {
            int r = 2 + 2 * f;
            spark[f] = sprite(part(frame(2, 12, 12, (g, w, h) -> {
                rect(g, 0xFFFFF080, 6 - r, 5, 2 * r, 2);
                rect(g, 0xFFFFF080, 5, 6 - r, 2, 2 * r);
                rect(g, 0xFFFFFFFF, 5, 5, 2, 2);
            }), 0, 0));
        }
        // Type 21 has one path and a delay of 1.
        actorAnims.add(animation(21, 1, 0, 0, new int[][] {spark}));

        // Types 22..29 are eight orbs of evenly spread hues. Path 0 moves right and path 1 is the
        // mirrored left version, and both use effectBox for attack and body.
        for (int type = 22; type <= 29; type++) {
            Color c = Color.getHSBColor((type - 22) / 8f, 0.8f, 1f);
            int[][] paths = new int[2][3];
            for (int f = 0; f < 3; f++) {
                int r = 3 + f;
                int fr = frame(2, 12, 12, (g, w, h) -> {
                    g.setColor(c.darker());
                    g.fillRect(0, 5, 6, 2);   // tail behind a right-moving orb
                    g.setColor(c);
                    g.fillOval(6 - r, 6 - r, 2 * r, 2 * r);
                });
                paths[0][f] = sprite(part(fr, 0, 0), flag(effectBox, effectBox));
                paths[1][f] = sprite(part(mirror(fr), 0, 0), flag(effectBox, effectBox));
            }
            actorAnims.add(animation(type, 2, 0, 0, paths));
        }

        // The merchant and villager are drawn without a weapon, and the door uses the portal art.
        actorAnims.add(npc(16, 8, npcBody, person(0xFF2E8B57, 0xFF707070, 0), 12, 10));
        actorAnims.add(npc(18, 8, npcBody, person(0xFF8B5A2B, 0xFFE0E0E0, 0), 12, 10));
        actorAnims.add(npc(19, 6, npcBody, portal(), 12, 12));

        // Frame 0 is intact, frame 1 cracked and frames 2..5 the breaking sequence.
        int[] crate = new int[6];
        for (int f = 0; f < 6; f++) {
            int n = f;
            crate[f] = sprite(part(frame(2, 16, 16, (g, w, h) -> {
                if (n >= 2) {   // breaking: pieces fly apart and fade
                    fade(g, 1f - 0.2f * (n - 2));
                    // The pieces spread by d = 2, 4, 6 and 8 while fading to alpha 1, 0.8, 0.6 and
                    // 0.4.
                    int d = 2 * (n - 1);
                    rect(g, 0xFFA06A30, 4 - d, 4 - d, 5, 5);
                    rect(g, 0xFFA06A30, 8 + d, 4 - d, 5, 5);
                    rect(g, 0xFFA06A30, 4 - d, 8 + d, 5, 5);
                    rect(g, 0xFFA06A30, 8 + d, 8 + d, 5, 5);
                    return;
                }
                rect(g, 0xFFA06A30, 1, 1, 14, 14);
                g.setColor(new Color(0x603A10));
                g.drawRect(1, 1, 13, 13);
                g.drawLine(2, 2, 13, 13);
                if (n == 1) {
                    g.setColor(Color.BLACK);
                    g.drawLine(9, 2, 6, 8);
                    g.drawLine(6, 8, 10, 13);
                }
            }), 0, 0), flag(0, crateBody));
        }
        // Three paths: intact, cracked and breaking. This is the last animation, index 20, which
        // makes 21 in total.
        actorAnims.add(animation(30, 15, 12, 12, new int[][] {{crate[0]}, {crate[1]}, {crate[2], crate[3], crate[4], crate[5]}}));
    }

    // ---------------------------------------------------------------- writers

    static final class Out extends DataOutputStream {
        /**
         * A DataOutputStream over a byte buffer, whose size() gives the byte offsets that main
         * records.
         */
        Out() { super(new ByteArrayOutputStream()); }

        /**
         * Returns every byte written so far.
         */
        byte[] done() { return ((ByteArrayOutputStream) out).toByteArray(); }

        /**
         * Writes a count short, then a writeUTF record for each string with its own two-byte
         * length.
         */
        void strs(String... a) throws IOException {
            writeShort(a.length);
            for (String s : a) {
                writeUTF(s);
            }
        }

        /**
         * Writes a count short, then each value as four bytes.
         */
        void ints(int... a) throws IOException {
            writeShort(a.length);
            for (int v : a) {
                writeInt(v);
            }
        }

        /**
         * A separate overload for List<Integer>, used for boxes, which cannot be passed as
         * varargs.
         */
        void ints(List<Integer> a) throws IOException {
            writeShort(a.size());
            for (int v : a) {
                writeInt(v);
            }
        }

        /**
         * Each value is cut to 16 bits, so sprite indexes and sheet numbers must stay within short
         * range.
         */
        void shorts(int... a) throws IOException {
            writeShort(a.length);
            for (int v : a) {
                writeShort(v);
            }
        }

        /**
         * Unlike the other writers, this one writes no count prefix.
         */
        void bytes(int... a) throws IOException {
            for (int v : a) {
                writeByte(v);
            }
        }
    }

    // One data set: column names, descriptors (one slot per column), then the rows.
    // Column types follow the first row: String -> string slot, Integer -> int slot (type 1, 32 bits).
    static byte[] dataSet(String columns, Object[][] rows) throws IOException {
        // Column names are split on single spaces, so the name count sets how many values each row
        // needs.
        String[] names = columns.split(" ");
        int[] descriptors = new int[names.length];
        int strings = 0, ints = 0;
        for (int c = 0; c < names.length; c++) {
            // A string column gets its slot number shifted by 8. An int column adds 0x20000001.
            // Example for SKILL_COLS: name is 0, kind is 0x20000001, unlockLv is 0x20000101 and
            // description is 0x100.
            descriptors[c] = rows[0][c] instanceof String ? strings++ << 8 : 0x20000001 | ints++ << 8;
        }
        Out o = new Out();
        o.writeShort(names.length);
        o.writeShort(rows.length);
        for (String n : names) {
            o.writeUTF(n);
        }
        for (int d : descriptors) {
            o.writeInt(d);
        }
        // The string and int slot totals follow the descriptors. For SKILLS these are 2 and 12.
        o.writeShort(strings);
        o.writeShort(ints);
        for (Object[] row : rows) {
            // A row with the wrong number of values stops the run, so no file is written.
            if (row.length != names.length) {
                throw new IllegalStateException("row " + Arrays.toString(row) + " needs " + names.length + " columns");
            }
            // Strings are written before ints, each group in column order. Every row must
            // therefore keep the first row's type in each column.
            for (Object v : row) {
                if (v instanceof String s) {
                    o.writeUTF(s);
                }
            }
            for (Object v : row) {
                if (v instanceof Integer i) {
                    o.writeInt(i);
                }
            }
        }
        // main concatenates these bytes and records each set's start offset.
        return o.done();
    }

    /**
     * The crop height is usedH, so each sheet must have received at least one frame before this
     * runs.
     */
    static byte[] png(int sheet) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Saves only the width by usedH region, dropping the unused lower part of the 1024-pixel
        // sheet.
        ImageIO.write(sheets[sheet].getSubimage(0, 0, SHEET_W[sheet], usedH[sheet]), "png", b);
        return b.toByteArray();
    }

    // A standard MIDI file (format 0) that holds half a second of silence.
    static final int[] MIDI = {
        'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 14,
        0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20,   // tempo 500000 us per quarter note
        0x00, 0xC0, 0x00,                           // program change
        0x60, 0xFF, 0x2F, 0x00,                     // end of track after 96 ticks
    };

    public static void main(String[] args) throws IOException {
        // Uses the first argument as the output folder, or src/main/resources without one.
        Path dir = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        // Sheets must exist before uiSets and buildAnimations paint into them. They start fully
        // transparent.
        for (int i = 0; i < 3; i++) {
            sheets[i] = new BufferedImage(SHEET_W[i], 1024, BufferedImage.TYPE_INT_ARGB);
        }
        // UI sets come first, then animations. Both only append to the shared tables, and levels
        // are built after both.
        short[][] ui = uiSets();
        buildAnimations();

        Out uiFile = new Out();
        int[] uiOffsets = new int[ui.length];
        for (int i = 0; i < ui.length; i++) {
            // Set 5 gets set 3's offset and no bytes of its own.
            if (i == 5) {
                uiOffsets[5] = uiOffsets[3];   // sets 3 (hudSprites) and 5 (iconSprites) share one record
                continue;
            }
            uiOffsets[i] = uiFile.size();
            // Sets 0 and 2 draw only from sheet 1. Set 1 uses sheets 1 and 0, because the title is
            // on sheet 1 and the labels and arrows are on sheet 0. The other sets use sheet 0.
            int[] images = i == 0 || i == 2 ? new int[] {1} : i == 1 ? new int[] {1, 0} : new int[] {0};
            uiFile.shorts(images);
            // Each set is written as its sheet list, a count, then its sprite indexes as shorts.
            uiFile.writeShort(ui[i].length);
            for (short s : ui[i]) {
                uiFile.writeShort(s);
            }
        }

        // The array order is the data set number that res.png's table 1 points to.
        byte[][] sets = {
            dataSet(SKILL_COLS, SKILLS), dataSet(TEMPLATE_COLS, TEMPLATES),
            dataSet(MONSTER_SKILL_COLS, MONSTER_SKILLS), dataSet(ITEM_COLS, ITEMS), dataSet(CARD_COLS, CARDS),
            dataSet("name values", SEQUENCES), dataSet("name price", OFFERS),
        };
        Out setFile = new Out();
        int[] setOffsets = new int[sets.length];
        for (int i = 0; i < sets.length; i++) {
            // Each offset is the byte position where that set starts in resDataSets.bin.
            setOffsets[i] = setFile.size();
            setFile.write(sets[i]);
        }

        // All frames are painted by now, so usedH is final for each sheet.
        byte[][] images = {png(0), png(1), png(2)};
        // Built after buildAnimations so that level() can read tileAnims and actorAnims.
        byte[][] levels = {town(), field()};

        Out res = new Out();
        res.writeInt(6 << 24);                    // 6 offset tables, no trailer byte
        res.ints();                               // 0: unused
        res.ints(setOffsets);                     // 1: data sets in resDataSets.bin
        res.ints();                               // 2: unused
        res.ints(images[0].length, images[1].length, images[2].length);   // 3: images (only the count matters)
        res.ints(uiOffsets);                      // 4: UI sets in resUI.bin
        res.ints(levels[0].length, levels[1].length);                     // 5: levels (only the count matters)
        res.writeUTF("Soul Blade resources");
        // Seven text blocks, each joined with "\n". Block 2 is just "-".
        res.strs(String.join("\n", MAIN_MENU), String.join("\n", GAME_MENU), "-", String.join("\n", HELP),
                String.join("\n", MESSAGES), String.join("\n", LABELS), String.join("\n", LOADING));
        res.ints();                               // global script: none
        // The box list is written with its reserved zero entry first.
        res.ints(boxes);
        res.shorts();                             // tileFlags: no on-demand parts
        // Frame count, then the two ints of each frame.
        res.writeShort(frameTable.size() / 2);
        for (int v : frameTable) {
            res.writeInt(v);
        }
        // Each sprite is written with its own part count.
        res.writeShort(sprites.size());
        for (int[] s : sprites) {
            res.ints(s);
        }
        // The animation count is a single byte. Each animation is written as its timing, a byte
        // with its path count, and each path's sprite indexes as shorts.
        res.writeByte(timings.size());
        for (int a = 0; a < timings.size(); a++) {
            res.writeInt(timings.get(a));
            res.writeByte(animations.get(a).length);
            for (int[] path : animations.get(a)) {
                res.shorts(path);
            }
        }

        // res.png holds the binary table built above, not an image.
        Files.write(dir.resolve("res.png"), res.done());
        Files.write(dir.resolve("resUI.bin"), uiFile.done());
        Files.write(dir.resolve("resDataSets.bin"), setFile.done());
        for (int i = 0; i < levels.length; i++) {
            Files.write(dir.resolve("resmap" + i + ".bin"), levels[i]);
        }
        for (int i = 0; i < images.length; i++) {
            Files.write(dir.resolve(i + ".png"), images[i]);
        }
        // Each MIDI value is at most 0xFF, so the byte cast keeps it exactly.
        byte[] midi = new byte[MIDI.length];
        for (int i = 0; i < midi.length; i++) {
            midi[i] = (byte) MIDI[i];
        }
        Files.write(dir.resolve("music.mid"), midi);
        // Prints the counts, for example 21 animations with the tables above.
        System.out.println("wrote " + dir + ": " + frameTable.size() / 2 + " frames, " + sprites.size()
                + " sprites, " + timings.size() + " animations");
    }
}
