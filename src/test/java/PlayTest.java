/*
 * Plays a new game in the running MIDlet and checks the static state of LevelScene, GameData,
 * GameHud and the other game classes, which these tests read and set directly. play() goes through
 * the main menu and name entry once per JVM. After that, for each test, it resets GameData, sets
 * the stage and reloads the level on the event thread, then waits until LevelScene.state is 2, the
 * state the tests treat as play. Most conditions are checked through until(), which asks on the
 * event thread between frames. hold() and step() pause the loop and draw single frames instead, so
 * that a brief aim condition is not skipped. Several tests set fields directly, such as a dead
 * enemy, a cleared sub-level or a given aim, to reach a case quickly.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game loop (GameData.update), one test per job through the running MIDlet's keys,
 * then the rules they rest on. On stage 0 from spawn point 1: stash at yaw +29.05, trader -45,
 * speaker (flag 6) +18.43, spawn point 2 at -16.7; the stage's one enemy stands at spawn point 2.
 */
public class PlayTest {
    /**
     * Set by the first play() call, so the main menu and name entry are gone through only once.
     */
    private static boolean started;

    @Test
    public void introLeavesOnTheRightSoftKeyForTheNameEntryThenPlay() {
        Emulator.mainMenu();
        // Fire on the carousel's first item starts a new game in state 14.
        Emulator.press(-5); // New game
        assertEquals(14, LevelScene.state);
        // The right soft key leaves the intro for the name entry, a PauseScene.
        Emulator.press(-7);
        assertTrue(GameCanvas.current.scene instanceof PauseScene);
        Emulator.press(-5); // a letter
        Emulator.press(-7); // OK: the slot is stored, play goes on
        assertEquals(1, Main.instance.getSaveSlots()[Main.instance.selectedSlot].length);
        assertSame(Main.instance.splashScene, GameCanvas.current.scene);
        // Two frames let the splash scene load the level and enter state 2.
        Emulator.frames(2);
        assertEquals(2, LevelScene.state);
        assertFalse("later loads show no intro", LevelScene.introDone);
    }

    @Test
    public void arrowsTurnTheViewWithinTheLimitsAndFasterWhenHeld() throws Exception {
        play(0);
        // -3 (left) raises aimYaw and -4 (right) lowers it; -1 and -2 move the pitch up and down,
        // here to ±50.
        hold(-3, () -> LevelScene.aimYaw == 90); // spawn point 1 turns 90 each way
        hold(-4, () -> LevelScene.aimYaw == -90);
        hold(-1, () -> pitch() == 50);
        hold(-2, () -> pitch() == -50);
        // Once more past each limit: yaw and pitch stay at -90 and -50.
        Emulator.press(-2);
        Emulator.press(-4);
        assertEquals(-50, pitch(), 0);
        assertEquals(-90, LevelScene.aimYaw, 0);
        // A key held longer than 400 ms takes 8-degree steps instead of 2.
        Emulator.onEventThread(() -> {
            // Pressed on the event thread with the loop stopped, so each step() below is exactly
            // one frame.
            GameCanvas.paused = true; // the loop stops; the test draws its frames
            GameCanvas.current.keyPressed(-3);
            GameCanvas.current.keyPressed(-1);
        });
        step();
        // A fresh hold gives 2-degree steps: yaw -90 + 2 = -88, pitch -50 + 2 = -48.
        assertEquals(-88, LevelScene.aimYaw, 0);
        assertEquals(-48, pitch(), 0);
        // After 450 ms the key counts as held for over 400 ms, so the next frame steps 8: -88 + 8
        // = -80, -48 + 8 = -40.
        Thread.sleep(450);
        step();
        assertEquals(-80, LevelScene.aimYaw, 0);
        assertEquals(-40, pitch(), 0);
        // Releases both keys and lets the loop run again, so later tests start from a running
        // loop.
        Emulator.onEventThread(() -> {
            GameCanvas.current.keyReleased(-3);
            GameCanvas.current.keyReleased(-1);
            GameCanvas.paused = false;
        });
    }

