import java.io.DataInputStream;

/**
 * The game's rules and the player's state: the per-frame controller that turns polled keys into
 * actions for each LevelScene state, the inventory and character, the dialogue table and the map.
 */
public final class GameData {
    /** Item table for codes 101..126 (row = code - 101): weight in tenths of a kg, price, armor, resistance. */
    private static final short[][] ITEMS = {
        {40, 300, 10, 0},     // 101
        {80, 900, 25, 5},     // 102
        {20, 250, 5, 10},     // 103
        {30, 400, 10, 10},    // 104
        {5, 50, 0, 0},        // 105
        {10, 500, 0, 20},     // 106
        {10, 700, 5, 20},     // 107
        {10, 800, 10, 15},    // 108
        {10, 1000, 15, 15},   // 109
        {15, 200, 5, 0},      // 110
        {15, 250, 0, 5},      // 111
        {15, 300, 5, 5},      // 112
        {20, 350, 10, 0},     // 113
        {20, 400, 0, 10},     // 114
        {25, 450, 10, 10},    // 115
        {100, 1500, 30, 30},  // 116
        {3, 100, 0, 0},       // 117 restores 30 health
        {5, 250, 0, 0},       // 118 restores 70 health
        {2, 150, 0, 0},       // 119 antirad: invulnerable for 20 s
        {10, 50, 0, 0},       // 120
        {10, 60, 0, 0},       // 121
        {5, 40, 0, 0},        // 122
        {5, 80, 0, 0},        // 123
        {2, 100, 0, 0},       // 124
        {2, 120, 0, 0},       // 125
        {1, 20, 0, 0}         // 126
    };

    /** Rounds per magazine of the four weapons. */
    private static final int[] MAGAZINE = {12, 30, 20, 25};

    /**
     * Dialogue nodes (index = node id). Nodes 0..17 open the talk with speakers 4..21, 18 and 21 are
     * shared replies, 19 and 20 start and end the stage-16 chase. Per node: the speaker line, the
     * answers and the node each answer leads to (-1 closes the dialogue).
     */
    private static final short[] NODE_LINE = {
        400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410,
        411, 412, 413, 414, 415, 416, 417, 418, 419, 420, 421
    };
    /**
     * Answer k leads to ASK_NEXT[k]: 422 to node 18, 423 to node 21, and 424 closes. Nodes 18 and
     * 21 lead to each other. These arrays are shared by many nodes and must not be modified.
     */
    private static final short[] ASK = {422, 423, 424};
    private static final byte[] ASK_NEXT = {18, 21, -1};
    private static final short[] CONTINUE = {425};
    private static final byte[] CLOSE = {-1};
    /**
     * Each node needs as many next entries as answers, and both tables need as many nodes as
     * NODE_LINE.
     */
    private static final short[][] NODE_ANSWERS = {
        ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK, ASK,
        CONTINUE, {423, 424}, CONTINUE, CONTINUE, {422, 424}
    };
    private static final byte[][] NODE_NEXT = {
        ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT,
        ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT, ASK_NEXT,
        CLOSE, {21, -1}, CLOSE, CLOSE, {18, -1}
    };
    /** The speaker a node sets; 0 keeps the speaker of the object talked to. */
    private static final byte[] NODE_SPEAKER = {
        4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 0, 21, 21, 0
    };

    /** Map description offset per map slot (text 354 + offset); -1 for slots 0, 1, 6 and 12. */
    private static final byte[] SLOT_OFFSETS = {-1, -1, 0, 1, 2, 3, -1, 4, 5, 6, 7, 8, -1, 9, 10, 11, 12};

    public static short[] inventory = {-1, -1, -1, -1, -1};
    public static int listLength;
    public static short[] stashItems = new short[0];
    public static short[] traderItems = new short[0];
    public static short[] slotItems = {-1, -1, -1, -1, -1, -1, -1};
    public static int currentLoad;
    public static int maxLoad = 250;
    public static int money;

    public static int level = 1;
    public static byte[] stats = new byte[3];
    public static int attackBonus;
    public static int defenseBonus;
    public static int speedBonus;
    public static int luckBonus;
    public static short hitChance = 50;
    public static int armor;
    public static int resistance;
    public static int health = 100;
    public static int maxHealth = 100;
    public static boolean invulnerable;
    public static int invulnerableTime = 20000;

