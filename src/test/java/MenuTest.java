/*
 * Drives the MIDlet under MicroEmulator the way a player would, pressing keys through Emulator and
 * then checking two things: the scene objects, read by path strings such as
 * "GameCanvas.current.scene.index", and the pixels of the emulator's display image. Most job tests
 * begin with fresh(), which deletes the record store file and restarts the program so that the
 * sound prompt appears. toMenu() then answers no to reach the carousel. Screen checks count the
 * pixels of one known ink colour in a rectangle, read on the event thread between two paints. The
 * last four tests call the program's classes directly, on the data of the first run.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.device.impl.DeviceImpl;

/**
 * Start-up and the menus as a player drives them. Each job test is a new run of the program with no
 * saved records (Emulator.restart), whose state it reads by reflection and on the screen; the rule
 * tests use the data of the run that Emulator.start() makes first, in the test's own class loader.
 */
public class MenuTest {
    /** Ink of font 0 and font 1, the scrollbar grey, the line height of font 1. */
    private static final int FONT0 = 0xF0DCAA, FONT1 = 0x8C8C8C, GREY = 0x808080, LINE = 9;

    /**
     * Runs once before every test in the class; the later restarts all start from this first run.
     */
    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.frames(2);
    }

    @Test
    public void startShowsTheSplashLoadsAndAsksForSound() throws Exception {
        // Loading holds the event thread for 3 s, so the screen is watched from another thread.
        boolean[] splash = { false };
        // Polls the centre pixel every 5 ms for up to 10 s, because the event thread is busy
        // loading and cannot be asked. Reads that fail before a screen exists are swallowed and
        // retried.
        Thread watch = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 10000; !splash[0] && System.currentTimeMillis() < end;) {
                try {
                    // (104, 104) is the centre of the 208 by 208 screen; the splash colour there
                    // means image 0 is drawn.
                    splash[0] = pixels(screen(), 104, 104, 1, 1)[0] == 0x141E3C;
                    Thread.sleep(5);
                } catch (Exception e) {
                    // No screen yet.
                }
            }
        });
        // Started before fresh() so that it is already looking when the restarted run first
        // paints.
        watch.start();
        fresh();
        Emulator.frames(2);
        // Returns once the splash was seen or the 10 s ran out; the assertion after it tells the
        // two apart.
        watch.join();
        assertTrue("the splash, image 0, was on screen", splash[0]);
        assertEquals("IntroScene", sceneName());
        assertEquals((byte) 4, scene("index"));
        Object[] images = (Object[]) Emulator.get("Display2", "images");
        // Image 0 is released after loading, while later images stay loaded.
        assertNull("the splash is dropped after loading", images[0]);
        assertNotNull(images[2]);
        // Fonts, text and layout: the title "Sound" above (104, 36) and the question in the box.
        assertTrue(ink(80, 26, 48, 10, FONT0) > 20);
        // The question box is 104 by 40 at (52, 90); more than 100 ink pixels means text is drawn
        // there.
        assertTrue(ink(52, 90, 104, 40, FONT0) > 100);
        assertEquals("the default settings, as no store exists", (byte) 1, Emulator.get("Audio", "musicState"));
    }

    @Test
    public void soundPromptYesPlaysTrackZeroAndNoTurnsMusicOffForGood() throws Exception {
        fresh();
        Emulator.frames(2);
        // -7 is the right soft key, the yes answer.
        Emulator.press(-7);
        assertEquals("CarouselMenu", sceneName());
        // Audio's thread takes the request within 20 ms.
        for (int i = 0; i < 50 && !Integer.valueOf(0).equals(Emulator.get("Audio", "currentTrack")); i++) {
            Thread.sleep(20);
        }
        assertEquals("track 0 plays", 0, Emulator.get("Audio", "currentTrack"));

        fresh();
        Emulator.frames(2);
        // -6, the left soft key, answers no.
        Emulator.press(-6);
        assertEquals("CarouselMenu", sceneName());
        assertEquals((byte) 0, Emulator.get("Audio", "musicState"));
        assertEquals(false, Emulator.get("Audio", "soundOn"));
        assertEquals(-1, Emulator.get("Audio", "currentTrack"));
        // A restart without fresh() keeps the record store, so the saved music state decides the
        // first scene.
        Emulator.restart();
        Emulator.frames(2);
        assertEquals("saved: no prompt in the next run", "CarouselMenu", sceneName());
        assertEquals((byte) 0, Emulator.get("Audio", "musicState"));
    }

    @Test
    public void mainMenuSlidesItsLabelsAndOpensTheChosenItem() {
        toMenu();
        // The seven carousel labels of a run without a save; settingsAndSlotsAreSavedAndReadBack
        // checks the full list once a save exists.
        short[] labels = { 20, 21, 23, 24, 25, 26, 27 };
        assertArrayEquals("no Load game without a save", labels, (short[]) Emulator.get("Config", "menuLabels"));
        assertEquals(1, scene("index"));
        // The ink count of the middle label, 48 by 18 at (80, 189), serves as a fingerprint:
        // another text gives another count.
        int label = ink(80, 189, 48, 18, FONT0);
        assertTrue("New game in the middle", label > 20);
        // -4 moves right, so index goes from 1 to 2, and state 4 marks the slide as finished.
        slide(-4);
        assertEquals("the slide has ended", 4, scene("state"));
        assertEquals(2, scene("index"));
        assertNotEquals("Settings in the middle", label, ink(80, 189, 48, 18, FONT0));
        // Two lefts from 2 give 1, then 6.
        slide(-3);
        slide(-3);
        assertEquals("left wraps to the last item", 6, scene("index"));
        // From 6, one right gives 1.
        slide(-4);
        assertEquals("right wraps to the first", 1, scene("index"));
        slide(-4);
        // Index 2 opens the settings screen, MainMenu, with its focus on row 1.
        Emulator.press(-5);
        assertEquals("MainMenu", sceneName());
        assertEquals((byte) 1, scene("index"));
        Emulator.press(-6);
        assertEquals("CarouselMenu", sceneName());
    }

    @Test
    public void settingsFlipMusicAndVibrationAndTheChoiceSurvivesARestart() {
        fresh();
        Emulator.frames(2);
        // Yes at the prompt, so music starts on, as toggles {1, 1} below confirms.
        Emulator.press(-7);
        slide(-4);
        Emulator.press(-5);
        assertEquals("MainMenu", sceneName());
        assertArrayEquals(new byte[] { 1, 1 }, (byte[]) scene("toggles"));
        // Font 1 ink on the music row (y 48) and the vibration row (y 69), 21 pixels apart; each
        // count changes when On becomes Off.
        int music = ink(118, 48, 40, 9, FONT1), vibration = ink(118, 69, 40, 9, FONT1);
        assertTrue(music > 0);
        // Fire flips the row with focus, the music row, which also turns sound off at once.
        Emulator.press(-5);
        assertArrayEquals(new byte[] { 0, 1 }, (byte[]) scene("toggles"));
        assertEquals(false, Emulator.get("Audio", "soundOn"));
        assertNotEquals("On became Off", music, ink(118, 48, 40, 9, FONT1));
        // Down moves to the vibration row; the right soft key flips it as fire did for music.
        Emulator.press(-2);
        Emulator.press(-7);
        assertArrayEquals(new byte[] { 0, 0 }, (byte[]) scene("toggles"));
        assertEquals(false, Emulator.get("Audio", "vibrationOn"));
        assertNotEquals(vibration, ink(118, 69, 40, 9, FONT1));
        Emulator.press(-6);
        assertEquals("CarouselMenu", sceneName());

        // The choice was saved when the settings were flipped or left, so the new run skips the
        // prompt and reads both toggles back as 0.
        Emulator.restart();
        Emulator.frames(2);
        assertEquals("music off: straight to the main menu", "CarouselMenu", sceneName());
        assertEquals((byte) 0, Emulator.get("Audio", "vibrationState"));
        assertEquals(false, Emulator.get("Audio", "vibrationOn"));
        assertArrayEquals(new byte[] { 0, 0 }, (byte[]) Emulator.get("Config.settingsMenu.toggles"));
    }

    @Test
    public void helpScrollsWithItsScrollbarAndAboutListsEightNames() {
        toMenu();
        // Two rights from 1 reach index 3, which opens ItemList with its help page (index 1).
        slide(-4);
        slide(-4);
        Emulator.press(-5);
        assertEquals("ItemList", sceneName());
        assertEquals((byte) 1, scene("index"));
        int top = (Integer) scene("scrollOffset");
        // The thumb's first and last rows; the first is 41 while the text is at its top.
        int[] bar = thumb(screen());
        assertEquals("the thumb starts at the top", 41, bar[0]);
        Emulator.press(-1);
        assertEquals("up stops at the first line", top, scene("scrollOffset"));
        // Down moves the text up by one font 1 line, so scrollOffset falls by LINE = 9.
        Emulator.press(-2);
        assertEquals(top - LINE, scene("scrollOffset"));
        assertTrue("the thumb follows", thumb(screen())[0] > bar[0]);
        Emulator.press(-1);
        assertEquals(top, scene("scrollOffset"));
        Emulator.press(-7);
        assertEquals("CarouselMenu", sceneName());

        // Index 4 opens the same ItemList on page 2, the about list.
        slide(-4);
        Emulator.press(-5);
        assertEquals((byte) 2, scene("index"));
        for (int i = 0; i < 8; i++) {
            // Rows are 15 pixels apart from y 45, so the eight names lie at y 45 to 150, each with
            // more than 20 ink pixels.
            assertTrue("name " + i, ink(0, 45 + 15 * i, 208, 9, FONT1) > 20);
        }
        // The ninth row, at y 165, has no ink, so there are exactly eight names.
        assertEquals(0, ink(0, 45 + 15 * 8, 208, 9, FONT1));
        Emulator.press(-7);
        assertEquals("CarouselMenu", sceneName());
    }

    @Test
    public void exitAsksAndNoReturnsYesEndsTheMidlet() throws Exception {
        toMenu();
        // One left from 1 wraps to 6, the exit item, which asks its question in IntroScene with
        // index 3.
        slide(-3);
        Emulator.press(-5);
        assertEquals("IntroScene", sceneName());
        assertEquals((byte) 3, scene("index"));
        Emulator.press(-6);
        assertEquals("CarouselMenu", sceneName());
        // Fire on the same carousel item asks again, showing that no answer left nothing behind.
        Emulator.press(-5);
        assertEquals((byte) 3, scene("index"));
        assertEquals(false, Emulator.get("Main", "exiting"));
        // Yes ends the MIDlet, so this press cannot wait for a frame as Emulator.press would.
        lastKey(-7);
        assertEquals(true, Emulator.get("Main", "exiting"));
        assertTrue("MicroEmulator is back at its launcher", atLauncher());
    }

    @Test
    public void moreGamesRequestsTheManifestSiteUrlAndLeaves() throws Exception {
        // Reads the expected URL from the manifest that ships with the MIDlet.
        String url = new Manifest(new FileInputStream("src/main/manifest/MANIFEST.MF")).getMainAttributes().getValue("SiteURL");
        BlockingQueue<String> messages = new ArrayBlockingQueue<String>(10);
        // Collects the emulator's message texts in a queue so the test can wait for the URL
        // report.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        toMenu();
        // Two lefts from 1 give 6, then 5, the more games item.
        slide(-3);
        slide(-3);
        lastKey(-5);
        // Headless MicroEmulator answers platformRequest with false and reports the URL as a message.
        assertEquals("MIDlet requests that the device handle the following URL: " + url, messages.poll(5, TimeUnit.SECONDS));
        assertEquals(url, Emulator.get("Config", "siteUrl"));
        assertEquals(true, Emulator.get("Main", "exiting"));
        assertTrue(atLauncher());
    }

    /**
     * Uses the first run's ItemList directly, drawing into an offscreen 208 by 208 image instead
     * of the emulator's screen.
     */
    @Test
    public void helpScrollStopsAtItsLastLineWithTheThumbAtTheBottom() {
        Display2.loadAssets();
        Image screen = Image.createImage(208, 208);
        ItemList help = (ItemList) Config.itemList;
        Runnable scroll = () -> {
            // render draws through GameCanvas.graphics, so the offscreen image's Graphics is put
            // there first.
            GameCanvas.graphics = screen.getGraphics();
            // Command 1 opens the help page, as index 1 did in the carousel test.
            help.onCommand((byte) 1);
            help.render(GameCanvas.graphics);
            for (int i = 0; i < 60; i++) {
                // 6 is the MIDP game action DOWN; 60 downs are more than the help's lines need, so
                // the scroll must stop by itself.
                help.onKey(6);
            }
            help.render(GameCanvas.graphics);
        };
        // While that run is on, its paints (which set GameCanvas.graphics) must not come in between.
        if (MIDletBridge.getCurrentMIDlet() == Main.instance) {
            Emulator.onEventThread(scroll);
        } else {
            scroll.run();
        }
        // bottom is the y just below the last line. It must lie within the box but no more than
        // one line above the box's end, or the scroll stopped early.
        int bottom = help.scrollOffset + help.lineCount * LINE, box = Scene.contentY + Scene.contentHeight;
        assertTrue("the last line is the last in the box: " + bottom, bottom <= box && bottom > box - LINE);
        assertTrue("the thumb reaches the bottom of the track (188)", thumb(screen)[1] >= 185);
    }

    @Test
    public void layoutLookupsOfTheShippedTables() {
        assertEquals("title", 104, Config.titleX);
        assertEquals(36, Config.titleY);
        assertEquals("left soft label", 24, Config.leftLabelX);
        assertEquals(200, Config.leftLabelY);
        assertEquals("right soft label", 184, Config.rightLabelX);
        assertEquals(200, Config.rightLabelY);
        // Frame 49's width and frame 43's height are the full 208-pixel screen.
        assertEquals("a frame has the size of its first part", 208, Display2.frameWidth(49));
        assertEquals(208, Display2.frameHeight(43));
        // Each lookup gives 0 for the negative id -2, so the sum is 0 only if all four do.
        assertEquals(0, Display2.frameWidth(-2) + Display2.frameHeight(-2) + Display2.partWidth(-2) + Display2.partHeight(-2));
        // elemRect returns {x, y, width, height}.
        assertArrayEquals("a point has no size", new int[] { 168, 35, 0, 0 }, Display2.elemRect(43, 4, 0));
        assertArrayEquals("a nested frame adds its element", new int[] { 48, 172, 112, 12 }, Display2.elemRect(41, 5, 9));
        assertEquals(72, Display2.elemX(44, 0));
        // Every part lies inside its image (drawRegion throws otherwise).
        Display2.loadAssets();
        // Any Graphics of the right size will do; only the bounds of each part are being checked.
        Graphics g = Image.createImage(208, 208).getGraphics();
        int parts = ((short[]) Emulator.get("Display2", "partW")).length;
        for (int p = 0; p < parts; p++) {
            // 20 is the MIDP anchor TOP | LEFT (16 + 4).
            Display2.drawPart(g, p, 0, 0, 20);
        }
    }

    @Test
    public void settingsAndSlotsAreSavedAndReadBack() {
        // Set in the test's own classes; saveSettings and saveSlot write them to the record store
        // that the restarted run reads.
        Audio.musicState = 1;
        Audio.vibrationState = 0;
        Main.instance.saveSlot(new byte[] { 10, 11, 12, 13 }, (byte) 3);
        Display2.saveSettings();
        // No fresh() here, so the run reads the slot and settings saved just above.
        Emulator.restart();
        Emulator.frames(2);
        assertEquals("IntroScene", sceneName());
        assertEquals(true, Emulator.get("Audio", "soundOn"));
        assertEquals(false, Emulator.get("Audio", "vibrationOn"));
        // The new run's slot count, read by path, must equal this run's, because both come from
        // the same store.
        assertEquals(Main.instance.slotCount, Emulator.get("Main.instance.slotCount"));
        Object[] slots = (Object[]) Emulator.get("Config.saveMenu.saves");
        // The last slot reads back as {10, 11, 12}, the first three of the four bytes given to
        // saveSlot.
        assertArrayEquals(new byte[] { 10, 11, 12 }, (byte[]) slots[Main.instance.slotCount - 1]);
        // Yes at the prompt leads to the carousel, which now lists the full labels including Load
        // game.
        Emulator.press(-7);
        assertArrayEquals("Load game while a save exists", Config.fullLabels, (short[]) Emulator.get("Config", "menuLabels"));
    }

    /**
     * The timeout stops the test if splitLines never returns.
     */
    @Test(timeout = 10000)
    public void shippedTextsWrapAndFitTheirBoxes() {
        byte[] help = BitmapFont.getSegmentBytes(30);
        // Splits the help, segment 30, in font 1. The vector holds int[] {start, length} pairs.
        Vector lines = BitmapFont.splitLines(30, Scene.contentWidth + 15, 1);
        assertTrue("the help scrolls", lines.size() * LINE > Scene.contentHeight);
        int next = 0;
        for (Object o : lines) {
            int[] line = (int[]) o;
            assertEquals("the lines follow each other", next, line[0]);
            // Each line must start where the last one ended, so the loop fails on any gap or
            // overlap.
            next = line[0] + line[1];
            // Drawn from contentX + 5; the scrollbar stands at contentX + contentWidth + 10.
            assertTrue("line at " + line[0], width(1, help, line[0], next) < Scene.contentWidth + 5);
        }
        // The last line must end at the segment's last byte.
        assertEquals("no text is lost", help.length, next);
        // A forced break (-2) with no space after it ends its line: "New<-2>game".
        int at = BitmapFont.glyphOffsets[21] + 3;
        BitmapFont.glyphData[at] = -2;
        try {
            lines = BitmapFont.splitLines(21, 1000, 0);
            // The break byte ends the first line: {0, 4} holds three glyphs and the break, and the
            // second line starts at 4.
            assertArrayEquals(new int[] { 0, 4 }, (int[]) lines.elementAt(0));
            assertArrayEquals(new int[] { 4, 4 }, (int[]) lines.elementAt(1));
            assertEquals(2, lines.size());
        } finally {
            BitmapFont.glyphData[at] = -1;
        }
        for (int s = 20; s <= 27; s++) {
            // Carousel labels need 20 pixels of room on each side.
            assertTrue("carousel label " + s, width(0, s) < CarouselMenu.width - 40);
        }
        for (int s : new int[] { 32, 34 }) {
            assertTrue("question " + s + " inside the box", width(0, s) <= CarouselMenu.width / 2);
        }
        for (int s : new int[] { 42, 43 }) {
            assertTrue("setting " + s + " left of its mark",
                    Config.rowTextX + 2 + width(0, s) < Scene.contentX + Scene.contentWidth - width(1, 62));
        }
        for (int s : new int[] { 392, 393, 379, 380, 381, 382, 383, 384 }) {
            assertTrue("about name " + s, width(1, s) < CarouselMenu.width);
        }
    }

    /** The drawn width of a segment, or of a line without its closing space. */
    private static int width(int font, int segment) {
        // Measures the whole segment, from byte 0 to its length.
        byte[] text = BitmapFont.getSegmentBytes(segment);
        return width(font, text, 0, text.length);
    }

    private static int width(int font, byte[] text, int start, int end) {
        // Drops a closing -1 byte, a space that is not drawn. For example, with bytes {a, b, -1},
        // end 3 becomes 2. end must be at least 1.
        end -= text[end - 1] == -1 ? 1 : 0;
        // One font spacing is taken off the textWidth sum, so only the drawn width is compared
        // with the boxes.
        return BitmapFont.textWidth(font, text, start, end) - BitmapFont.spacing[font];
    }

    /** A new run of the program with no saved records, after its first frame. */
    private static void fresh() {
        // Deleting the store file before the restart makes the new run start with default settings
        // and no saves.
        new File(Emulator.rms, "qpmrsp.rs").delete();
        Emulator.restart();
    }

    /** A new run answered "no" at the sound prompt: the main menu. */
    private static void toMenu() {
        fresh();
        Emulator.frames(2);
        Emulator.press(-6);
    }

    /** Moves the carousel one label and waits until the slide has ended. */
    private static void slide(int key) {
        Emulator.press(key);
        // Twelve frames are enough for a slide to reach state 4, as the carousel test checks.
        Emulator.frames(12);
    }

    /** Presses a key that ends the MIDlet, so no frame is awaited after it. */
    private static void lastKey(int key) {
        // The canvas belongs to the restarted run, whose classes are not the ones this test
        // compiles against, so keyPressed is looked up through the object's own class.
        Object canvas = Emulator.get("GameCanvas", "current");
        Emulator.onEventThread(() -> {
            try {
                // The call runs on the event thread as a real key would; failures come back as an
                // AssertionError.
                canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, key);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Whether MicroEmulator shows its launcher (a white list), as it does once a MIDlet has ended. */
    private static boolean atLauncher() throws InterruptedException {
        // Looks every 20 ms for up to 3 s, because the launcher appears only after the MIDlet has
        // ended.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (pixels(screen(), 104, 104, 1, 1)[0] == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    /** A field of the scene on screen, private ones too. */
    private static Object scene(String field) {
        // The path walks from the canvas now shown to its scene, so it always reads the run on
        // screen.
        return Emulator.get("GameCanvas.current.scene." + field);
    }

    private static String sceneName() {
        return Emulator.get("GameCanvas.current.scene").getClass().getName();
    }

    /** Screen pixels of colour rgb in the rectangle, read between two paints. */
    private static int ink(int x, int y, int w, int h, int rgb) {
        int[][] read = new int[1][];
        // Read on the event thread so that no paint is half done while the pixels are copied.
        Emulator.onEventThread(() -> read[0] = pixels(screen(), x, y, w, h));
        int n = 0;
        for (int p : read[0]) {
            // Only exact matches count; pixels of antialiased or blended colours do not.
            n += p == rgb ? 1 : 0;
        }
        return n;
    }

    private static Image screen() {
        // The display image of MicroEmulator's current device, which is what the player sees.
        return (Image) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
    }

    /** The RGB values (no alpha) of a rectangle of the image. */
    private static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] pixels = new int[w * h];
        // Fills a w by h block row by row, with scanlength w.
        image.getRGB(pixels, 0, w, x, y, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns ARGB; masking the alpha off lets the values be compared with the
            // 0xRRGGBB constants.
            pixels[i] &= 0xFFFFFF;
        }
        return pixels;
    }

    /** First and last row of the help scrollbar's thumb inside its track (x 168..173, y 40..188). */
    private static int[] thumb(Image image) {
        // Column 170 from row 41, 147 rows long, so the rows from 41 to 187; bar stays {-1, -1} if
        // no grey is found.
        int[] column = pixels(image, 170, 41, 1, 147), bar = { -1, -1 };
        for (int i = 0; i < column.length; i++) {
            if (column[i] == GREY) {
                // Keeps the first grey row seen; the last one keeps moving down as the loop goes
                // on.
                bar[0] = bar[0] < 0 ? 41 + i : bar[0];
                bar[1] = 41 + i;
            }
        }
        return bar;
    }
}