    @Test
    public void fireKillsTheLockedEnemyStarSwitchesAndAnEmptyMagazineReloads() throws Exception {
        play(0);
        toSpawnTwo();
        until(() -> LevelScene.aimIndex >= 0); // the enemy steps out into the crosshair: locked on
        int money = GameData.money;
        // Pressed without Emulator.press, so the recoil can be seen in the next frame before the
        // key is released.
        Emulator.onEventThread(() -> GameCanvas.current.keyPressed(-5));
        Emulator.frames(1); // the recoil lasts 200 ms, a few frames
        assertTrue("recoil", LevelScene.recoiling);
        Emulator.onEventThread(() -> GameCanvas.current.keyReleased(-5));
        assertEquals(11, GameData.ammo[0]);
        assertTrue(LevelScene.enemyKilled[0][0]);
        assertEquals(1, LevelScene.killedCount);
        assertEquals("it falls", 0, LevelScene.targetEnemy);
        // The x translation of the hit sprite matches the enemy group's to within half a unit.
        assertEquals("blood on the enemy", x(LevelScene.enemyGroups[0]), x((Transformable) field("aimSprite")), 0.5f);
        assertEquals(money + 50, GameData.money);
        assertEquals(50, GameData.numberPopupValue);
        assertTrue("+50 shows", GameHud.numberPopupActive);
        until(() -> !LevelScene.recoiling);
        // 42 is the MIDP key code of '*', which switches weapons. selectedSlot changes at once,
        // while activeSlot keeps 0 until the animation ends.
        Emulator.press(42);
        assertEquals(1, GameData.selectedSlot);
        assertEquals(0, GameData.activeSlot);
        assertTrue("switch animation", GameData.switchingWeapon);
        until(() -> !GameData.switchingWeapon);
        // Empties the magazine of slot 1; 53, the key code of '5', then refills it to 30.
        GameData.ammo[1] = 0;
        Emulator.press(53);
        assertEquals(30, GameData.ammo[1]);
        assertTrue("reload animation", GameData.reloading);
        until(() -> !GameData.reloading);
        // MIDP reports a held key's repeats apart: each keyPressed switches, released or not.
        for (int slot = 2; slot <= 3; slot++) {
            // No keyReleased between presses: each keyPressed alone moves the slot on, 1 to 2,
            // then 2 to 3.
            Emulator.onEventThread(() -> GameCanvas.current.keyPressed(42));
            Emulator.frames(1);
            assertEquals(slot, GameData.selectedSlot);
            until(() -> !GameData.switchingWeapon);
        }
        Emulator.onEventThread(() -> GameCanvas.current.keyReleased(42));
    }

    @Test
    public void rightSoftKeyWalksToTheSpawnPointUnderTheCrosshairOnlyWhenClear() {
        play(0);
        // Right from yaw 0 reaches spawn point 2 at -16.7, which is index 1.
        hold(-4, () -> GameData.spawnAimed);
        assertEquals(1, LevelScene.hitSpawnIndex);
        // The right soft key with a spawn point aimed starts the walk, state 1, which ends in
        // state 2 at that point.
        Emulator.press(-7);
        assertEquals("walking", 1, LevelScene.state);
        until(() -> LevelScene.state == 2);
        assertEquals(1, LevelScene.startIndex);
        until(() -> LevelScene.aimIndex >= 0); // its enemy steps out at once, the aim locks on it ...
        until(() -> LevelScene.aimIndex < 0); // ... and it goes back
        hold(-3, () -> LevelScene.aimYaw > 140); // toward spawn point 1 at +146.6
        Emulator.press(-7);
        // While the enemy at spawn point 2 lives, spawn point 1 is not offered, so the right soft
        // key does nothing and the state stays 2.
        assertFalse("the enemy here lives", GameData.spawnAimed);
        assertEquals(2, LevelScene.state);
        assertEquals(1, LevelScene.startIndex);
        LevelScene.enemyKilled[0][0] = true; // once it is dead, the same aim leads back
        // With the enemy marked dead, the same aim offers spawn point 1 again on the next frame.
        until(() -> GameData.spawnAimed);
        Emulator.press(-7);
        assertEquals(1, LevelScene.state);
    }