    public static int[] ammo = {12, 30, 20, 25};
    public static byte selectedSlot;
    public static byte activeSlot;
    public static boolean reloading;
    public static boolean switchingWeapon;
    public static int reloadStart;
    public static int switchStart;
    public static short reloadDuration = 1000;
    public static short switchDuration = 600;
    public static boolean showMarker;
    public static boolean selectionLocked;
    public static boolean objectAimed;
    public static boolean spawnAimed;
    public static int numberPopupValue;
    public static boolean enemyAttacked;
    public static boolean hideHud;
    public static boolean itemSelected;

    public static short[] itemIds;
    public static byte[] rowSizes;
    public static int selectedRow;
    public static int firstRow;
    public static byte focusIndex;
    public static int speaker;
    public static boolean hideList;
    public static boolean cutscene;
    public static int chaseMode;
    public static byte stalkerPart;

    public static int slotCount;
    /**
     * One entry per node line, so addNote can hold every line once.
     */
    public static int[] savePageIds = new int[NODE_LINE.length];

    public static boolean stageCleared;
    public static byte objectIndex;

    private static boolean[] press = new boolean[8];
    private static int node;
    private static int kills;
    private static byte[] levelCounts;

    /** New-game defaults; a loaded slot's snapshot, if one is pending, then replaces part of them. */
    public static void reset() {
        // maxHealth is not reset here.
        health = maxHealth;
        ammo = new int[] {12, 30, 20, 25};
        selectedSlot = 0;
        activeSlot = 0;
        inventory = new short[] {-1, -1, -1, -1, -1};
        slotItems = new short[] {-1, -1, -1, -1, -1, -1, -1};
        money = 300;
        level = 1;
        kills = 0;
        stats = new byte[3];
        invulnerable = false;
        invulnerableTime = 20000;
        slotCount = 0;
        savePageIds = new int[NODE_LINE.length];
        cutscene = false;
        // 17 stages of up to 15 sub-levels each.
        LevelScene.levelCleared = new boolean[17][15];
        // The snapshot is applied last so it overrides these defaults. Bonuses from its stats are
        // recomputed only by the next sync, as in resetRound.
        sync();
        Display2.applyProgress();
    }

    /**
     * Per sub-level transient state. It also brings listLength, load, equipment and bonuses back in
     * line with the inventory, which LevelScene empties on every stage load.
     */
    public static void resetRound() {
        reloading = false;
        switchingWeapon = false;
        showMarker = false;
        objectAimed = false;
        spawnAimed = false;
        enemyAttacked = false;
        sync();
    }

    public static void onNoEnemies() {
    }

    /** Runs first in every frame of the game loop: reads the keys and acts on the current state. */
    public static void update() {
        Keys.update();
        // Every latched press is read each frame, so none is left over for a later state.
        for (int k = 0; k < press.length; ++k) {
            press[k] = Keys.pressed(k);
        }
        hideHud = cutscene;
        switch (LevelScene.state) {
            case 2: {
                play();
                return;
            }
            case 5: {
                map();
                return;
            }
            case 9: {
                talk();
                return;
            }
            case 14: {
                if (press[Keys.SOFT_RIGHT] || GameHud.creditsDone) {
                    GameHud.creditsDone = false;
                    LevelScene.introDone = false;
                    LevelScene.setState((short) 2);
                    // Only a new game shows the intro text (a loaded one has introDone false), so
                    // its end always opens the name entry.
                    Keys.clear();
                    Main.instance.setScene(Main.instance.pauseScene, (byte) 1);
                }
                return;
            }
        }
    }

