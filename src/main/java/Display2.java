import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * UI images, the part and frame tables read from "/d", and the settings and save slots kept in the
 * record store "qpmrsp". A part is a rectangle of one image; a frame is a list of elements placed
 * relative to its origin, each a part, a bare point or a nested frame.
 */
public final class Display2 {
    public static Image[] images = new Image[1];
    public static DataInputStream dataStream;
    public static int loadState;
    public static int loadPhase;

    private static byte[] partImage;
    private static short[] partX;
    private static short[] partY;
    private static short[] partW;
    private static short[] partH;
    private static byte[] partTransform;
    /** Elements of frame f are frameStart[f] .. frameStart[f + 1] - 1. */
    private static short[] frameStart;
    /** A part id, -1 for a bare point, or 0x8000 | frame for a nested frame. */
    private static short[] elementRef;
    private static short[] elementX;
    private static short[] elementY;

    /** Progress bytes of each save slot, keyed by the slot's name array (arrays hash by identity). */
    private static Hashtable progress = new Hashtable();
    /** Progress chosen by resetProgress and applied by applyProgress. */
    private static byte[] pending;

    static {
        try {
            // Image 0 is loaded first because readLevelData copies it into the resized array.
            images[0] = Image.createImage("/i0.png");
            // BitmapFont reads arrays with single read calls, so the whole resource is buffered.
            InputStream in = Main.instance.getClass().getResourceAsStream("/d");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            dataStream = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the image count and the part, frame and element tables that follow the text tables,
     * then sets the title and soft-key label positions from frame 43.
     */
    public static void readLevelData(DataInputStream in) throws IOException {
        // The image count is one unsigned byte, so at most 255 images. Entries above 0 stay null
        // until loadImage.
        Image[] all = new Image[in.readUnsignedByte()];
        all[0] = images[0];
        images = all;
        int count = in.readShort();
        partImage = new byte[count];
        in.readFully(partImage);
        partX = readShorts(in, count);
        partY = readShorts(in, count);
        partW = readShorts(in, count);
        partH = readShorts(in, count);
        partTransform = new byte[count];
        in.readFully(partTransform);
        // frameStart holds one entry more than there are frames, so the last frame also has an
        // end: 3 frames read 4 shorts.
        frameStart = readShorts(in, in.readShort() + 1);
        count = in.readShort();
        elementRef = readShorts(in, count);
        elementX = readShorts(in, count);
        elementY = readShorts(in, count);
        // The stream is closed here and cannot be read again.
        in.close();
        // The part and element tables must be read before these lookups. Elements 1..3 of frame 43
        // are read without checking the frame's length.
        Config.titleX = elemX(43, 1);
        Config.titleY = elemY(43, 1);
        Config.leftLabelX = elemX(43, 2);
        Config.leftLabelY = elemY(43, 2);
        Config.rightLabelX = elemX(43, 3);
        Config.rightLabelY = elemY(43, 3);
    }

    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** Reads the settings and the save slots; a store that does not exist yet leaves the defaults. */
    public static void loadSaves() {
        try {
            RecordStore store = RecordStore.openRecordStore("qpmrsp", false);
            // write always leaves exactly one record in a freshly created store, and that record
            // gets id 1.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            // The order must match write: music, vibration, selected slot, slot count, then per
            // slot a name-length byte, the name, a data-length short and the data.
            Audio.musicState = in.readByte();
            Audio.vibrationState = in.readByte();
            byte selected = in.readByte();
            for (int n = in.readByte(); n > 0; n--) {
                byte[] name = new byte[in.readByte()];
                in.readFully(name);
                Main.instance.saveSlot(name, (byte) name.length);
                byte[] data = new byte[in.readShort()];
                in.readFully(data);
                if (data.length > 0) {
                    // The key is taken from getSaveSlots, not from name, because write looks
                    // progress up by those arrays, and arrays hash by identity.
                    progress.put(Main.instance.getSaveSlots()[Main.instance.slotCount - 1], data);
                }
            }
            // Set only after every slot is read. An exception part way keeps the old selection but
            // keeps the slots already added.
            Main.instance.selectedSlot = selected;
        } catch (Exception ex) {
            // No store yet.
        }
        ((MainMenu) Config.settingsMenu).initLayout();
    }

    public static void loadAssets() {
        for (int n = 1; n < images.length; n++) {
            loadImage(n);
        }
    }

    public static void loadImage(int n) {
        // Images already present, including image 0, are not reloaded.
        if (images[n] == null) {
            try {
                images[n] = Image.createImage("/i" + n + ".png");
            } catch (IOException ex) {
                // Images the data does not use are absent and stay null.
            }
        }
    }

    public static void release() {
        // Keeps the length, so image indices from the data stay valid.
        images = new Image[images.length];
    }

    /** Saves the settings and the slots as they are. */
    public static void saveSettings() {
        write(false);
    }

    /** Saves the settings and the slots, the chosen slot with the running game's progress. */
    public static void saveProgress() {
        write(true);
    }

    /** Rewrites the whole store from memory as one record. */
    private static void write(boolean current) {
        Main main = Main.instance;
        byte[][] names = main.getSaveSlots();
        try {
            // The snapshot order must match applyProgress: stage, each stage's flag followed by
            // its cleared row, then money, level, health and stats.
            if (current && main.selectedSlot >= 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeByte(LevelScene.stage);
                for (int i = 0; i < LevelScene.flags.length; i++) {
                    out.writeBoolean(LevelScene.flags[i]);
                    for (int j = 0; j < LevelScene.levelCleared[i].length; j++) {
                        out.writeBoolean(LevelScene.levelCleared[i][j]);
                    }
                }
                out.writeInt(GameData.money);
                out.writeInt(GameData.level);
                out.writeInt(GameData.health);
                out.write(GameData.stats);
                progress.put(names[main.selectedSlot], buffer.toByteArray());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(Audio.musicState);
            out.writeByte(Audio.vibrationState);
            // selectedSlot is -1 when no slot is chosen.
            out.writeByte(main.selectedSlot);
            out.writeByte(main.slotCount);
            // Only the slots in use are kept, so the progress of deleted names is dropped.
            Hashtable kept = new Hashtable();
            for (int i = 0; i < main.slotCount; i++) {
                byte[] data = (byte[]) progress.get(names[i]);
                // One byte for the name length and a short for the data length. A length of 0
                // marks a slot without progress, and loadSaves does not store it.
                out.writeByte(names[i].length);
                out.write(names[i]);
                if (data == null) {
                    out.writeShort(0);
                } else {
                    kept.put(names[i], data);
                    out.writeShort(data.length);
                    out.write(data);
                }
            }
            progress = kept;
            try {
                // The whole store is dropped and re-created so the single record gets id 1 again,
                // which is what loadSaves reads.
                RecordStore.deleteRecordStore("qpmrsp");
            } catch (RecordStoreException ex) {
                // Not written yet.
            }
            byte[] record = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore("qpmrsp", true);
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the progress of the chosen slot (the newest when none is chosen) for applyProgress, which
     * GameData.reset() calls right after, and sends LevelScene back to loading.
     */
    public static void resetProgress() {
        Main main = Main.instance;
        if (main.selectedSlot < 0) {
            main.selectedSlot = (byte) (main.slotCount - 1);
        }
        pending = (byte[]) progress.get(main.getSaveSlots()[main.selectedSlot]);
        LevelScene.introDone = false;
        LevelScene.setState((short) -2);
    }

    public static void applyProgress() {
        // A new game, or a slot saved without progress, keeps the defaults from reset.
        if (pending == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(pending));
            LevelScene.stage = in.readByte();
            for (int i = 0; i < LevelScene.flags.length; i++) {
                LevelScene.flags[i] = in.readBoolean();
                for (int j = 0; j < LevelScene.levelCleared[i].length; j++) {
                    LevelScene.levelCleared[i][j] = in.readBoolean();
                }
            }
            GameData.money = in.readInt();
            GameData.level = in.readInt();
            GameData.health = in.readInt();
            // Reads as many bytes as stats already has (3 after reset).
            in.readFully(GameData.stats);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Cleared even after a read error, so a snapshot is applied at most once.
        pending = null;
    }

    public static void showHelp() {
    }

    public static void drawFrame(Graphics g, int frame, int x, int y) {
        if (frame < 0) {
            return;
        }
        for (int e = frameStart[frame]; e < frameStart[frame + 1]; e++) {
            int ref = elementRef[e];
            if (ref >= 0) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so element offsets place the part's
                // top left corner.
                drawPart(g, ref, x + elementX[e], y + elementY[e], 20);
            } else if (ref != -1) {
                // Nesting must not lead back to a frame already being drawn, or the recursion
                // never ends.
                drawFrame(g, ref & 0x7FFF, x + elementX[e], y + elementY[e]);
            }
        }
    }

    public static void drawPart(Graphics g, int part, int x, int y, int anchor) {
        if (part >= 0) {
            // The part's transform byte is passed straight through as the drawRegion transform.
            g.drawRegion(images[partImage[part]], partX[part], partY[part], partW[part], partH[part], partTransform[part], x, y, anchor);
        }
    }

    public static int partWidth(int part) {
        return part < 0 ? 0 : partW[part];
    }

    public static int partHeight(int part) {
        return part < 0 ? 0 : partH[part];
    }

    /** The size of the part in the frame's first element. */
    public static int frameWidth(int frame) {
        // The frame needs at least one element. A point or nested frame in first place gives 0.
        return frame < 0 ? 0 : partWidth(elementRef[frameStart[frame]]);
    }

    public static int frameHeight(int frame) {
        return frame < 0 ? 0 : partHeight(elementRef[frameStart[frame]]);
    }

    public static int elemX(int frame, int element) {
        // element is not checked against the frame's end, so an index past it reads the next
        // frame's elements.
        return elementX[frameStart[frame] + element];
    }

    public static int elemY(int frame, int element) {
        return elementY[frameStart[frame] + element];
    }

    /**
     * {x, y, w, h} of an element; a nested frame has no size of its own and adds the rectangle of its
     * element sub.
     */
    public static int[] elemRect(int frame, int element, int sub) {
        int e = frameStart[frame] + element;
        int ref = elementRef[e];
        int[] rect = { elementX[e], elementY[e], partWidth(ref), partHeight(ref) };
        // A nested frame's own size is 0, so the sum takes its size from the inner element. For
        // example, an element at (10, 4) nesting an element at (3, 2) of size 20x8 gives {13, 6,
        // 20, 8}.
        if (ref < -1) {
            int[] inner = elemRect(ref & 0x7FFF, sub, 0);
            for (int i = 0; i < 4; i++) {
                rect[i] += inner[i];
            }
        }
        return rect;
    }
}