    @Test
    public void theShooterHurtsFlashesVibratesAndKillsBackToTheMainMenu() {
        // Stage 1's enemy shoots back.
        play(1);
        // Counts the vibrate calls made while the first hit lands.
        int[] vibrations = vibrations(() -> until(() -> GameData.health < 100));
        assertEquals(93, GameData.health);
        assertTrue(GameHud.damageFlash);
        assertEquals(1, vibrations[0]);
        // The bar is 55 pixels at full health, so at 93 it is 55 × 93 / 100 = 51 red pixels.
        assertEquals("the red bar shrinks", 55 * 93 / 100, pixels(0xEFA383));
        // At 7, the next hit of 7 brings health to 0, which leads to state 4.
        GameData.health = 7;
        until(() -> LevelScene.state == 4);
        assertEquals(0, GameData.health);
        assertEquals("death screen, no HUD", 0, pixels(0xEFA383));
        assertTrue("You are dead", pixels(0xF0DCAA) > 0);
        // The result screen follows on its own, with no key pressed.
        until(() -> GameCanvas.current.scene == Config.resultScreen);
    }

    @Test
    public void rightSoftKeyWithNothingTargetedUsesAHealthItemThenTheAntirad() {
        play(0);
        Emulator.onEventThread(() -> {
            // Taken on the event thread so that the loop sees all three changes at once.
            GameData.takeItem((short) 117);
            GameData.takeItem((short) 119);
            GameData.health = 50;
        });
        // Aim 0/0 targets nothing, so the right soft key uses the health item first: 50 + 30 = 80,
        // and the item is gone.
        Emulator.press(-7);
        assertEquals(80, GameData.health);
        assertFalse(GameData.hasItem((short) 117));
        assertFalse(GameData.invulnerable);
        Emulator.press(-7);
        assertTrue(GameData.invulnerable);
        // The next press uses the other item: invulnerable for 20000 ms, within 500 ms of the time
        // it was read.
        assertEquals(20000, GameData.invulnerableTime, 500);
        assertFalse(GameData.hasItem((short) 119));
        assertTrue("green bar", pixels(0x28BE38) > 0);
    }

    @Test
    public void leftSoftKeyOpensTheGameMenuResumeReturnsAndMainMenuLeaves() {
        play(0);
        Emulator.press(-6);
        assertSame(Config.menuScreen, GameCanvas.current.scene);
        // The game menu opens with its focus on index 2, Resume.
        assertEquals(2, ((Scene) Config.menuScreen).index);
        Emulator.press(-5); // Resume
        // Resume goes back through the splash scene, which restores play within two frames.
        assertSame(Main.instance.splashScene, GameCanvas.current.scene);
        Emulator.frames(2);
        assertEquals(2, LevelScene.state);
        Emulator.press(-6);
        // One row down from Resume is Main menu.
        Emulator.press(-2);
        Emulator.press(-5); // Main menu
        assertSame(Config.resultScreen, GameCanvas.current.scene);
        // Leaving marks the level for rebuilding, so the next play() must load it again.
        assertTrue("the level is dropped", LevelScene.needsRebuild);
    }

    @Test
    public void rightSoftKeyOnASpeakerOpensItsDialogueAndClosingKeepsANote() {
        play(0);
        // Turning left from 0 reaches the speaker, at +18.43, before the stash at +29.05.
        hold(-3, () -> GameData.objectAimed);
        assertEquals("the speaker, first in reach turning left", 2, LevelScene.hitObjectIndex);
        Emulator.press(-7);
        // State 9 is the dialogue; its first line is item 402, said by speaker 6.
        assertEquals(9, LevelScene.state);
        assertEquals(6, GameData.speaker);
        assertEquals(402, GameData.itemIds[0]);
        // Moves the dialogue's start time 4 s into the past, as the scroll of a long line waits
        // after the start.
        Emulator.set("GameHud.startTime", (int) System.currentTimeMillis() - 4000);
        until(() -> GameHud.scrollOffset > 0); // the speaker line, taller than its box, scrolls
        Emulator.press(-2);
        Emulator.press(-2);
        // Two downs bring the focus to answer 2, Goodbye.
        assertEquals(2, GameData.focusIndex); // Goodbye
        Emulator.press(-7);
        assertEquals(2, LevelScene.state);
        assertEquals(1, GameData.slotCount);
        // Closing the dialogue keeps its first line as note 402, the one note.
        assertEquals(402, GameData.savePageIds[0]);
    }