    private static void play() {
        // Recomputed every frame from levelCleared.
        stageCleared = isCleared(LevelScene.stage);
        LevelScene.updateAimTarget();
        objectAimed = LevelScene.findHitObject();
        spawnAimed = LevelScene.findHitSpawn();
        // During a cutscene the aim targets still update, but no keys act.
        if (cutscene) {
            return;
        }
        if (Keys.held[Keys.LEFT]) {
            LevelScene.aimLeft();
        }
        if (Keys.held[Keys.RIGHT]) {
            LevelScene.aimRight();
        }
        if (Keys.held[Keys.UP]) {
            LevelScene.aimUp();
        }
        if (Keys.held[Keys.DOWN]) {
            LevelScene.aimDown();
        }
        // else-if: at most one action per frame, with the left soft key taking precedence.
        if (press[Keys.SOFT_LEFT]) {
            Keys.clear();
            Main.instance.setScene(Config.menuScreen, (byte) 2);
        } else if (press[Keys.SOFT_RIGHT]) {
            act();
        } else if (press[Keys.FIRE]) {
            shoot();
        } else if (press[Keys.STAR] && !switchingWeapon && !reloading) {
            activeSlot = selectedSlot;
            // Cycles 0..3, so 3 goes to 0. activeSlot keeps the previous weapon while the switch
            // runs.
            selectedSlot = (byte) ((selectedSlot + 1) % 4);
            switchingWeapon = true;
            switchStart = (int) LevelScene.gameTime;
            switchDuration = 600;
        }
    }

    /** Right soft key: the object under the crosshair, else the spawn point, else a held item. */
    private static void act() {
        if (objectAimed) {
            objectIndex = LevelScene.hitObjectIndex;
            // Flag 1 is a stash, 2 a trader, 4..21 a speaker. Any other flag does nothing.
            short flag = LevelScene.getObjectFlag(objectIndex);
            if (flag == 1) {
                stashItems = tokens();
                Keys.clear();
                Main.instance.setScene(Config.screenManager, (byte) 6);
            } else if (flag == 2) {
                traderItems = tokens();
                Keys.clear();
                Main.instance.setScene(Config.screenManager, (byte) 7);
            } else if (flag >= 4 && flag <= 21) {
                speaker = flag;
                // flag - 4 gives node 0..17, whose NODE_SPEAKER entry is the same flag.
                showDialogue((short) (flag - 4), (byte) 0);
            }
        } else if (spawnAimed) {
            LevelScene.selectTarget(LevelScene.hitSpawnIndex);
        } else {
            useItem();
        }
    }

    /** The current sub-level's tokens; an empty list is one empty entry, since the screens index entry 0. */
    private static short[] tokens() {
        // count must not exceed the length of the objectIndex row.
        int count = LevelScene.tokenCount[LevelScene.currentLevel];
        if (count <= 0) {
            return new short[] {-1};
        }
        short[] tokens = new short[count];
        System.arraycopy(LevelScene.objectIndex[LevelScene.currentLevel], 0, tokens, 0, count);
        return tokens;
    }

    /** Uses the first held item that helps: 117 or 118 when hurt, 119 when not yet invulnerable. */
    private static void useItem() {
        short item = -1;
        // 117 is preferred over 118. At health 50 of 100, 117 gives 80 and 118 gives 100 (120
        // capped).
        if (health < maxHealth && hasItem((short) 117)) {
            item = 117;
        } else if (health < maxHealth && hasItem((short) 118)) {
            item = 118;
        } else if (!invulnerable && hasItem((short) 119)) {
            item = 119;
        }
        if (item == -1) {
            return;
        }
        remove(item);
        if (item == 119) {
            invulnerable = true;
            invulnerableTime = 20000;
        } else {
            health = Math.min(maxHealth, health + (item == 117 ? 30 : 70));
        }
    }

    /**
     * One shot per press. An empty magazine reloads instead. The shot kills the enemy the aim is
     * locked on, if any, and pays the reward.
     */
    private static void shoot() {
        if (LevelScene.recoiling || reloading || switchingWeapon) {
            return;
        }
        // The magazine is refilled at once and the reload only blocks shooting. For example,
        // stats[2] = 10 gives speedBonus 50 and 800 ms.
        if (ammo[selectedSlot] == 0) {
            ammo[selectedSlot] = MAGAZINE[selectedSlot];
            reloading = true;
            reloadStart = (int) LevelScene.gameTime;
            reloadDuration = (short) (1000 - 4 * speedBonus);
            return;
        }
        // A shot spends a round even when no enemy is aimed.
        ammo[selectedSlot]--;
        showMarker = true;
        byte enemy = LevelScene.aimIndex;
        if (enemy < 0) {
            return;
        }
        LevelScene.enemyKilled[LevelScene.currentLevel][enemy] = true;
        LevelScene.killedCount++;
        LevelScene.setTargetEnemy(enemy);
        LevelScene.updateAimSprite();
        LevelScene.recoiling = true;
        LevelScene.recoilStart = (int) LevelScene.gameTime;
        // stats[2] = 2 gives luckBonus 10 and a reward of 60.
        int reward = 50 + luckBonus;
        money += reward;
        numberPopupValue = reward;
        GameHud.startNumberPopup();
        // Every fifth kill raises the level, up to 10 (the full experience bar).
        if (++kills % 5 == 0 && level < 10) {
            level++;
        }
    }