    @Test
    public void notesRowListsTheNotesWrappedAndSelectReturnsToTheMenu() throws Exception {
        play(0);
        Emulator.press(-6);
        // Five downs bring the focus from 1 to 6, the notes row.
        for (int i = 0; i < 5; i++) {
            Emulator.press(-2);
        }
        MenuScreen menu = (MenuScreen) Config.menuScreen;
        assertEquals(6, menu.selectedIndex);
        Emulator.press(-5);
        // With no note, fire leaves the menu on page 2.
        assertEquals("no note yet", 2, menu.index);
        // A note is given directly, as the dialogue test would leave one.
        GameData.slotCount = 1;
        GameData.savePageIds[0] = 402;
        Emulator.press(-5);
        assertEquals(3, menu.index);
        assertEquals(1, menu.itemCount);
        Field rows = MenuScreen.class.getDeclaredField("rowItems");
        rows.setAccessible(true);
        // The rows are private; a note longer than one line wraps into more than one Vector entry.
        assertTrue("wrapped", ((Vector[]) rows.get(menu))[0].size() > 1);
        Emulator.press(-5);
        assertEquals(2, menu.index);
        assertSame(menu, GameCanvas.current.scene);
    }

    @Test
    public void mapRowOpensTheMapOnceClearedAndTheRouteLoadsTheChosenStage() {
        play(0);
        LevelScene.enemyKilled[0][0] = true; // the stage's one enemy is dead
        // Clearing the stage's one enemy clears stage 0, which the map row requires.
        until(() -> GameData.stageCleared);
        Emulator.press(-6);
        // Four downs from 1 reach row 5, the map.
        for (int i = 0; i < 4; i++) {
            Emulator.press(-2);
        }
        Emulator.press(-5); // Map
        assertSame(Main.instance.splashScene, GameCanvas.current.scene);
        Emulator.frames(2);
        // State 5 is the map, with subStage 0 chosen first.
        assertEquals(5, LevelScene.state);
        assertEquals(0, LevelScene.subStage);
        Emulator.press(-4);
        assertEquals(1, LevelScene.subStage);
        // No slot after 1 is unlocked, so the next right wraps back to 0.
        Emulator.press(-4);
        assertEquals("stages 2..16 are locked", 0, LevelScene.subStage);
        // Left from 0 wraps to the last unlocked slot, 1.
        Emulator.press(-3);
        assertEquals(1, LevelScene.subStage);
        // Stage 1 cleared makes slot 2 reachable by one more right; the flag is reset below so
        // that stage 1 is not cleared.
        LevelScene.levelCleared[1][0] = true; // stage 1 cleared: slot 2 opens, with its text 354
        Emulator.press(-4);
        assertEquals(2, LevelScene.subStage);
        int[] last = (int[]) GameHud.infoLines.lastElement();
        // The last wrapped line ends at the text's full length, so no part of text 354 is cut.
        assertEquals("slot 2's own text is drawn whole", BitmapFont.getSegmentLength(354), last[0] + last[1]);
        LevelScene.levelCleared[1][0] = false;
        Emulator.press(-3);
        // The right soft key takes the route to the chosen stage, 1, which loads in state 2.
        Emulator.press(-7);
        assertTrue(GameHud.routeActive);
        until(() -> LevelScene.state == 2 && LevelScene.stage == 1);
        // The loaded level has a link, the shooter of stage 1.
        assertTrue("stage 1's shooter is there", LevelScene.levelLinks[LevelScene.currentLevel] != -1);
    }

    @Test
    public void enteringStageSixteensLastSubLevelRunsTheChase() {
        play(16);
        for (int sub = 0; sub < 5; sub++) {
            // Goes through sub-levels 0 to 4, ending in sub-level 5.
            door(sub);
        }
        Emulator.onEventThread(() -> {
            // Kills sub-level 5's enemy and walks to spawn point 2.
            LevelScene.enemyKilled[5][0] = true;
            LevelScene.selectTarget((byte) 1);
        });
        until(() -> LevelScene.state == 2 && LevelScene.startIndex == 1);
        // Turns left when the door back lies at positive yaw, right otherwise, until the door is
        // aimed.
        hold(LevelScene.spawnAimX[0] > 0 ? -3 : -4, () -> GameData.spawnAimed); // the door back
        Emulator.press(-7);
        // Going through leads into level 6 at spawn point 0, and its dialogue opens on item 419.
        until(() -> LevelScene.state == 9);
        assertEquals(6, LevelScene.currentLevel);
        assertEquals(0, LevelScene.startIndex);
        assertEquals(419, GameData.itemIds[0]);
        // Closing the dialogue starts the chase: a cutscene without HUD in state 2.
        Emulator.press(-7);
        assertTrue(GameData.cutscene);
        assertTrue(GameData.hideHud);
        assertEquals(2, LevelScene.state);
        // The cutscene then opens a second dialogue, item 420, whose closing returns to play.
        until(() -> LevelScene.state == 9); // the camera script ends it
        assertFalse(GameData.cutscene);
        assertEquals(420, GameData.itemIds[0]);
        Emulator.press(-7);
        assertEquals(2, LevelScene.state);
    }

    @Test
    public void aimWindowsAndClamps() throws Exception {
        play(0);
        // yaw, pitch, object under the crosshair (-1 none), spawn point 2 under it (1) or not (0)
        int[][] cases = {{24, 0, -1, 0}, {26, 0, 0, 0}, {34, 0, 0, 0}, {36, 0, -1, 0}, {26, 2, 0, 0}, {26, 3, -1, 0},
            {26, -6, 0, 0}, {26, -7, -1, 0}, {-40, 0, -1, 0}, {-42, 0, 1, 0}, {12, 0, -1, 0}, {14, 0, 2, 0},
            {-6, 0, -1, 0}, {-8, 0, -1, 1}, {-24, 0, -1, 1}, {-26, 0, -1, 0}, {-8, 3, -1, 0}};
        for (int[] c : cases) {
            Emulator.onEventThread(() -> {
                // Set on the event thread, then three frames let the loop recompute what lies
                // under the crosshair.
                LevelScene.aimYaw = c[0];
                setPitch(c[1]);
            });
            Emulator.frames(3);
            String at = "yaw " + c[0] + " pitch " + c[1];
            assertEquals(at, c[2] >= 0, GameData.objectAimed);
            if (c[2] >= 0) {
                assertEquals(at, c[2], LevelScene.hitObjectIndex);
            }
            assertEquals(at, c[3] == 1, GameData.spawnAimed);
        }
        // One step up each way from just below the limits: 89 + 2 would be 91 and 49 + 2 would be
        // 51, but both stop at 90 and 50.
        Emulator.onEventThread(() -> {
            LevelScene.aimYaw = 89;
            setPitch(49);
            LevelScene.aimLeft();
            LevelScene.aimUp();
        });
        assertEquals(90, LevelScene.aimYaw, 0);
        assertEquals(50, pitch(), 0);
    }