    /** Map: left/right pick an open slot, the right soft key travels there, the left soft key goes back. */
    private static void map() {
        // After the route, the chosen slot becomes the stage and is reloaded. Progress is saved
        // only when a slot is chosen.
        if (GameHud.routeDone) {
            GameHud.routeDone = false;
            LevelScene.stage = LevelScene.subStage;
            LevelScene.flags[LevelScene.stage] = true;
            LevelScene.setState((short) -2);
            if (Main.instance.selectedSlot >= 0) {
                Display2.saveProgress();
            }
            return;
        }
        if (GameHud.routeActive) {
            return;
        }
        if (press[Keys.LEFT]) {
            moveMapCursor(-1);
        } else if (press[Keys.RIGHT]) {
            moveMapCursor(1);
        } else if (press[Keys.SOFT_RIGHT] && LevelScene.subStage != LevelScene.stage) {
            GameHud.startMapRoute();
        } else if (press[Keys.SOFT_RIGHT] || press[Keys.SOFT_LEFT]) {
            LevelScene.setState((short) 2);
        }
    }

    private static void moveMapCursor(int step) {
        int slot = LevelScene.subStage;
        // At most 17 tries, wrapping both ways: 16 + 1 gives 0, which is always open, and 0 - 1
        // gives 16. The current stage is always selectable.
        for (int i = 0; i < 17; ++i) {
            slot = (slot + step + 17) % 17;
            if (isUnlocked((byte) slot) || slot == LevelScene.stage) {
                LevelScene.subStage = slot;
                return;
            }
        }
    }

    /** Dialogue: up/down pick an answer, the right soft key follows it. */
    private static void talk() {
        if (press[Keys.UP] && focusIndex > 0) {
            focusIndex--;
        }
        // rowSizes[firstRow] is the answer count, and showDialogue sets firstRow to 0.
        if (press[Keys.DOWN] && focusIndex < rowSizes[firstRow] - 1) {
            focusIndex++;
        }
        if (!press[Keys.SOFT_RIGHT]) {
            return;
        }
        int next = rowSizes[firstRow] == 0 ? -1 : NODE_NEXT[node][focusIndex];
        if (next >= 0) {
            showDialogue((short) next, (byte) 0);
            return;
        }
        // Closing records the node's line once. Closing node 19 starts the cutscene.
        addNote(NODE_LINE[node]);
        if (node == 19) {
            cutscene = true;
        }
        LevelScene.setState((short) 2);
    }

    private static void addNote(int line) {
        // Duplicates are skipped, and lines beyond savePageIds' capacity are dropped.
        for (int i = 0; i < slotCount; ++i) {
            if (savePageIds[i] == line) {
                return;
            }
        }
        if (slotCount < savePageIds.length) {
            savePageIds[slotCount++] = line;
        }
    }

    /**
     * Shows dialogue node <code>id</code> with answer <code>focus</code> highlighted. The layout is
     * the one GameHud draws: itemIds[0] is the speaker line, itemIds[2k+1] answer k; rowSizes[0] is
     * the answer count and every answer has size 1.
     */
    public static void showDialogue(short id, byte focus) {
        short[] answers = NODE_ANSWERS[id];
        int count = answers.length;
        node = id;
        // For example, 3 answers give itemIds {line, a0, -1, a1, -1, a2, -1} and rowSizes {3, 1,
        // 1, 1}.
        itemIds = new short[2 * count + 1];
        rowSizes = new byte[count + 1];
        for (int i = 0; i < itemIds.length; ++i) {
            itemIds[i] = -1;
        }
        itemIds[0] = NODE_LINE[id];
        rowSizes[0] = (byte) count;
        for (int i = 0; i < count; ++i) {
            itemIds[2 * i + 1] = answers[i];
            rowSizes[i + 1] = 1;
        }
        selectedRow = 0;
        firstRow = 0;
        focusIndex = focus;
        hideList = count == 0;
        if (NODE_SPEAKER[id] != 0) {
            speaker = NODE_SPEAKER[id];
        }
        // Runs after itemIds and speaker are set, and before the state changes to 9.
        GameHud.loadDialogueLines();
        GameHud.resetTimers();
        LevelScene.setState((short) 9);
    }