    @Test
    public void aShotHitsOnlyWhenLockedOnAndOnlyOnce() {
        play(0);
        toSpawnTwo();
        // The first attack is locked on at once and then ends, so the test waits for the enemy to
        // go back.
        until(() -> LevelScene.aimIndex >= 0); // the first attack, locked on at once
        until(() -> LevelScene.aimIndex < 0);
        // Aiming at yaw 60 points away from the enemy at spawn point 2.
        Emulator.onEventThread(() -> LevelScene.aimYaw = 60);
        until(() -> LevelScene.enemyFiring); // the next one: out, firing, outside the crosshair
        // A shot while not locked on spends a round (12 to 11) but kills nothing and starts no
        // recoil.
        Emulator.press(-5);
        assertEquals(11, GameData.ammo[0]);
        assertFalse(LevelScene.enemyKilled[0][0]);
        assertFalse(LevelScene.recoiling);
        // Aims at the active enemy's own x, so the aim locks on it.
        Emulator.onEventThread(() -> LevelScene.aimYaw = LevelScene.aimXs[LevelScene.activeEnemy]);
        until(() -> LevelScene.aimIndex >= 0);
        int money = GameData.money;
        Emulator.press(-5);
        assertTrue(LevelScene.enemyKilled[0][0]);
        until(() -> !LevelScene.recoiling);
        assertTrue(LevelScene.aimIndex < 0);
        // A third shot at the dead enemy spends a round (11 to 9 after two) but neither counts a
        // kill nor pays money.
        Emulator.press(-5);
        assertEquals(9, GameData.ammo[0]);
        assertEquals(1, LevelScene.killedCount);
        assertEquals(money + 50, GameData.money);
    }

    @Test
    public void damageIsCutByArmorAndResistanceSkippedWhileInvulnerable() {
        play(1);
        Emulator.onEventThread(() -> {
            // Item 102 gives armor 25 and resistance 5; it is taken and worn before the shooter's
            // first hit.
            GameData.takeItem((short) 102); // armor 25, resistance 5
            GameData.equip((short) 102);
            Audio.vibrationOn = false;
        });
        int[] vibrations = vibrations(() -> until(() -> GameData.health < 100));
        Audio.vibrationOn = true;
        // 7 × (25 + 5) = 210, and 210 / 200 = 1 in integer division, so the hit deals 7 - 1 = 6
        // and health goes from 100 to 94.
        assertEquals("7 less 7 * (25 + 5) / 2 %", 94, GameData.health);
        assertEquals("vibration off", 0, vibrations[0]);
        Emulator.onEventThread(() -> GameData.invulnerable = true);
        long t = LevelScene.gameTime;
        // 2.5 s of game time, longer than the gap between shots, passes without loss while
        // invulnerable.
        until(() -> LevelScene.gameTime > t + 2500);
        assertEquals(94, GameData.health);
        // damage of 500 stops at 0 health.
        GameData.damage(500);
        assertEquals(0, GameData.health);
    }

    @Test
    public void dialogueAnswersMoveWithUpDownAndLeadOnOrClose() {
        play(0);
        // Opens dialogue 0 for speaker 4 directly on the event thread, with no aiming.
        Emulator.onEventThread(() -> GameData.showDialogue((short) 0, (byte) 0));
        assertEquals(9, LevelScene.state);
        assertEquals(4, GameData.speaker);
        // Up at the first answer stays at 0; three downs stop at answer 2, the last.
        Emulator.press(-1);
        assertEquals(0, GameData.focusIndex);
        for (int i = 0; i < 3; i++) {
            Emulator.press(-2);
        }
        assertEquals("three answers", 2, GameData.focusIndex);
        Emulator.press(-1);
        // Answer 1 leads to node 21, item 421. The focus resets to 0 and the new node has two
        // answers.
        Emulator.press(-7); // "Any work?" leads to node 21
        assertEquals(421, GameData.itemIds[0]);
        assertEquals(0, GameData.focusIndex);
        assertEquals(2, GameData.rowSizes[0]);
        assertEquals("the speaker stays", 4, GameData.speaker);
        // With two answers, two downs stop at 1, Goodbye.
        Emulator.press(-2);
        Emulator.press(-2);
        assertEquals(1, GameData.focusIndex);
        Emulator.press(-7); // Goodbye
        assertEquals(2, LevelScene.state);
        assertEquals(1, GameData.slotCount);
        assertEquals(421, GameData.savePageIds[0]);
    }

    @Test
    public void stagesUnlockOnceTheOneBeforeIsClearedAndSlotsHaveTheirTexts() {
        play(4);
        assertFalse(GameData.stageCleared);
        // Stage 4's one enemy dead clears it, but the stage unlocked by isUnlocked depends on
        // levelCleared.
        LevelScene.enemyKilled[0][0] = true;
        until(() -> GameData.stageCleared);
        assertTrue(GameData.isUnlocked((byte) 0));
        assertFalse(GameData.isUnlocked((byte) 1));
        // Stage 1 unlocks once sub-level 0 of stage 0 is cleared.
        LevelScene.levelCleared[0][0] = true;
        assertTrue(GameData.isUnlocked((byte) 1));
        // Stage 3 needs both sub-levels of stage 2 cleared.
        LevelScene.levelCleared[2][0] = true;
        assertFalse("stage 2 has two sub-levels", GameData.isUnlocked((byte) 3));
        LevelScene.levelCleared[2][1] = true;
        assertTrue(GameData.isUnlocked((byte) 3));
        // Slots 0, 1, 6 and 12 have no text (-1); the others count 0 to 12 in order.
        int[] offsets = {-1, -1, 0, 1, 2, 3, -1, 4, 5, 6, 7, 8, -1, 9, 10, 11, 12};
        for (byte slot = 0; slot < 17; slot++) {
            assertEquals("slot " + slot, offsets[slot], GameData.getSlotOffset(slot));
        }
    }

    @Test
    public void frameMeterCountsFramesPerSecondAndBoundsThePopup() throws Exception {
        play(0);
        // With the loop stopped, every update of the frame meter comes from this test.
        Emulator.onEventThread(() -> GameCanvas.paused = true); // the loop stops calling update
        try {
            for (int n : new int[] {30, 500}) {
                // Sleeping 1001 ms ensures that a full second has passed, so the next update
                // closes it and starts a new count.
                Thread.sleep(1001);
                ArrayUtil.update(); // a second is over: the count starts again
                for (int i = 0; i < n; i++) {
                    ArrayUtil.update();
                }
                Thread.sleep(1001);
                ArrayUtil.update();
                // The update that starts the count also counts, so n updates give n + 1: 31 for
                // 30, and 501 for 500.
                assertEquals(n + 1, ArrayUtil.frameCount);
                // The popup bound caps at 126, so 500 gives 126 while 30 gives 31.
                assertEquals(Math.min(126, n + 1), ArrayUtil.maxTicks);
            }
        } finally {
            GameCanvas.paused = false;
        }
    }

    /** A new game's loop with the stage loaded afresh: spawn point 1, aim 0/0, new-game defaults. */
    private static void play(int stage) {
        // Only the first call goes through the menu: new game, leave the intro, then OK at the
        // name entry.
        if (!started) {
            Emulator.mainMenu();
            started = true;
            Emulator.press(-5);
            Emulator.press(-7);
            Emulator.press(-7);
        }
        Emulator.onEventThread(() -> {
            // Clears keys and game data, then with state -2 and restoreScene the level is loaded
            // afresh from spawn point 1.
            Keys.clear();
            GameData.reset();
            LevelScene.stage = stage;
            LevelScene.introDone = false;
            LevelScene.setState((short) -2);
            Main.instance.restoreScene();
            Main.instance.repaint();
        });
        // Waits until the level is ready for play.
        until(() -> LevelScene.state == 2);
    }

    private static void toSpawnTwo() {
        // Target 1 is spawn point 2; the walk ends there in state 2.
        Emulator.onEventThread(() -> LevelScene.selectTarget((byte) 1));
        until(() -> LevelScene.state == 2 && LevelScene.startIndex == 1);
    }