    public static void damage(int amount) {
        health -= amount;
        // Health never goes below 0.
        if (health < 0) {
            health = 0;
        }
        GameHud.damageFlash = true;
        // The flash lasts 300 ms of game time.
        GameHud.damageFlashEnd = (int) LevelScene.gameTime + 300;
        Audio.vibrate(200);
    }

    /** Opens the map (in-game menu row 5) with the cursor on the current stage. */
    public static void openMap() {
        LevelScene.subStage = LevelScene.stage;
        LevelScene.setState((short) 5);
    }

    /** A stage is open once the one before it is cleared; slot 0 always is. */
    public static boolean isUnlocked(byte slot) {
        // The slot == 0 test comes first, so isCleared is never asked for stage -1.
        return slot == 0 || isCleared(slot - 1);
    }

    public static int getSlotOffset(byte slot) {
        // slot must be 0..16.
        return SLOT_OFFSETS[slot];
    }

    /** Whether every sub-level of the stage is cleared; the counts come once from the level files' headers. */
    private static boolean isCleared(int stage) {
        // The counts are read once. A level file that fails to read keeps count 0.
        if (levelCounts == null) {
            levelCounts = new byte[17];
            for (int i = 0; i < 17; ++i) {
                try {
                    DataInputStream stream = ArrayUtil.openStream("/l" + i);
                    // Skips the 2-byte header, one byte, the entry sub-level and spawn point, as
                    // LevelScene.loadLevelData reads them.
                    stream.skip(5L);
                    levelCounts[i] = stream.readByte();
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0; i < levelCounts[stage]; ++i) {
            if (!LevelScene.levelCleared[stage][i]) {
                return false;
            }
        }
        // A stage with no sub-levels, including one whose file failed, never counts as cleared, so
        // the next stage stays locked.
        return levelCounts[stage] > 0;
    }

    public static int weightOf(short item) {
        // Codes outside 101..126, including the empty -1, weigh and cost 0.
        return item < 101 || item > 126 ? 0 : ITEMS[item - 101][0];
    }

    public static int priceOf(short item) {
        return item < 101 || item > 126 ? 0 : ITEMS[item - 101][1];
    }

    public static boolean hasItem(short item) {
        // Only the first listLength entries are searched, which relies on sync packing held items
        // to the front.
        for (int i = 0; i < listLength; ++i) {
            if (inventory[i] == item && item != -1) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEquipped(short item) {
        for (int i = 0; i < slotItems.length; ++i) {
            if (slotItems[i] == item && item != -1) {
                return true;
            }
        }
        return false;
    }

    /** Puts a held item that gives armor or resistance into the first free slot. */
    public static void equip(short item) {
        // For example, 105 gives no armor or resistance and is never equipped. 101 goes into the
        // first free slot, and nothing happens when all slots are full.
        if (!hasItem(item) || isEquipped(item) || item < 101 || item > 126 || ITEMS[item - 101][2] + ITEMS[item - 101][3] == 0) {
            return;
        }
        for (int i = 0; i < slotItems.length; ++i) {
            if (slotItems[i] == -1) {
                slotItems[i] = item;
                sync();
                return;
            }
        }
    }

    /** Takes an item out of its slot; 116, whose label never offers removal, stays on while it is held. */
    public static void unequip(short item) {
        for (int i = 0; i < slotItems.length; ++i) {
            // 116 stays in its slot, and sync drops it once it is no longer held.
            if (slotItems[i] == item && item != 116) {
                slotItems[i] = -1;
            }
        }
        sync();
    }

    /** Moves an item from the inventory into the open stash. */
    public static void storeItem(short item) {
        if (!hasItem(item)) {
            return;
        }
        unequip(item);
        remove(item);
        stashItems = append(stashItems, item);
    }

    /** Takes an item from the open stash; it is always added, since the stash drops it anyway. */
    public static void takeItem(short item) {
        if (item != -1) {
            // Not checked against maxLoad.
            add(item);
        }
    }

    /** Buys the trader's selected entry if the money and the load allow it. */
    public static void buy(short item) {
        // For example, a price of 300 with 250 money is refused. altSelection must be the index of
        // item in traderItems.
        if (item == -1 || money < priceOf(item) || currentLoad + weightOf(item) > maxLoad) {
            return;
        }
        money -= priceOf(item);
        add(item);
        traderItems = ArrayUtil.removeAt(traderItems, ScrollMenu.altSelection);
    }

    /** Sells for half the price; the trader keeps the item in stock. */
    public static void sell(short item) {
        if (!hasItem(item)) {
            return;
        }
        // Integer halving: price 50 pays 25.
        money += priceOf(item) / 2;
        unequip(item);
        remove(item);
        traderItems = append(traderItems, item);
    }

    /** Spends one free point (level minus the points already spent) on stat <code>stat</code>. */
    public static void raiseStat(byte stat) {
        // For example, level 3 with stats {1, 1, 0} leaves one point. stat must be 0..2.
        if (level - (stats[0] + stats[1] + stats[2]) > 0) {
            stats[stat]++;
            sync();
        }
    }

    private static void add(short item) {
        // A full list grows by 5, and the new entries are -1.
        if (listLength == inventory.length) {
            short[] grown = new short[inventory.length + 5];
            for (int i = 0; i < grown.length; ++i) {
                grown[i] = -1;
            }
            System.arraycopy(inventory, 0, grown, 0, listLength);
            inventory = grown;
        }
        inventory[listLength++] = item;
        sync();
    }

    private static void remove(short item) {
        for (int i = 0; i < listLength; ++i) {
            if (inventory[i] == item) {
                // Only the first copy is cleared. sync then closes the gap.
                inventory[i] = -1;
                sync();
                return;
            }
        }
    }

    private static short[] append(short[] items, short item) {
        short[] longer = new short[items.length + 1];
        System.arraycopy(items, 0, longer, 0, items.length);
        longer[items.length] = item;
        return longer;
    }

    /**
     * Derives everything else from the inventory and the stats: packs the held items to the front
     * (listLength), sums the load, drops equipment no longer held, and computes the bonuses,
     * maxLoad, armor and resistance (each at most 90, so a hit always does some damage).
     */
    private static void sync() {
        if (inventory.length == 0) {
            // An empty array becomes one empty entry, so the compaction and add have a slot to
            // work with.
            inventory = new short[] {-1};
        }
        int count = 0;
        currentLoad = 0;
        for (int i = 0; i < inventory.length; ++i) {
            short item = inventory[i];
            // Compaction in place: the write index never passes the read index. For example, {-1,
            // 103, -1, 117} becomes {103, 117, -1, -1} with listLength 2.
            inventory[i] = -1;
            if (item != -1) {
                inventory[count++] = item;
                currentLoad += weightOf(item);
            }
        }
        listLength = count;
        // For example, stats[0] = 2 gives attackBonus 10, hitChance 60 and maxLoad 350.
        attackBonus = 5 * stats[0];
        hitChance = (short) (50 + 5 * stats[0]);
        maxLoad = 250 + 50 * stats[0];
        defenseBonus = 5 * stats[1];
        // Speed and luck both come from stats[2].
        speedBonus = 5 * stats[2];
        luckBonus = 5 * stats[2];
        armor = defenseBonus;
        resistance = 0;
        for (int i = 0; i < slotItems.length; ++i) {
            // hasItem(-1) is false, so empty slots stay -1.
            if (!hasItem(slotItems[i])) {
                slotItems[i] = -1;
            } else if (slotItems[i] >= 101 && slotItems[i] <= 126) {
                armor += ITEMS[slotItems[i] - 101][2];
                resistance += ITEMS[slotItems[i] - 101][3];
            }
        }
        // For example, 116, 102 and 109 with defenseBonus 30 sum to 100 armor, which is capped at
        // 90.
        armor = Math.min(90, armor);
        resistance = Math.min(90, resistance);
    }
}