    /** Through the door (spawn point 1) of the cleared sub-level into the next one. */
    private static void door(int sub) {
        Emulator.onEventThread(() -> {
            // The sub-level is marked cleared so that its door, target 0, leads on to the next
            // one.
            LevelScene.enemyKilled[sub][0] = true;
            LevelScene.levelCleared[LevelScene.stage][sub] = true;
            LevelScene.selectTarget((byte) 0);
        });
        // currentLevel = sub + 1 means the door led into the next sub-level.
        until(() -> LevelScene.state == 2 && LevelScene.currentLevel == sub + 1);
    }

    /**
     * Holds the key until c holds. The loop runs far faster here than on a phone, so that c is not
     * missed between two looks it is paused meanwhile and the test draws its frames one by one.
     */
    private static void hold(int key, BooleanSupplier c) {
        // The key is pressed with the loop stopped, so only step() moves the game on.
        Emulator.onEventThread(() -> {
            GameCanvas.paused = true;
            GameCanvas.current.keyPressed(key);
        });
        try {
            for (int i = 0; !c.getAsBoolean(); i++) {
                // Fails after 1000 frames, so a condition that never holds ends the test.
                assertTrue("never reached", i < 1000);
                step();
            }
        } finally {
            // Always releases the key and resumes the loop, even when the assertion failed.
            Emulator.onEventThread(() -> {
                GameCanvas.current.keyReleased(key);
                GameCanvas.paused = false;
            });
        }
    }

    /** One frame of the paused game loop. */
    private static void step() {
        Emulator.onEventThread(() -> {
            // paused is lowered only for this one render, so one frame updates the game and the
            // loop stops again after it.
            GameCanvas.paused = false;
            Main.instance.splashScene.render(GameCanvas.graphics);
            GameCanvas.paused = true;
        });
    }

    /** Waits until c holds, looking between two frames (the loop writes some fields twice a frame). */
    private static void until(BooleanSupplier c) {
        // Gives up after 15 s; each check runs on the event thread so it never sees a half-written
        // frame.
        long end = System.currentTimeMillis() + 15000;
        for (boolean[] met = {false}; !met[0]; ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Emulator.onEventThread(() -> met[0] = c.getAsBoolean());
        }
    }

    /** Runs r while the device counts its vibrations. */
    private static int[] vibrations(Runnable r) {
        Device device = DeviceFactory.getDevice();
        int[] count = {0};
        // A proxy device counts calls named vibrate and passes every call on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (p, m, a) -> {
            count[0] += m.getName().equals("vibrate") ? 1 : 0;
            return m.invoke(device, a);
        }));
        try {
            r.run();
        } finally {
            // Restores the real device even if r throws.
            DeviceFactory.setDevice(device);
        }
        return count;
    }

    /** How many pixels of the last frame have the colour rgb. */
    private static int pixels(int rgb) {
        int[] n = {0};
        // Waits one frame so the last change is drawn, then counts pixels over the full 208 by 208
        // screen.
        Emulator.frames(1);
        Emulator.onEventThread(() -> {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
            for (int p : screen.getRGB(0, 0, 208, 208, null, 0, 208)) {
                // Drops alpha before comparing with the 0xRRGGBB colour.
                n[0] += (p & 0xFFFFFF) == rgb ? 1 : 0;
            }
        });
        return n[0];
    }

    private static float x(Transformable node) {
        Transform t = new Transform();
        float[] m = new float[16];
        // The composite transform includes the node's own translation, rotation, scale and
        // transform.
        node.getCompositeTransform(t);
        t.get(m);
        // M3G's Transform.get gives a row-major 4 by 4 matrix, so element 3 is the x translation.
        return m[3];
    }

    private static Object field(String name) throws Exception {
        // Reads a static field of LevelScene, private ones too.
        Field f = LevelScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static float pitch() {
        try {
            // aimPitch is a float field, returned boxed as Float.
            return (Float) field("aimPitch");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setPitch(float pitch) {
        try {
            Field f = LevelScene.class.getDeclaredField("aimPitch");
            f.setAccessible(true);
            // The float is boxed, and Field.set unboxes it into the static float field.
            f.set(null, pitch);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
