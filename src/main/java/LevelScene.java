/*
 * Runs the 3D scenes of a level. It reads binary level records and a shared object table from
 * resources, loads meshes, sprites, lights and person models into one M3G World, and places them
 * and a camera at the current spawn point. update drives a state machine on a millisecond game
 * clock. In the play state it works out which enemy, spawn point or object the aim angles cover,
 * cycles one enemy at a time through emerge, fire and hide, and applies incoming fire. Travel
 * moves the camera or a stalker model through a waypoint to another spawn, then clears most nodes,
 * switches currentLevel and rebuilds. Aim targets are precomputed as degree windows relative to
 * cameraYawBase, so player input and hit tests compare plain numbers.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Every member is static, so level data, scene nodes and timers persist across levels and scenes.
 * Arrays are sized for 15 level records, 32 mesh, light and sprite slots, 10 enemies or objects
 * and 5 spawn points per record, and the loaders do not check counts against these sizes.
 */
public final class LevelScene {
    /**
     * Picks the level file (the resource "/l" followed by this number), the row of levelCleared
     * and the levelFlags entry that setState reads for stalker travel.
     */
    public static int stage;
    public static int subStage;
    public static boolean[] enemyFlags = new boolean[17];
    public static boolean[] lockFlags = new boolean[17];
    public static boolean[] flags = new boolean[17];
    public static boolean paused;
    public static Graphics3D graphics3D;
    public static World world = new World();
    public static Camera camera;
    private static float[] cameraPos = new float[3];
    private static float[] cameraPosPrev = new float[3];
    /**
     * Per enemy, the hidden home position built from record columns 0, 6 and 1; animateEnemyMove
     * slides the enemy out of and back to this point.
     */
    private static float[][] lastPos = new float[10][3];
    /**
     * Per enemy, the exposed position last passed to setEnemyPosition; animateEnemyMove
     * interpolates between lastPos and this point.
     */
    private static float[][] enemyPos = new float[10][3];
    /**
     * Player aim in degrees relative to cameraYawBase, with positive turning left. aimLeft and
     * aimRight clamp it to the current spawn's limits, and every yaw window below is measured in
     * this same frame.
     */
    public static float aimYaw;
    /**
     * Vertical aim in degrees, positive looking up, kept within ±50 by clampPitch and applied by
     * updateCamera as a rotation about the camera's X axis.
     */
    private static float aimPitch;
    /**
     * Scene state read by updateState. 2 is play, 1 is travel between spawns, 0 loads a level, 13
     * rebuilds after travel, and -2 and 3 lead to 0. render draws nothing in -2, 0, 13 and 14.
     */
    public static short state = -2;
    public static short prevState;
    /**
     * gameTime when the current travel began; updateTravel measures its three phases from here.
     */
    private static int startTime;
    /**
     * Per level record and slot: x, y, z, yaw, object-table model id and scale. All but the id are
     * stored as hundredths, so a stored 250 becomes 2.5.
     */
    private static float[][][] meshAData = new float[15][32][6];
    /**
     * Per record and slot: x, y, z and yaw in hundredths, then the object-table model id of the
     * light.
     */
    private static float[][][] lightData = new float[15][32][5];
    /**
     * Per record and slot: x, y, z, rotations about X, Y and Z, the model id in column 6, and the
     * scale in column 7.
     */
    private static float[][][] meshBData = new float[15][32][8];
    /**
     * Per record and enemy. Columns 0-1, 2-3 and 4-5 are three x, z positions used by different
     * pose kinds. Column 6 is y, 7 is yaw, 8 is the 1-based spawn where the enemy appears, and 9
     * onward enable each kind. Column 14 is the person model id.
     */
    public static float[][][] enemyData = new float[15][10][15];
    /**
     * Per record: columns 0 and 2 are the x, z point the camera faces at zero yaw. Columns 5, 6
     * and 7 are raw ints for ambient color, ambient intensity in hundredths and background color.
     */
    private static float[][] levelData = new float[15][8];
    /**
     * Per record and spawn: x, y, z in hundredths; columns 3 and 4 are the linked record and
     * spawn, both 1-based with 0 meaning none. Columns 5 and 6 are the left and right yaw limits,
     * and a nonzero column 7 marks the spawn locked.
     */
    private static float[][][] spawnData = new float[15][5][8];
    /**
     * Per record and waypoint: column 0 is the sum of the two 1-based spawn numbers it joins and
     * columns 1-2 its x, z. Columns 3 and 4 are travel times in units of a third of a second.
     */
    private static float[][][] waypointData = new float[15][4][5];
    /**
     * Per record and object: x, y, z, yaw in column 4, model id in column 6, and in column 7 a
     * flag that getObjectFlag reads and setObjectFlag writes.
     */
    public static float[][][] objectData = new float[15][10][8];
    public static short[][] objectIndex = new short[15][10];
    /**
     * -1 when the record's trailing flag byte is zero, which stops enemy fire in updateTimer.
     * Otherwise an unsigned byte whose positive values raise the damage per hit from 4 to 7.
     */
    public static byte[] levelLinks = new byte[15];
    public static byte[] linkedLevel = new byte[15];
    /**
     * Inventory item id that opens a locked spawn, read only when that spawn's column 7 is
     * nonzero.
     */
    public static short[][] spawnKeyIds = new short[15][5];
    public static byte levelCount;
    /**
     * 0-based record index used for every per-level lookup while playing; the file stores it
     * 1-based.
     */
    public static byte currentLevel;
    /**
     * Destination record chosen by selectTarget. clearLevelObjects keeps the meshes this record
     * reuses, and restartLevel then copies it into currentLevel.
     */
    public static byte selectedLevel;
    public static byte savedLevel;
    public static boolean[][] levelCleared = new boolean[17][15];
    /**
     * 0-based spawn the camera stands at. Enemies whose column 8 names this spawn are the ones
     * that become alive.
     */
    public static byte startIndex;
    public static byte prevIndex;
    /**
     * 1-based spawn number at the far end of the matched waypoint, used as the travel destination.
     */
    public static byte nextIndex;
    /**
     * Object table indexed by model id: kind, subtype, model file, texture file, light slot or
     * find id, and scale. loadObjectTable fills it once.
     */
    public static byte[] objectType = new byte[127];
    public static byte[] objectSubtype = new byte[127];
    public static String[] modelNames = new String[127];
    public static String[] textureNames = new String[127];
    public static byte[] lightIndex = new byte[127];
    public static byte[] findIds = new byte[127];
    public static float[] modelScales = new float[127];
    public static byte[] personMeshIds = new byte[100];
    public static byte[] personPoseTimes = new byte[100];
    private static float targetX;
    private static float targetZ;
    private static int moveDuration;
    private static int returnDuration;
    /**
     * Per record and spawn, the byte copies of spawn columns 3 and 4: the 1-based linked record
     * and spawn.
     */
    public static byte[][][] spawnLinks = new byte[15][5][2];
    /**
     * Shared scratch buffer for getScale and setScale. Any method that multiplies a node's scale
     * overwrites its contents.
     */
    public static float[] scaleBuf = new float[]{1f, 1f, 1f};
    private static boolean firstLoad = true;
    public static boolean introDone;
    /**
     * Static meshes from meshAData, indexed by slot. A slot holds either a mesh or a sprite, never
     * both.
     */
    public static Mesh[] meshA = new Mesh[32];
    public static Mesh[] meshB = new Mesh[32];
    public static Mesh[] meshC = new Mesh[10];
    public static Light[] lights = new Light[32];
    public static Sprite3D[] sprites = new Sprite3D[32];
    private static Sprite3D aimSprite;
    private static Sprite3D muzzleFlashSprite;
    /**
     * Scratch reference for a mesh found by user id, cleared after each use.
     */
    public static Mesh tempMesh;
    private static Light tempLight;
    public static World loadedWorld;
    public static Group[] groupsA = new Group[10];
    public static Group[] enemyGroups = new Group[10];
    private static Group stalkerGroup;
    /**
     * While true, loadModel sends every call to PersonModelLoader.loadSlot instead of building a
     * mesh; loadLevelModels sets it only around the enemy loop.
     */
    private static boolean loadingEnemy;
    /**
     * World that attachStalkerPart and applyStalkerAppearance search by user id for extra stalker
     * meshes.
     */
    public static World levelWorld;
    public static byte[] spawnCountPerLevel = new byte[15];
    public static byte[] waypointCountPerLevel = new byte[15];
    private static byte[] meshACount = new byte[15];
    private static byte[] lightCount = new byte[15];
    private static byte[] meshBCount = new byte[15];
    public static byte[] enemyCount = new byte[15];
    private static byte[] objectCount = new byte[15];
    public static byte[] tokenCount = new byte[15];
    /**
     * Per sprite slot, whether updateSpriteCrop animates its crop window.
     */
    public static boolean[] spriteActive = new boolean[32];
    public static boolean objectsLoaded;
    /**
     * Model id last loaded into each meshA slot, compared by clearLevelObjects against the
     * destination record to decide which meshes to keep.
     */
    private static byte[] meshAModelIds = new byte[32];
    private static byte[] meshBModelIds = new byte[32];
    private static byte[] objectModelIds = new byte[10];
    /**
     * Whole-degree yaw that points the camera at the record's reference point; every aim angle is
     * added to it.
     */
    private static int cameraYawBase;
    private static Light ambientLight;
    private static int backgroundColor;
    /**
     * Slot of the light that animateLight animates, or -1 for none.
     */
    private static byte animatedIndex = -1;
    /**
     * Per spawn, true when it is unlocked, meaning its column 7 is zero. A locked spawn shows the
     * lock icon when aimed at and needs its key to be chosen.
     */
    private static boolean[] spawnVisible = new boolean[5];
    /**
     * Signed yaw window center per spawn, or -500 when the spawn has no link. -500 cannot fall in
     * a window because clampYawRange keeps aimYaw within ±255.
     */
    public static float[] spawnAimX = new float[5];
    public static float[] spawnAimYMax = new float[5];
    public static float[] spawnAimYMin = new float[5];
    /**
     * Yaw and pitch window per enemy, recomputed by computeAimRange each time the enemy takes a
     * new pose.
     */
    public static float[] aimXs = new float[10];
    public static float[] aimYMax = new float[10];
    public static float[] aimYMin = new float[10];
    public static float[] objectAimX = new float[10];
    public static float[] objectAimYMax = new float[10];
    public static float[] objectAimYMin = new float[10];
    /**
     * Set by the latest computeAimRange call. updateAimTarget reads it to pick where inside the
     * pitch window the auto-aim settles.
     */
    private static boolean useCrouchHeight;
    public static boolean[] aimHitSpawn = new boolean[5];
    public static boolean[] enemyHit = new boolean[10];
    public static boolean[] objectHit = new boolean[10];
    public static boolean shooting;
    public static byte hitSpawnIndex;
    public static byte aimIndex;
    public static byte hitObjectIndex;
    private static int lastSecond;
    /**
     * gameTime when auto-aim easing started, or -1 when no easing is running.
     */
    private static int aimStartTime = -1;
    private static float aimStartYaw;
    private static float aimStartPitch;
    /**
     * Blocks the four aim methods while auto-aim holds the view on an enemy.
     */
    private static boolean inputLocked;
    /**
     * Yaw the camera turns to before moving, and the yaw it reaches at the waypoint corner.
     */
    private static float endYaw;
    private static float endYawTarget;
    public static boolean stalkerMode;
    /**
     * Indexed by stage number; 1 makes loadLevel create the stalker and makes travel move the
     * stalker model instead of the camera.
     */
    public static final byte[] levelFlags = new byte[]{0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    /**
     * gameTime after which checkDelayedState acts on a state set by setStateDelayed.
     */
    private static int timerEnd;
    private static int stalkerStart;
    private static int stalkerTime;
    public static boolean stalkerFinished;
    /**
     * Spawn index picked by selectTarget in the current record; travel heads for the waypoint that
     * leads to it.
     */
    private static byte pendingIndex;
    private static final int screenWidth = CarouselMenu.width;
    private static final int screenHeight = CarouselMenu.height;
    /**
     * totalTime always advances, while gameTime advances only when not paused. Both move by the
     * capped frameDelta.
     */
    public static long totalTime;
    public static long gameTime;
    public static long lastFrameTime;
    private static int frameDelta;
    /**
     * gameTime at which the recoil kick began; updateRecoil plays it over 200 ms.
     */
    public static int recoilStart;
    public static boolean recoiling;
    /**
     * Scratch transform and row-major matrix used to read node world positions; columns 3, 7 and
     * 11 hold the translation.
     */
    public static Transform tempTransform = new Transform();
    public static float[] tempMatrix = new float[16];
    /**
     * False while an enemy's return animation is playing and true once it has finished.
     */
    public static boolean returning = true;
    /**
     * Enemy whose return animation is playing, or -1.
     */
    public static byte targetEnemy = -1;
    public static boolean enemyFiring;
    /**
     * Per enemy: the gameTime at which its current emerge cycle ends, and the end of its 500 ms
     * return animation.
     */
    private static int[] enemyReadyTime = new int[10];
    private static int[] enemyDeadline = new int[10];
    /**
     * Length in ms of one emerge, fire and hide cycle; startStalkerChase shortens it to 500.
     */
    private static int waitDuration = 2000;
    /**
     * Per enemy, the pose kind 0-4 of its current cycle, or -1 once the cycle has run out and it
     * can no longer be hit.
     */
    private static byte[] enemyState = new byte[10];
    /**
     * The one enemy currently cycling, or -1.
     */
    public static byte activeEnemy = -1;
    private static boolean isLastEnemy;
    private static int[] spriteWidth = new int[32];
    private static int[] spriteHeight = new int[32];
    /**
     * Per record and enemy, kills that persist while the record is revisited, until
     * resetInventoryAndEnemies runs.
     */
    public static boolean[][] enemyKilled = new boolean[15][10];
    public static byte killedCount;
    public static boolean[] enemyAlive = new boolean[10];
    /**
     * Live, unkilled enemies at the current spawn, counted by updateEnemyVisibility. Spawns and
     * objects can be aimed at only when it is zero or the level is cleared.
     */
    private static byte remainingEnemies;
    /**
     * True after clearScene has emptied the world; loadLevelModels sets it back to false.
     */
    public static boolean needsRebuild = true;

    /**
     * Starts a new game: restores the default enemy cycle length, returns to stage zero, replaces
     * every per-round flag array with fresh cleared arrays, and resets GameData.
     */
    public static void reset() {
        waitDuration = 2000;
        stage = 0;
        subStage = 0;
        introDone = true;
        enemyFlags = new boolean[17];
        lockFlags = new boolean[17];
        flags = new boolean[17];
        flags[1] = true;
        aimHitSpawn = new boolean[5];
        objectHit = new boolean[10];
        enemyHit = new boolean[10];
        GameData.reset();
    }

    /**
     * Empties the five inventory slots to -1 and forgets every kill and alive flag; loadLevel
     * calls it before reading a new level file.
     */
    private static void resetInventoryAndEnemies() {
        GameData.itemSelected = false;
        GameData.inventory = new short[]{-1, -1, -1, -1, -1};
        enemyAlive = new boolean[10];
        enemyKilled = new boolean[15][10];
    }

    /**
     * Loads a level from scratch. It reads the record file, then either prepares textures on the
     * first load or clears the previous scene. It loads the object table, HUD images and every
     * model, creates or drops the stalker, and places everything through buildLevel.
     */
    private static void loadLevel(int levelIndex) {
        resetInventoryAndEnemies();
        loadLevelData(levelIndex);
        Board.gcAndCount();
        // Making the destination equal to the new record lets clearLevelObjects keep meshes this
        // record reuses.
        LevelScene.selectedLevel = currentLevel;
        // Runs before and after the object loading, and sizes spawnVisible from the record
        // loadLevelData just set.
        resetRound();
        if (firstLoad) {
            Assets.initTextures();
            // -1 ensures no slot matches a model type on the first reuse check in clearLevelObjects.
            for (byte i = 0; i < LevelScene.meshAModelIds.length; ++i) LevelScene.meshAModelIds[i] = -1;
            firstLoad = false;
        } else {
            clearLevelObjects();
        }
        loadObjectTable();
        Board.gcAndCount();
        GameHud.loadImages();
        Board.gcAndCount();
        resetRound();
        // Slot 0 of enemyGroups is loaded once and kept across levels; createStalker duplicates it
        // as the stalker body.
        if (enemyGroups[0] == null) {
            PersonModelLoader.loadSlot((byte)1, (byte)0);
        }
        loadLevelModels((int)currentLevel);
        // The stalker exists only when this level's flag is set and the file holds more than one
        // record; otherwise any previous stalker is detached.
        if (levelFlags[levelIndex] == 1 && levelCount > 1) {
            createStalker();
        } else {
            world.removeChild(stalkerGroup);
            stalkerGroup = null;
            System.gc();
        }
        Assets.releaseTextures();
        buildLevel(currentLevel);
        paused = false;
    }

    /**
     * Places the already loaded nodes for one record and creates the camera.
     */
    private static void buildLevel(byte level) {
        setupLight((int)level);
        Board.gcAndCount();
        positionLights(level);
        Board.gcAndCount();
        positionMeshes(level);
        Board.gcAndCount();
        // positionEnemies sets each enemyState to 2, and setCamera's computeAimRange reads that
        // state, so enemies must be placed first.
        positionEnemies(level);
        Board.gcAndCount();
        positionCMeshes(level);
        Board.gcAndCount();
        positionBMeshes(level);
        Board.gcAndCount();
        setCamera(level, startIndex);
        Board.gcAndCount();
    }

    /**
     * Linear search returning the first matching position, or -1.
     */
    public static byte indexOf(byte value, byte[] values) {
        for (byte i = 0; i < values.length; ++i) {
            if (value != values[i]) continue;
            return i;
        }
        return -1;
    }

    /**
     * True if any element equals the value; GameData.inventory uses -1 for empty slots.
     */
    public static boolean containsShort(int value, short[] values) {
        for (int i = 0; i < values.length; ++i) {
            if (value != values[i]) continue;
            return true;
        }
        return false;
    }

    /**
     * Column 7 of the current record's object entry, truncated to a short; findHitObject ignores
     * objects whose flag is 0.
     */
    public static short getObjectFlag(byte obj) {
        return (short)objectData[currentLevel][obj][7];
    }

    public static void setObjectFlag(byte obj, short flag) {
        objectData[currentLevel][obj][7] = flag;
    }

    /**
     * Creates one scene node for object-table entry type in slot index and adds it to the world.
     * The subtype picks the slot array: 1 is meshA, 2 is meshB and 100 is meshC or a person
     * instance. Any exception is printed with the entry's kind and file name, and the slot is left
     * as far as it got.
     */
    private static void loadModel(byte type, byte index, byte subtype) {
        try {
            byte kind;
            String path;
            // For enemies, type is the person model id and index the enemy slot; the object table
            // is not consulted.
            if (loadingEnemy) {
                try {
                    PersonModelLoader.loadSlot(type, index);
                } catch (Exception e) {
                    System.out.println("error enemy-model loading");
                    e.printStackTrace();
                }
                return;
            }
            System.gc();
            // Entries whose kind is -1 create nothing.
            if ((kind = objectType[type]) == -1) return;
            path = "/" + modelNames[type];
            float scale = modelScales[type];
            switch (kind) {
                case 0: 
                case 4: {
                    switch (subtype) {
                        case 1: {
                            // A new mesh gets its file scale multiplied by the table scale;
                            // positionMeshes later multiplies in the record's scale too.
                            if (meshA[index] == null) {
                                meshA[index] = Assets.loadMesh(path);
                                System.gc();
                                world.addChild(meshA[index]);
                                meshA[index].getScale(scaleBuf);
                                for (byte k = 0; k < 3; ++k) {
                                    scaleBuf[k] *= scale;
                                }
                                meshA[index].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
                                meshA[index].setRenderingEnable(true);
                                break;
                            }
                            // A mesh kept by clearLevelObjects is re-added with its scale reset to
                            // 0.1 on each axis before positionMeshes applies the record's scale.
                            world.addChild(meshA[index]);
                            meshA[index].setScale(0.1f, 0.1f, 0.1f);
                            break;
                        }
                        case 2: {
                            meshB[index] = Assets.loadMesh(path);
                            System.gc();
                            world.addChild(meshB[index]);
                            meshB[index].getScale(scaleBuf);
                            for (byte k = 0; k < 3; ++k) {
                                scaleBuf[k] *= scale;
                            }
                            meshB[index].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
                            meshB[index].setRenderingEnable(true);
                            break;
                        }
                        case 100: {
                            // Kind 4 entries in object slots are person models placed by
                            // PersonModelLoader instead of plain meshes.
                            if (kind == 4) {
                                PersonModelLoader.spawnInstance(index, type);
                                break;
                            }
                            if (meshC[index] == null) {
                                meshC[index] = Assets.loadMesh(path);
                                System.gc();
                                world.addChild(meshC[index]);
                                break;
                            }
                            world.addChild(meshC[index]);
                            meshC[index].setScale(0.1f, 0.1f, 0.1f);
                        }
                    }
                    break;
                }
                case 1: {
                    // Clearing meshA makes positionMeshes place the sprite for this slot and
                    // discards any mesh that clearLevelObjects kept here.
                    meshA[index] = null;
                    sprites[index] = Assets.createSprite(type);
                    if (sprites[index] != null) {
                        // Only this texture is an animated strip: its full size is recorded for
                        // updateSpriteCrop, which then shows one frame at once.
                        if (textureNames[type].equals("sfire1.png")) {
                            spriteActive[index] = true;
                            spriteWidth[index] = Assets.getSpriteWidth();
                            spriteHeight[index] = Assets.getSpriteHeight();
                            LevelScene.updateSpriteCrop();
                        }
                        world.addChild(sprites[index]);
                        sprites[index].getScale(scaleBuf);
                        for (byte k = 0; k < 3; ++k) {
                            scaleBuf[k] *= scale;
                        }
                        sprites[index].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
                        sprites[index].setRenderingEnable(true);
                        break;
                    }
                    break;
                }
                case 2: {
                    try {
                        // The light is the node with the table's find id inside the World of the
                        // loaded file, duplicated so that loadedWorld can be released.
                        Object3D[] objs = Loader.load(path);
                        for (int i = 0; i < objs.length; ++i) {
                            if (!(objs[i] instanceof World)) continue;
                            loadedWorld = (World)objs[i];
                        }
                        tempLight = (Light)loadedWorld.find(findIds[type]);
                        lights[index] = (Light)tempLight.duplicate();
                        tempLight = null;
                        System.gc();
                        world.addChild(lights[index]);
                        lights[index].setRenderingEnable(true);
                        break;
                    } catch (Exception e) {
                        System.out.println("error light loading");
                        e.printStackTrace();
                        break;
                    }
                }
                case 3: {
                    switch (subtype) {
                        case 1: {
                            try {
                                Object3D[] objs = Loader.load(path);
                                for (int i = 0; i < objs.length; ++i) {
                                    if (!(objs[i] instanceof World)) continue;
                                    loadedWorld = (World)objs[i];
                                }
                            } catch (Exception e) {}
                            // Kind 3 meshes are likewise found by id in a loaded World and
                            // duplicated into the slot.
                            tempMesh = (Mesh)loadedWorld.find(findIds[type]);
                            meshA[index] = (Mesh)tempMesh.duplicate();
                            tempMesh = null;
                            System.gc();
                            world.addChild(meshA[index]);
                            meshA[index].getScale(scaleBuf);
                            for (byte k = 0; k < 3; ++k) {
                                scaleBuf[k] *= scale;
                            }
                            meshA[index].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
                            meshA[index].setRenderingEnable(true);
                            break;
                        }
                        case 2: {
                            try {
                                Object3D[] objs = Loader.load(path);
                                for (int i = 0; i < objs.length; ++i) {
                                    if (!(objs[i] instanceof World)) continue;
                                    loadedWorld = (World)objs[i];
                                }
                            } catch (Exception e) {
                                System.out.println("error m3g-model loading");
                                e.printStackTrace();
                            }
                            tempMesh = (Mesh)loadedWorld.find(findIds[type]);
                            meshB[index] = (Mesh)tempMesh.duplicate();
                            tempMesh = null;
                            System.gc();
                            world.addChild(meshB[index]);
                            meshB[index].getScale(scaleBuf);
                            for (byte k = 0; k < 3; ++k) {
                                scaleBuf[k] *= scale;
                            }
                            meshB[index].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
                            meshB[index].setRenderingEnable(true);
                        }
                    }
                }
            }
            // Drops the loaded World so only the duplicated node stays reachable.
            loadedWorld = null;
        } catch (Exception e) {
            System.out.println("Type= " + objectType[type]);
            System.out.println(modelNames[type]);
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reads a length byte followed by that many bytes, each widened to one char. Returns null if
     * reading fails.
     */
    private static String readString(DataInputStream stream) {
        try {
            char[] chars = new char[stream.readByte()];
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char)stream.readByte();
            }
            return String.valueOf(chars);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Fills the object table from "/objects" once per run. On failure objectsLoaded stays false,
     * so the next loadLevel tries again.
     */
    private static void loadObjectTable() {
        DataInputStream stream;
        if (objectsLoaded) {
            return;
        }
        try {
            stream = ArrayUtil.openStream("/objects");
            // Skips a two-byte header, then reads a one-byte record count.
            stream.skip(2L);
            byte count = stream.readByte();
            for (int i = 0; i < count; ++i) {
                objectType[i] = stream.readByte();
                objectSubtype[i] = stream.readByte();
                modelNames[i] = LevelScene.readString(stream);
                textureNames[i] = LevelScene.readString(stream);
                // Person entries store a mesh id and a pose time where other kinds store a light
                // slot and a find id.
                if (objectType[i] == 4) {
                    personMeshIds[i] = stream.readByte();
                    personPoseTimes[i] = stream.readByte();
                } else {
                    lightIndex[i] = stream.readByte();
                    findIds[i] = stream.readByte();
                }
                // Scale is stored in hundredths: 150 becomes 1.5.
                modelScales[i] = (float)stream.readInt() / 100.0f;
            }
            objectsLoaded = true;
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Parses one level file into the per-record arrays in a fixed field order. Each record holds
     * its header values, then spawns, waypoints, meshA, lights, meshB, objects, enemies, tokens
     * and an optional link. A read error prints the exception and leaves the arrays partly filled.
     */
    private static void loadLevelData(int levelIndex) {
        try {
            DataInputStream stream = ArrayUtil.openStream("/l" + levelIndex);
            stream.skip(2L);
            // Skips a two-byte header and one further byte before the record numbers.
            stream.readByte();
            // Level and start position are stored 1-based.
            currentLevel = stream.readByte();
            LevelScene.currentLevel = (byte)(LevelScene.currentLevel - 1);
            startIndex = stream.readByte();
            LevelScene.startIndex = (byte)(LevelScene.startIndex - 1);
            levelCount = stream.readByte();
            for (int i = 0; i < levelCount; ++i) {
                for (int j = 0; j < 8; ++j) {
                    // Header columns: 4 is a raw byte, 5-7 raw ints (colors and intensity), and
                    // the rest hundredths.
                    if (j == 4) {
                        levelData[i][j] = (float)stream.readByte();
                        continue;
                    }
                    if (j == 5 || j == 6 || j == 7) {
                        levelData[i][j] = stream.readInt();
                        continue;
                    }
                    levelData[i][j] = (float)stream.readInt() / 100.0f;
                }
                LevelScene.spawnCountPerLevel[i] = stream.readByte();
                for (int j = 0; j < LevelScene.spawnCountPerLevel[i]; ++j) {
                    for (byte k = 0; k < 8; ++k) {
                        if (k < 3) {
                            spawnData[i][j][k] = (float)stream.readInt() / 100.0f;
                            continue;
                        }
                        if (k == 5 || k == 6) {
                            spawnData[i][j][k] = stream.readUnsignedByte();
                            continue;
                        }
                        spawnData[i][j][k] = stream.readByte();
                    }
                    // The key id byte follows only for locked spawns, so the record's length
                    // depends on column 7.
                    if (spawnData[i][j][7] != 0.0f) {
                        spawnKeyIds[i][j] = (short)stream.readUnsignedByte();
                    }
                }
                LevelScene.waypointCountPerLevel[i] = stream.readByte();
                for (byte k = 0; k < LevelScene.waypointCountPerLevel[i]; ++k) {
                    // Stored as the sum of the two spawn numbers the waypoint joins. setState
                    // subtracts the origin number to find the other end.
                    waypointData[i][k][0] = stream.readByte() + stream.readByte();
                    for (byte m = 1; m < 5; ++m) {
                        if (m < 3) {
                            waypointData[i][k][m] = (float)stream.readInt() / 100.0f;
                            continue;
                        }
                        waypointData[i][k][m] = stream.readByte();
                    }
                }
                LevelScene.meshACount[i] = stream.readByte();
                for (int j = 0; j < LevelScene.meshACount[i]; ++j) {
                    for (int m = 0; m < 6; ++m) {
                        if (m >= 4 && m != 5) {
                            meshAData[i][j][m] = stream.readByte();
                            continue;
                        }
                        meshAData[i][j][m] = (float)stream.readInt() / 100.0f;
                    }
                }
                LevelScene.lightCount[i] = stream.readByte();
                for (int j = 0; j < LevelScene.lightCount[i]; ++j) {
                    for (int m = 0; m < 5; ++m) {
                        if (m < 4) {
                            lightData[i][j][m] = (float)stream.readInt() / 100.0f;
                            continue;
                        }
                        lightData[i][j][m] = stream.readByte();
                    }
                }
                LevelScene.meshBCount[i] = stream.readByte();
                for (int j = 0; j < LevelScene.meshBCount[i]; ++j) {
                    for (int m = 0; m < 8; ++m) {
                        if (m == 6) {
                            meshBData[i][j][m] = stream.readByte();
                            continue;
                        }
                        meshBData[i][j][m] = (float)stream.readInt() / 100.0f;
                    }
                }
                LevelScene.objectCount[i] = stream.readByte();
                for (int j = 0; j < LevelScene.objectCount[i]; ++j) {
                    for (int m = 0; m < 8; ++m) {
                        if (m < 6) {
                            objectData[i][j][m] = (float)stream.readInt() / 100.0f;
                            continue;
                        }
                        objectData[i][j][m] = stream.readUnsignedByte();
                    }
                }
                LevelScene.enemyCount[i] = stream.readByte();
                for (byte k = 0; k < LevelScene.enemyCount[i]; ++k) {
                    for (int j = 0; j < 15; ++j) {
                        if (j < 8) {
                            enemyData[i][k][j] = (float)stream.readInt() / 100.0f;
                            continue;
                        }
                        enemyData[i][k][j] = stream.readByte();
                    }
                }
                LevelScene.tokenCount[i] = stream.readByte();
                for (byte k = 0; k < LevelScene.tokenCount[i]; ++k) {
                    objectIndex[i][k] = (short)stream.readUnsignedByte();
                }
                // A nonzero flag byte is followed by the link value and a linked record number.
                if (stream.readByte() != 0) {
                    levelLinks[i] = (byte)stream.readUnsignedByte();
                    linkedLevel[i] = stream.readByte();
                    continue;
                }
                levelLinks[i] = -1;
            }
            stream.close();
            // negateZ flips signs in place, so it must run exactly once after each fresh read.
            // computeSpawnLinks reads columns the flip does not touch.
            LevelScene.negateZ();
            LevelScene.computeSpawnLinks();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each spawn's link columns into the byte table used by selectTarget and
     * computeSpawnAim.
     */
    private static void computeSpawnLinks() {
        for (int i = 0; i < levelCount; ++i) {
            for (int j = 0; j < LevelScene.spawnCountPerLevel[i]; ++j) {
                spawnLinks[i][j][0] = (byte)spawnData[i][j][3];
                spawnLinks[i][j][1] = (byte)spawnData[i][j][4];
            }
        }
    }

    // Level files store Z with the opposite sign.
    private static void negateZ() {
        for (int i = 0; i < levelCount; ++i) {
            levelData[i][2] = levelData[i][2] * -1.0f;
            for (int j = 0; j < LevelScene.meshACount[i]; ++j) {
                meshAData[i][j][2] = meshAData[i][j][2] * -1.0f;
            }
            // Columns 1, 3 and 5 are the z halves of the three enemy position pairs.
            for (int j = 0; j < LevelScene.enemyCount[i]; ++j) {
                LevelScene.enemyData[i][j][1] = LevelScene.enemyData[i][j][1] * -1.0f;
                LevelScene.enemyData[i][j][5] = LevelScene.enemyData[i][j][5] * -1.0f;
                LevelScene.enemyData[i][j][3] = LevelScene.enemyData[i][j][3] * -1.0f;
            }
            for (int j = 0; j < LevelScene.meshBCount[i]; ++j) {
                meshBData[i][j][2] = meshBData[i][j][2] * -1.0f;
            }
            for (int j = 0; j < LevelScene.spawnCountPerLevel[i]; ++j) {
                LevelScene.spawnData[i][j][2] = LevelScene.spawnData[i][j][2] * -1.0f;
            }
            for (int j = 0; j < LevelScene.objectCount[i]; ++j) {
                objectData[i][j][2] = objectData[i][j][2] * -1.0f;
            }
            for (int j = 0; j < LevelScene.waypointCountPerLevel[i]; ++j) {
                waypointData[i][j][2] = waypointData[i][j][2] * -1.0f;
            }
            for (int j = 0; j < LevelScene.lightCount[i]; ++j) {
                lightData[i][j][2] = lightData[i][j][2] * -1.0f;
            }
        }
    }

    /**
     * Removes the current level's nodes before travel, except enemy slot 0 and the stalker. meshA
     * meshes whose model the destination record reuses are duplicated, and the copies go into the
     * slots the destination expects.
     */
    private static void clearLevelObjects() {
        Mesh[] meshes = new Mesh[32];
        byte[] slots = new byte[64];
        byte[] indices = new byte[64];
        byte count = 0;
        for (byte i = 0; i < slots.length; ++i) {
            slots[i] = -1;
            indices[i] = -1;
        }
        try {
            // Keep meshes that the next level reuses.
            for (byte i = 0; i < 32; ++i) {
                // A mesh is kept only if its model type also appears in the destination's meshAData
                // list, at that list position. Matches past the 64th are not kept; a position they
                // would have served loads its mesh anew.
                for (byte j = 0; j < meshACount[selectedLevel]; ++j) {
                    if (meshAModelIds[i] != meshAData[selectedLevel][j][4] || count == slots.length) continue;
                    slots[count] = i;
                    indices[count] = j;
                    ++count;
                }
            }
            // A pair is used only if its source slot still holds a mesh and no earlier pair filled
            // that destination position, so the lowest source slot wins.
            for (byte i = 0; i < slots.length; ++i) {
                if (slots[i] == -1 || meshA[slots[i]] == null || meshes[indices[i]] != null) continue;
                meshes[indices[i]] = (Mesh)((Object3D)meshA[slots[i]]).duplicate();
            }
            for (byte i = 0; i < 32; ++i) {
                world.removeChild(meshA[i]);
                meshA[i] = null;
                world.removeChild(sprites[i]);
                sprites[i] = null;
            }
            // A second duplicate goes back into meshA at the destination position. loadModel
            // re-adds these instead of loading the file again.
            for (byte i = 0; i < 32; ++i) {
                if (meshes[i] == null) continue;
                meshA[i] = (Mesh)meshes[i].duplicate();
            }
            for (byte i = 0; i < meshes.length; ++i) {
                meshes[i] = null;
            }
            System.gc();
            // Starts at 1 so the enemy slot 0 group survives as the stalker template.
            for (byte i = 1; i < 10; ++i) {
                world.removeChild(enemyGroups[i]);
                enemyGroups[i] = null;
            }
            for (byte i = 0; i < 32; ++i) {
                world.removeChild(meshB[i]);
                meshB[i] = null;
            }
            System.gc();
            for (byte i = 0; i < 10; ++i) {
                world.removeChild(meshC[i]);
                meshC[i] = null;
            }
            for (byte i = 0; i < 32; ++i) {
                world.removeChild(lights[i]);
                lights[i] = null;
            }
            for (byte i = 0; i < 10; ++i) {
                world.removeChild(groupsA[i]);
                groupsA[i] = null;
            }
            world.removeChild(ambientLight);
            ambientLight = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads every node the record lists, in slot order, and records model ids for the next
     * clearLevelObjects. Meshes load first, then objects, enemies, meshB meshes and lights.
     */
    private static void loadLevelModels(int level) {
        byte i;
        Board.gcAndCount();
        spawnAimSprites();
        Board.gcAndCount();
        for (i = 0; i < LevelScene.meshACount[level]; ++i) {
            LevelScene.loadModel((byte)LevelScene.meshAData[level][i][4], i, (byte)1);
            meshAModelIds[i] = (byte)LevelScene.meshAData[level][i][4];
        }
        Board.gcAndCount();
        for (i = 0; i < LevelScene.objectCount[level]; ++i) {
            LevelScene.loadModel((byte)LevelScene.objectData[level][i][6], i, (byte)100);
            objectModelIds[i] = (byte)LevelScene.objectData[level][i][6];
        }
        Board.gcAndCount();
        // With this flag set, each enemy call goes to PersonModelLoader with the enemy's model id
        // and slot.
        loadingEnemy = true;
        // With no enemies the permanent slot 0 group would otherwise stay visible.
        if (enemyCount[level] == 0) {
            enemyGroups[0].setRenderingEnable(false);
        }
        for (i = 0; i < enemyCount[level]; ++i) {
            LevelScene.loadModel((byte)LevelScene.enemyData[level][i][14], i, (byte)4);
        }
        loadingEnemy = false;
        Board.gcAndCount();
        for (i = 0; i < meshBCount[level]; ++i) {
            LevelScene.loadModel((byte)meshBData[level][i][6], i, (byte)2);
            meshBModelIds[i] = (byte)meshBData[level][i][6];
        }
        Board.gcAndCount();
        for (i = 0; i < lightCount[level]; ++i) {
            LevelScene.loadModel((byte)lightData[level][i][4], i, (byte)3);
        }
        Board.gcAndCount();
        Board.gcAndCount();
        needsRebuild = false;
    }

    /**
     * Creates the aim marker and muzzle flash sprites once and hides both. updateAimSprite and
     * animateEnemyMove show them later.
     */
    private static void spawnAimSprites() {
        if (aimSprite == null) {
            aimSprite = Assets.createSprite(-100);
            aimSprite.setScale(0.6f, 0.6f, 0.6f);
            world.addChild(aimSprite);
        }
        aimSprite.setRenderingEnable(false);
        Board.gcAndCount();
        if (muzzleFlashSprite == null) {
            muzzleFlashSprite = Assets.createSprite(-101);
            world.addChild(muzzleFlashSprite);
        }
        muzzleFlashSprite.setRenderingEnable(false);
    }

    /**
     * Adds one extra mesh to the stalker for parts 1 to 3, found in levelWorld by user id and
     * duplicated; part 0 adds nothing. The group is then reset to identity orientation and shown.
     */
    private static void attachStalkerPart(byte part) {
        int meshId = 0;
        switch (part) {
            case 0: {
                meshId = 0;
                break;
            }
            case 1: {
                meshId = 22;
                break;
            }
            case 2: {
                meshId = 23;
                break;
            }
            case 3: {
                meshId = 24;
            }
        }
        if (meshId != 0) {
            tempMesh = (Mesh)levelWorld.find(meshId);
            Mesh mesh = (Mesh)tempMesh.duplicate();
            stalkerGroup.addChild(mesh);
            tempMesh = null;
        }
        stalkerGroup.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
        stalkerGroup.setRenderingEnable(true);
    }

    /**
     * Builds the stalker group only if none exists. It copies enemy slot 0 when that is loaded,
     * otherwise it starts from an empty group, then gives it its own look.
     */
    private static void createStalker() {
        if (stalkerGroup != null) return;
        stalkerGroup = new Group();
        if (enemyGroups[0] != null) {
            stalkerGroup = (Group)enemyGroups[0].duplicate();
            System.out.println("STALKER COPIED !!! ");
        }
        applyStalkerAppearance();
        world.addChild(stalkerGroup);
    }

    /**
     * Gives the submesh 0 of each node with user ids 1 to 12 one shared appearance, with the
     * stalker texture, REPLACE blending and a default material. It then adds one more mesh
     * duplicated from levelWorld.
     */
    private static void applyStalkerAppearance() {
        CompositingMode mode = new CompositingMode();
        Appearance appearance = new Appearance();
        appearance.setTexture(0, Assets.loadTexture("pstalker.png"));
        mode.setBlending(CompositingMode.REPLACE);
        Material material = new Material();
        appearance.setCompositingMode(mode);
        appearance.setMaterial(material);
        for (byte i = 0; i < 12; ++i) {
            Mesh mesh = (Mesh)stalkerGroup.find(i + 1);
            mesh.setAppearance(0, appearance);
            System.gc();
        }
        tempMesh = (Mesh)levelWorld.find(25);
        Mesh mesh = (Mesh)tempMesh.duplicate();
        stalkerGroup.addChild(mesh);
        tempMesh = null;
    }

    /**
     * Snapshots the camera position as the start point for travel interpolation.
     */
    private static void copyCameraPos() {
        System.arraycopy(cameraPos, 0, cameraPosPrev, 0, 3);
    }

    /**
     * Adds an ambient light only when the record's intensity is nonzero; a stored 75 gives
     * intensity 0.75.
     */
    private static void setupLight(int levelIndex) {
        float intensity;
        if ((intensity = levelData[levelIndex][6] / 100.0f) != 0.0f) {
            ambientLight = new Light();
            ambientLight.setMode(Light.AMBIENT);
            int color = (int)levelData[levelIndex][5];
            ambientLight.setColor(color);
            ambientLight.setIntensity(intensity);
            world.addChild(ambientLight);
        }
        backgroundColor = (int)levelData[levelIndex][7];
        // With color clearing off, the background does not paint over the fill that clearScreen
        // draws in backgroundColor.
        if (world.getBackground() == null) {
            Background background = new Background();
            background.setColorClearEnable(false);
            world.setBackground(background);
        }
    }

    /**
     * Places each light. animatedIndex ends on the last light that has animation tracks, or -1
     * when none does.
     */
    private static void positionLights(int level) {
        animatedIndex = -1;
        for (byte i = 0; i < lightCount[level]; ++i) {
            lights[i].setOrientation(lightData[level][i][3], 0.0f, 1.0f, 0.0f);
            lights[i].setTranslation(lightData[level][i][0], lightData[level][i][1], lightData[level][i][2]);
            if (lights[i].getAnimationTrackCount() == 0) continue;
            animatedIndex = i;
        }
    }

    /**
     * Starts each enemy at its home position in pose kind 2, with its first cycle ending
     * waitDuration ms from now. It then runs the visibility and targeting pass once.
     */
    private static void positionEnemies(int level) {
        activeEnemy = -1;
        killedCount = 0;
        for (byte i = 0; i < enemyCount[level]; ++i) {
            enemyReadyTime[i] = (int)gameTime + waitDuration;
            enemyDeadline[i] = (int)gameTime + 500;
            enemyState[i] = 2;
            enemyGroups[i].setOrientation(enemyData[level][i][7], 0.0f, 1.0f, 0.0f);
            setEnemyPosition(i, enemyData[level][i][0], enemyData[level][i][6], enemyData[level][i][1]);
            enemyGroups[i].setTranslation(enemyPos[i][0], enemyPos[i][1], enemyPos[i][2]);
        }
        if (enemyCount[level] == 0) {
            GameData.onNoEnemies();
        }
        updateEnemyVisibility();
    }

    /**
     * Places meshA meshes with yaw and a multiplied scale. Slots holding a sprite get position and
     * an absolute scale instead.
     */
    private static void positionMeshes(int level) {
        for (byte i = 0; i < meshACount[level]; ++i) {
            float x = meshAData[level][i][0];
            float y = meshAData[level][i][1];
            float z = meshAData[level][i][2];
            float scale = meshAData[level][i][5];
            if (meshA[i] != null) {
                meshA[i].getScale(scaleBuf);
                for (byte k = 0; k < 3; ++k) {
                    scaleBuf[k] *= scale;
                }
                meshA[i].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
                meshA[i].setOrientation(meshAData[level][i][3], 0.0f, 1.0f, 0.0f);
                meshA[i].setTranslation(x, y, z);
                continue;
            }
            if (sprites[i] == null) continue;
            sprites[i].setTranslation(x, y, z);
            sprites[i].setScale(scale, scale, scale);
        }
    }

    /**
     * Scales and places meshB meshes. The three preRotate calls apply the X, Z and Y angles in
     * that order, and reordering them changes the result because rotations do not commute.
     */
    private static void positionBMeshes(int level) {
        for (byte i = 0; i < meshBCount[level]; ++i) {
            if (meshB[i] == null) continue;
            float scale = meshBData[level][i][7];
            meshB[i].getScale(scaleBuf);
            for (byte k = 0; k < 3; ++k) {
                scaleBuf[k] *= scale;
            }
            meshB[i].setScale(scaleBuf[0], scaleBuf[1], scaleBuf[2]);
            meshB[i].setTranslation(meshBData[level][i][0], meshBData[level][i][1], meshBData[level][i][2]);
            meshB[i].preRotate(meshBData[level][i][3], 1.0f, 0.0f, 0.0f);
            meshB[i].preRotate(meshBData[level][i][5], 0.0f, 0.0f, 1.0f);
            meshB[i].preRotate(meshBData[level][i][4], 0.0f, 1.0f, 0.0f);
        }
    }

    /**
     * Places each object slot's mesh, or its group when there is no mesh.
     */
    private static void positionCMeshes(int level) {
        for (byte i = 0; i < objectCount[level]; ++i) {
            if (meshC[i] != null) {
                meshC[i].setOrientation(objectData[level][i][4], 0.0f, 1.0f, 0.0f);
                meshC[i].setTranslation(objectData[level][i][0], objectData[level][i][1], objectData[level][i][2]);
                continue;
            }
            if (groupsA[i] == null) continue;
            groupsA[i].setOrientation(objectData[level][i][4], 0.0f, 1.0f, 0.0f);
            groupsA[i].setTranslation(objectData[level][i][0], objectData[level][i][1], objectData[level][i][2]);
        }
    }

    /**
     * Unsigned angle in degrees at the camera between straight ahead along -Z, taken as the point
     * one unit toward -Z, and the record's reference point; setCamera supplies the sign.
     */
    private static float computeAngle(int index) {
        float px = cameraPos[0];
        float pz = cameraPos[2];
        float ax = levelData[index][0];
        float az = levelData[index][2];
        float dz = pz - 1.0f;
        float sideA = ArrayUtil.distance2d(px, pz, ax, az);
        float sideB = ArrayUtil.distance2d(px, pz, px, dz);
        float sideC = ArrayUtil.distance2d(ax, az, px, dz);
        // Law of cosines.
        float cosine = (sideA * sideA + sideB * sideB - sideC * sideC) / (2.0f * sideA * sideB);
        // Exactly opposite points are a straight angle, 180 degrees, without calling arcCos.
        if (cosine == -1.0f) {
            return 180.0f;
        }
        System.gc();
        return (float)ArrayUtil.arcCos(cosine);
    }

    /**
     * Angle in degrees at (x1, z1) between the other two points, by the law of cosines. -500
     * signals that either point coincides with the vertex.
     */
    private static float angleBetween(float x1, float z1, float x2, float z2, float x3, float z3) {
        float sideA = ArrayUtil.distance2d(x1, z1, x2, z2);
        float sideB = ArrayUtil.distance2d(x1, z1, x3, z3);
        float sideC = ArrayUtil.distance2d(x2, z2, x3, z3);
        if (sideA == 0.0f || sideB == 0.0f) {
            return -500.0f;
        }
        float cosine = (sideA * sideA + sideB * sideB - sideC * sideC) / (2.0f * sideA * sideB);
        return (float)ArrayUtil.arcCos(cosine);
    }

    /**
     * Angle at the first point between the other two in 3D. Callers pass a point 1.6 below the
     * camera as the third, so subtracting 90 turns it into a pitch.
     */
    private static float angleBetween3d(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        float sideA = ArrayUtil.distance3d(x1, y1, z1, x2, y2, z2);
        float sideB = ArrayUtil.distance3d(x1, y1, z1, x3, y3, z3);
        float sideC = ArrayUtil.distance3d(x2, y2, z2, x3, y3, z3);
        float cosine = (sideA * sideA + sideB * sideB - sideC * sideC) / (2.0f * sideA * sideB);
        return (float)ArrayUtil.arcCos(cosine);
    }

    /**
     * Clears the aim flags and hit flags for a new spawn position. It rebuilds spawnVisible from
     * the lock column of currentLevel, so currentLevel must already name the record in use.
     */
    private static void resetRound() {
        for (byte i = 0; i < aimHitSpawn.length; ++i) {
            aimHitSpawn[i] = false;
        }
        for (byte i = 0; i < 10; ++i) {
            enemyHit[i] = false;
        }
        aimPitch = 0.0f;
        aimYaw = 0.0f;
        spriteActive = new boolean[32];
        lastSecond = (int)gameTime;
        recoiling = false;
        inputLocked = false;
        // spawnVisible gets exactly as many entries as the record has spawns, so it must be
        // rebuilt after every record change.
        spawnVisible = new boolean[LevelScene.spawnCountPerLevel[currentLevel]];
        aimHitSpawn = new boolean[5];
        objectHit = new boolean[10];
        enemyHit = new boolean[10];
        for (byte i = 0; i < spawnVisible.length; ++i) {
            LevelScene.spawnVisible[i] = LevelScene.spawnData[currentLevel][i][7] == 0.0f;
        }
        targetEnemy = -1;
        GameData.resetRound();
    }

    /**
     * Replaces the camera with a 50-degree perspective one at the start spawn. It turns the camera
     * toward the record's reference point, then computes every spawn, enemy and object aim window
     * from there.
     */
    private static void setCamera(byte level, byte index) {
        world.removeChild(camera);
        camera = null;
        camera = new Camera();
        float width = CarouselMenu.width;
        float height = CarouselMenu.height;
        camera.setPerspective(50.0f, width / height, 0.1f, 10000.0f);
        world.addChild(camera);
        camera.setRenderingEnable(true);
        world.setActiveCamera(camera);
        float x = cameraPos[0] = LevelScene.spawnData[level][index][0];
        cameraPos[1] = LevelScene.spawnData[level][index][1];
        float z = cameraPos[2] = LevelScene.spawnData[level][index][2];
        float levelX = levelData[level][0];
        float levelZ = levelData[level][2];
        // Example: camera at (0, 0), reference at (10, -10). computeAngle gives 45, and the cross
        // sign of (0, -10) and (10, -10) is -1, so the base yaw is -45 and the camera turns right.
        cameraYawBase = LevelScene.crossSign(LevelScene.vector2(x, z, x, z - 10.0f), LevelScene.vector2(x, z, levelX, levelZ)) * (int)LevelScene.computeAngle(level);
        LevelScene.setCameraTranslation(cameraPos[0], cameraPos[1], cameraPos[2]);
        LevelScene.copyCameraPos();
        camera.setOrientation((float)cameraYawBase, 0.0f, 1.0f, 0.0f);
        for (byte i = 0; i < spawnCountPerLevel[level]; ++i) {
            LevelScene.computeSpawnAim(i, level);
        }
        for (byte i = 0; i < enemyCount[level]; ++i) {
            LevelScene.computeAimRange(i, level, enemyState[i]);
        }
        for (byte i = 0; i < objectCount[level]; ++i) {
            LevelScene.computeObjectAim(i, level);
        }
    }

    /**
     * Vector from the first point to the second in the x, z plane.
     */
    private static float[] vector2(float x1, float z1, float x2, float z2) {
        return new float[]{x2 - x1, z2 - z1};
    }

    /**
     * Sign of the 2D cross product of a and b; a zero product counts as -1.
     */
    private static byte crossSign(float[] a, float[] b) {
        if (a[1] * b[0] - a[0] * b[1] > 0.0f) {
            return 1;
        }
        return -1;
    }

    /**
     * Works out the yaw and pitch window for one enemy pose. Kinds 0 and 4 use a low target height
     * from y to y+1.1; other kinds use y+0.9 to y+1.8. The x, z column pair depends on the kind,
     * and the yaw is signed by the side of the reference direction it lies on.
     */
    private static void computeAimRange(byte enemy, byte level, byte type) {
        float lx = levelData[level][0];
        float lz = levelData[level][2];
        float px = cameraPos[0];
        float py = cameraPos[1];
        float pz = cameraPos[2];
        float belowX = px;
        float belowY = cameraPos[1] - 1.6f;
        float belowZ = pz;
        useCrouchHeight = type == 0 || type == 4;
        float ax = 0.0f;
        float topY = enemyData[level][enemy][6] + (useCrouchHeight ? 1.0999999f : 1.8f);
        float bottomY = useCrouchHeight ? enemyData[level][enemy][6] : enemyData[level][enemy][6] + 0.9f;
        float az = 0.0f;
        switch (type) {
            case 0: 
            case 1: {
                ax = enemyData[level][enemy][2];
                az = enemyData[level][enemy][3];
                break;
            }
            case 2: {
                ax = enemyData[level][enemy][0];
                az = enemyData[level][enemy][1];
                break;
            }
            case 3: 
            case 4: {
                ax = enemyData[level][enemy][4];
                az = enemyData[level][enemy][5];
            }
        }
        aimXs[enemy] = LevelScene.angleBetween(px, pz, ax, az, lx, lz);
        byte sign = LevelScene.crossSign(LevelScene.vector2(px, pz, lx, lz), LevelScene.vector2(px, pz, ax, az));
        LevelScene.aimXs[enemy] = LevelScene.aimXs[enemy] * (float)sign;
        // Pitch is the 3D angle minus 90: a target at eye height gives 90 and pitch 0, and one a
        // unit above at one unit's distance gives 135 and pitch 45.
        if (topY <= py) {
            aimYMax[enemy] = -(90.0f - LevelScene.angleBetween3d(px, py, pz, ax, topY, az, belowX, belowY, belowZ));
            aimYMin[enemy] = -(90.0f - LevelScene.angleBetween3d(px, py, pz, ax, bottomY, az, belowX, belowY, belowZ));
        } else {
            aimYMax[enemy] = LevelScene.angleBetween3d(px, py, pz, ax, topY, az, belowX, belowY, belowZ) - 90.0f;
            aimYMin[enemy] = LevelScene.angleBetween3d(px, py, pz, ax, bottomY, az, belowX, belowY, belowZ) - 90.0f;
        }
    }

    /**
     * Computes the aim window for a spawn marker: yaw to the spawn and pitch from 0.4 above its y
     * down to 1.6 below it. With y = 0 the window runs from -1.6 to 0.4.
     */
    private static void computeSpawnAim(byte spawn, byte level) {
        float lx = levelData[level][0];
        float lz = levelData[level][2];
        float px = cameraPos[0];
        float py = cameraPos[1];
        float pz = cameraPos[2];
        float spawnX = spawnData[level][spawn][0];
        float topY = spawnData[level][spawn][1] + 0.4f;
        float bottomY = topY - 2.0f;
        float spawnZ = spawnData[level][spawn][2];
        float belowX = px;
        float belowY = cameraPos[1] - 1.6f;
        float belowZ = pz;
        spawnAimX[spawn] = LevelScene.angleBetween(px, pz, spawnX, spawnZ, lx, lz);
        byte sign = LevelScene.crossSign(LevelScene.vector2(px, pz, lx, lz), LevelScene.vector2(px, pz, spawnX, spawnZ));
        LevelScene.spawnAimX[spawn] = LevelScene.spawnAimX[spawn] * (float)sign;
        // A spawn whose linked record is 0 gets the -500 yaw, so it can never be aimed at.
        if (spawnLinks[currentLevel][spawn][0] - 1 < 0) {
            LevelScene.spawnAimX[spawn] = -500.0f;
        }
        if (topY <= py) {
            spawnAimYMax[spawn] = -(90.0f - LevelScene.angleBetween3d(px, py, pz, spawnX, topY, spawnZ, belowX, belowY, belowZ));
            spawnAimYMin[spawn] = -(90.0f - LevelScene.angleBetween3d(px, py, pz, spawnX, bottomY, spawnZ, belowX, belowY, belowZ));
        } else {
            spawnAimYMax[spawn] = LevelScene.angleBetween3d(px, py, pz, spawnX, topY, spawnZ, belowX, belowY, belowZ) - 90.0f;
            spawnAimYMin[spawn] = LevelScene.angleBetween3d(px, py, pz, spawnX, bottomY, spawnZ, belowX, belowY, belowZ) - 90.0f;
        }
    }

    /**
     * Returns two signed angles for travel. The first is the yaw from the camera to the waypoint
     * relative to the reference direction. The second is the turn at the waypoint: 180 minus the
     * angle between the next spawn and the origin spawn, so a straight path gives 0 and a right
     * angle 90. It also sets stalkerMode.
     */
    private static float[] computeTravelAngles(byte fromSpawn, boolean stalker) {
        float lx = levelData[currentLevel][0];
        float lz = levelData[currentLevel][2];
        float px = cameraPos[0];
        float pz = cameraPos[2];
        float tx = targetX;
        float tz = targetZ;
        float fromX = spawnData[currentLevel][fromSpawn][0];
        float fromZ = spawnData[currentLevel][fromSpawn][2];
        float nextX = spawnData[currentLevel][nextIndex - 1][0];
        float nextZ = spawnData[currentLevel][nextIndex - 1][2];
        stalkerMode = stalker;
        float waypointYaw = LevelScene.angleBetween(px, pz, tx, tz, lx, lz);
        byte waypointSign = LevelScene.crossSign(LevelScene.vector2(px, pz, lx, lz), LevelScene.vector2(px, pz, tx, tz));
        float cornerAngle = LevelScene.angleBetween(tx, tz, nextX, nextZ, fromX, fromZ);
        byte cornerSign = LevelScene.crossSign(LevelScene.vector2(tx, tz, nextX, nextZ), LevelScene.vector2(tx, tz, fromX, fromZ));
        return new float[]{waypointYaw * waypointSign, (180.0f - cornerAngle) * cornerSign};
    }

    /**
     * Object aim window: yaw to the object, and pitch over the 1.5 units above its y.
     */
    private static void computeObjectAim(byte obj, byte level) {
        float lx = levelData[level][0];
        float lz = levelData[level][2];
        float px = cameraPos[0];
        float py = cameraPos[1];
        float pz = cameraPos[2];
        float ox = objectData[level][obj][0];
        float oyHigh;
        float oyLow = objectData[level][obj][1] + 1.5f;
        float oz = objectData[level][obj][2];
        float belowX = px;
        float belowY = cameraPos[1] - 1.6f;
        float belowZ = pz;
        objectAimX[obj] = LevelScene.angleBetween(px, pz, ox, oz, lx, lz);
        byte sign = LevelScene.crossSign(LevelScene.vector2(px, pz, lx, lz), LevelScene.vector2(px, pz, ox, oz));
        LevelScene.objectAimX[obj] = LevelScene.objectAimX[obj] * (float)sign;
        oyHigh = oyLow;
        oyLow = oyLow - 1.5f;
        if (py <= oyHigh) {
            objectAimYMax[obj] = -(90.0f - LevelScene.angleBetween3d(px, py, pz, ox, oyHigh, oz, belowX, belowY, belowZ));
            objectAimYMin[obj] = -(90.0f - LevelScene.angleBetween3d(px, py, pz, ox, oyLow, oz, belowX, belowY, belowZ));
        } else {
            objectAimYMax[obj] = LevelScene.angleBetween3d(px, py, pz, ox, oyHigh, oz, belowX, belowY, belowZ) - 90.0f;
            objectAimYMin[obj] = LevelScene.angleBetween3d(px, py, pz, ox, oyLow, oz, belowX, belowY, belowZ) - 90.0f;
        }
    }

    /**
     * Marks each spawn whose window contains the aim. The lock icon shows when the aimed spawn is
     * locked, and the last spawn in the loop decides the icon.
     */
    private static void updateSpawnAim() {
        GameHud.showLockIcon = false;
        // Spawns can be chosen only once the level is cleared or no live enemy remains here.
        if (!levelCleared[stage][currentLevel] && remainingEnemies != 0) return;
        byte i = 0;
        while (i < spawnCountPerLevel[currentLevel]) {
            // The yaw window is ±10 around the target yaw truncated to a whole degree. The pitch
            // must lie inside the box from spawnAimYMin to spawnAimYMax.
            if (aimYaw > (float)((int)spawnAimX[i] - 10) && aimYaw < (float)((int)spawnAimX[i] + 10) && aimPitch >= spawnAimYMin[i] && aimPitch <= spawnAimYMax[i]) {
                aimHitSpawn[i] = true;
                GameHud.showLockIcon = !spawnVisible[i];
            } else {
                aimHitSpawn[i] = false;
            }
            ++i;
        }
    }

    /**
     * Marks the active enemy hit when the aim is within ±10 degrees of its yaw and within 5
     * degrees of its pitch window. An enemy whose cycle has ended (state -1) is never hit.
     */
    private static void updateAimedEnemy() {
        byte enemy;
        if ((enemy = activeEnemy) < 0) {
            return;
        }
        if (aimYaw > aimXs[enemy] - 10.0f && aimYaw < aimXs[enemy] + 10.0f && aimPitch >= aimYMin[enemy] - 5.0f && aimPitch <= aimYMax[enemy] + 5.0f) {
            enemyHit[enemy] = enemyState[activeEnemy] != -1;
        } else {
            enemyHit[enemy] = false;
        }
    }

    /**
     * Objects use a narrower ±5 yaw window and no pitch margin, under the same cleared-or-empty
     * rule as spawns.
     */
    private static void updateObjectAim() {
        byte i;
        if (!levelCleared[stage][currentLevel] && remainingEnemies != 0) return;
        i = 0;
        while (i < objectCount[currentLevel]) {
            if (aimYaw > objectAimX[i] - 5.0f && aimYaw < objectAimX[i] + 5.0f && aimPitch >= objectAimYMin[i] && aimPitch <= objectAimYMax[i]) {
                objectHit[i] = true;
            } else {
                objectHit[i] = false;
            }
            ++i;
        }
    }

    /**
     * True when the active enemy's yaw is at or above the current aimYaw, meaning at or to the
     * left.
     */
    public static boolean hasTarget() {
        if (activeEnemy < 0) return false;
        if (LevelScene.aimXs[activeEnemy] - aimYaw >= 0.0f) {
            return true;
        }
        return false;
    }

    /**
     * Reports true once per 1000 ms of game time and restarts the count from now.
     */
    private static boolean shouldUpdateSecond() {
        if ((int)gameTime - lastSecond >= 1000) {
            lastSecond = (int)gameTime;
            return true;
        }
        return false;
    }

    /**
     * Counts down invulnerability by frame time and rearms it to 20000 ms when it runs out.
     * Incoming fire starts on each new second and stops 500 ms later, unless the record has no
     * link.
     */
    private static void updateTimer() {
        if (GameData.invulnerable) {
            GameData.invulnerableTime = GameData.invulnerableTime - frameDelta;
            if (GameData.invulnerableTime <= 0) {
                GameData.invulnerable = false;
                GameData.invulnerableTime = 20000;
            }
        }
        if (levelLinks[currentLevel] == -1) {
            LevelScene.stopFire();
            return;
        }
        if (shouldUpdateSecond()) {
            LevelScene.fire();
            return;
        }
        if (gameTime - (long)lastSecond >= 500) {
            LevelScene.stopFire();
            return;
        }
    }

    private static void fire() {
        if (GameData.invulnerable) {
            return;
        }
        // Example: base damage 4 with armor plus resistance of 100 gives 4 - 4 * 50 / 100 = 2.
        int damage = levelLinks[currentLevel] > 0 ? 7 : 4;
        shooting = true;
        GameData.damage(damage - damage * ((GameData.armor + GameData.resistance) / 2) / 100);
    }

    private static void stopFire() {
        shooting = false;
    }

    /**
     * First spawn, other than the current one, that is aimed at and either unlocked or opened by a
     * key in the inventory.
     */
    public static boolean findHitSpawn() {
        for (byte i = 0; i < spawnCountPerLevel[currentLevel]; ++i) {
            if (i == startIndex || !aimHitSpawn[i] || !spawnVisible[i] && !LevelScene.containsShort(spawnKeyIds[currentLevel][i], GameData.inventory)) continue;
            hitSpawnIndex = i;
            return true;
        }
        return false;
    }

    /**
     * First aimed object whose flag is nonzero.
     */
    public static boolean findHitObject() {
        for (byte i = 0; i < objectCount[currentLevel]; ++i) {
            if (!objectHit[i] || LevelScene.getObjectFlag(i) == 0) continue;
            hitObjectIndex = i;
            return true;
        }
        return false;
    }

    /**
     * Starts the enemy's return animation, which animateEnemyReturn plays over the next 500 ms.
     */
    public static void setTargetEnemy(byte enemy) {
        targetEnemy = enemy;
        LevelScene.enemyDeadline[enemy] = (int)gameTime + 500;
    }

    /**
     * When the active enemy is aimed at, alive, unkilled and the level not cleared, sets aimIndex
     * to it and eases the aim onto it. It also locks manual aim, and returns whether an enemy was
     * locked.
     */
    public static boolean updateAimTarget() {
        byte enemy = activeEnemy;
        aimIndex = -100;
        if (enemy < 0) {
            return false;
        }
        if (enemyHit[enemy] && !enemyKilled[currentLevel][enemy] && LevelScene.enemyAlive[enemy] && !levelCleared[stage][currentLevel]) {
            aimIndex = enemy;
            if (!GameData.cutscene) {
                if (LevelScene.aimStartTime == -1) {
                    aimStartTime = (int)gameTime;
                    aimStartYaw = aimYaw;
                    aimStartPitch = aimPitch;
                }
                // Ease the aim onto the target over 300 ms.
                if (gameTime - (long)LevelScene.aimStartTime < 300) {
                    aimYaw = aimStartYaw + (LevelScene.aimXs[enemy] - aimStartYaw) * (float)(gameTime - (long)aimStartTime) / 300.0f;
                    float top = aimYMax[enemy];
                    float range = aimYMax[enemy] - aimYMin[enemy];
                    int divisor = useCrouchHeight ? 4 : 2;
                    // Pitch settles a quarter of the way down from the top for low poses and
                    // halfway down otherwise. With a window of 2 to 10 and a standing pose the
                    // goal is 6, reached linearly over 300 ms.
                    aimPitch = aimStartPitch + (top - range / (float)divisor - aimStartPitch) * (float)(gameTime - (long)aimStartTime) / 300.0f;
                } else {
                    aimStartTime = -1;
                }
            }
            inputLocked = true;
            return true;
        }
        inputLocked = false;
        return false;
    }

    /**
     * Records the previous state and runs the entry work of the new one. Entering 1 prepares
     * travel: it finds the waypoint from the current spawn to the chosen one and sets the
     * durations and turn angles. It snapshots the camera and attaches the stalker part when
     * stalker travel is on.
     */
    public static void setState(short newState) {
        prevState = state;
        state = newState;
        if (state == 2 && prevState == 9) {
            Board.gcAndCount();
        }
        switch (state) {
            case 0: {
                GameHud.frameCounter = 0;
                Audio.stopTrack();
                if (introDone) return;
                Board.gcAndCount();
                return;
            }
            case 1: {
                float[] angles;
                if (pendingIndex == prevIndex) return;
                // Example: from spawn index 0 (number 1) to index 2 (number 3), the waypoint whose
                // sum is 4 gives nextIndex 4 - 1 = 3, which matches.
                byte target = (byte)(prevIndex + 1);
                byte waypoint = 0;
                while (waypoint < waypointCountPerLevel[currentLevel]) {
                    nextIndex = (byte)(waypointData[currentLevel][waypoint][0] - target);
                    if (nextIndex != pendingIndex + 1) {
                        ++waypoint;
                        continue;
                    }
                    targetX = waypointData[currentLevel][waypoint][1];
                    targetZ = waypointData[currentLevel][waypoint][2];
                    // Moving toward a higher spawn uses column 3 for the outward leg and column 4
                    // for the last leg; the other direction swaps them. A stored 6 becomes 2000
                    // ms.
                    if (nextIndex - 1 > prevIndex) {
                        moveDuration = (int)waypointData[currentLevel][waypoint][3] * 1000 / 3;
                        returnDuration = (int)waypointData[currentLevel][waypoint][4] * 1000 / 3;
                    } else {
                        moveDuration = (int)waypointData[currentLevel][waypoint][4] * 1000 / 3;
                        returnDuration = (int)waypointData[currentLevel][waypoint][3] * 1000 / 3;
                    }
                    break;
                }
                // An exactly opposite waypoint, 180 degrees, starts travel from yaw 0 instead.
                endYaw = (angles = LevelScene.computeTravelAngles(prevIndex, levelFlags[stage] == 1))[0] != 180.0f ? angles[0] : 0.0f;
                endYawTarget = endYaw + angles[1];
                startTime = (int)gameTime;
                LevelScene.copyCameraPos();
                if (stalkerMode) {
                    LevelScene.attachStalkerPart(GameData.stalkerPart);
                }
                return;
            }
            case 9: {
                Board.gcAndCount();
                return;
            }
            case 13: {
                GameHud.frameCounter = 0;
                Audio.stopTrack();
                return;
            }
            case 14: {
                GameHud.startCredits();
            }
        }
    }

    /**
     * Changes state without running setState's entry work. checkDelayedState acts on states 4 and
     * 11 only once delay ms of game time have passed.
     */
    public static void setStateDelayed(short newState, int delay) {
        timerEnd = (int)gameTime + delay;
        prevState = state;
        state = newState;
    }

    private static void checkDelayedState() {
        if (gameTime < (long)timerEnd) {
            return;
        }
        switch (state) {
            case 4: 
            case 11: {
                triggerDelayed();
            }
        }
    }

    private static void triggerDelayed() {
        SplashScene.advance();
    }

    /**
     * Begins the stalker scene: it builds the stalker with its current part, shows a dialogue and
     * shortens enemy cycles to 500 ms.
     */
    private static void startStalkerChase() {
        GameData.chaseMode = 2;
        LevelScene.createStalker();
        LevelScene.attachStalkerPart(GameData.stalkerPart);
        GameData.showDialogue((short)19, (byte)0);
        LevelScene.waitDuration = 500;
        LevelScene.stalkerStart = (int)gameTime;
    }

    /**
     * Per-frame work for the current state. Loading and rebuild states run once and move on. Play
     * state runs visibility, aim, fire and camera updates in a fixed order, and travel state
     * animates until restartLevel.
     */
    private static void updateState() {
        switch (state) {
            case -2: 
            case 3: {
                setState((short) 0);
                return;
            }
            case 0: {
                LevelScene.loadLevel(stage);
                if (introDone) {
                    LevelScene.setState((short)14);
                    return;
                }
                LevelScene.setState((short)2);
                return;
            }
            case 1: {
                // Travel toward the spawn already occupied skips the animation and rebuilds at
                // once.
                if (pendingIndex == prevIndex) {
                    GameHud.frameCounter = 0;
                    LevelScene.restartLevel();
                    return;
                }
                LevelScene.updateCameraMode();
                return;
            }
            case 2: {
                LevelScene.updateClearedFlag();
                LevelScene.updateEnemyVisibility();
                LevelScene.updateAimedEnemy();
                LevelScene.updateSpawnAim();
                LevelScene.updateObjectAim();
                LevelScene.updateTimer();
                // At zero health the state becomes 4, and its follow-up runs 3000 ms later.
                if (GameData.health <= 0) {
                    LevelScene.setStateDelayed((short)4, 3000);
                }
                LevelScene.updateCameraMode();
                return;
            }
            case 4: 
            case 5: {
                return;
            }
            case 13: {
                // Rebuild after travel: loads the new record's nodes and places them, because
                // restartLevel has already switched currentLevel.
                LevelScene.loadLevelModels((int)currentLevel);
                Assets.releaseTextures();
                LevelScene.buildLevel(currentLevel);
                LevelScene.setState((short)2);
                if (stage == 16 && currentLevel == 6 && startIndex == 0) {
                    LevelScene.startStalkerChase();
                }
            }
        }
    }

    /**
     * Yaw about the world Y axis first, then pitch about the camera's own X axis.
     */
    private static void updateCamera() {
        camera.setOrientation((float)cameraYawBase + aimYaw, 0.0f, 1.0f, 0.0f);
        camera.postRotate(aimPitch, 1.0f, 0.0f, 0.0f);
    }

    /**
     * Starts travel to spawn index once the level is cleared or empty here. The destination record
     * and start spawn come from the spawn's 1-based links; a link record of 0 cancels.
     */
    public static void selectTarget(byte index) {
        if (!levelCleared[stage][currentLevel] && remainingEnemies != 0) {
            return;
        }
        LevelScene.prevIndex = startIndex;
        LevelScene.selectedLevel = (byte)(spawnLinks[currentLevel][index][0] - 1);
        if (selectedLevel < 0) {
            return;
        }
        LevelScene.startIndex = (byte)(spawnLinks[currentLevel][index][1] - 1);
        pendingIndex = index;
        LevelScene.setState((short)1);
    }

    private static void setCameraTranslation(float x, float y, float z) {
        camera.setTranslation(x, y, z);
    }

    /**
     * Fills the whole screen with the record's background color before the 3D pass.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Advances the clocks by the real time since the last frame, clamped to 0 to 250 ms. A 400 ms
     * stall therefore adds only 250.
     */
    private static void updateTime() {
        long now = System.currentTimeMillis();
        frameDelta = Math.min(250, (int)(now - lastFrameTime));
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        totalTime = totalTime + (long)frameDelta;
        lastFrameTime = now;
        if (!paused) {
            gameTime = gameTime + (long)frameDelta;
        }
    }

    private static void updateAnimations() {
        LevelScene.animateLight();
        LevelScene.updateSpriteCrop();
    }

    /**
     * Animates the one animated light with a time derived from gameTime.
     */
    private static void animateLight() {
        if (animatedIndex == -1) {
            return;
        }
        int time = (int)gameTime & 0x3E8;
        lights[animatedIndex].animate(time);
    }

    /**
     * Plays a 200 ms recoil. Pitch and yaw rise linearly to 3 degrees at 100 ms and fall back to 0
     * at 200. Afterwards the normal orientation is restored and the aim marker hidden.
     */
    private static void updateRecoil() {
        if (!recoiling) return;
        // While ArrayUtil.frameCount is below 10, the kick is skipped and the camera keeps its
        // orientation.
        int half = ArrayUtil.frameCount < 10 ? 1 : 0;
        int elapsed = (int)gameTime - recoilStart;
        if (elapsed <= 200) {
            if (half == 0) {
                if (elapsed <= 100) {
                    float pitch = aimPitch + 6.0f * (float)elapsed / 200.0f;
                    float yaw = (float)cameraYawBase + aimYaw - 6.0f * (float)elapsed / 200.0f;
                    // Rebuilding from identity with preRotate for pitch and then yaw gives the
                    // same yaw-then-pitch order as updateCamera.
                    camera.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                    camera.preRotate(pitch, 1.0f, 0.0f, 0.0f);
                    camera.preRotate(yaw, 0.0f, 1.0f, 0.0f);
                } else {
                    float pitch = aimPitch + 6.0f * (float)(200 - elapsed) / 200.0f;
                    float yaw = (float)cameraYawBase + aimYaw - 6.0f * (float)(200 - elapsed) / 200.0f;
                    camera.setOrientation(0.0f, 0.0f, 0.0f, 0.0f);
                    camera.preRotate(pitch, 1.0f, 0.0f, 0.0f);
                    camera.preRotate(yaw, 0.0f, 1.0f, 0.0f);
                }
            }
        } else {
            camera.setOrientation((float)cameraYawBase + aimYaw, 0.0f, 1.0f, 0.0f);
            camera.postRotate(aimPitch, 1.0f, 0.0f, 0.0f);
            recoiling = false;
            aimSprite.setRenderingEnable(false);
        }
    }

    /**
     * Moves the aim marker to the world position of a node inside the aimed enemy's group, using
     * node 30 for low poses and node 31 for the others, then shows it. aimIndex must be a valid
     * enemy; updateAimTarget sets it to -100 when there is none.
     */
    public static void updateAimSprite() {
        switch (enemyState[aimIndex]) {
            case 0: 
            case 4: {
                tempMesh = (Mesh)enemyGroups[aimIndex].find(30);
                tempMesh.getTransformTo(world, tempTransform);
                tempTransform.get(tempMatrix);
                aimSprite.setTranslation(tempMatrix[3], tempMatrix[7], tempMatrix[11]);
                tempMesh = null;
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                tempMesh = (Mesh)enemyGroups[aimIndex].find(31);
                tempMesh.getTransformTo(world, tempTransform);
                tempTransform.get(tempMatrix);
                aimSprite.setTranslation(tempMatrix[3], tempMatrix[7], tempMatrix[11]);
                tempMesh = null;
            }
        }
        aimSprite.setRenderingEnable(true);
    }

    /**
     * Adds a small pitch bob while the camera travels; the extra pitch is at most 1 degree.
     */
    private static void updateCameraSway() {
        int time;
        if ((time = (int)gameTime & 0x3E8) <= 1000) {
            if (time <= 500) {
                float pitch = aimPitch + 2.0f * (float)time / 1000.0f;
                camera.postRotate(pitch, 1.0f, 0.0f, 0.0f);
            } else {
                float pitch = aimPitch + 2.0f * (float)(1000 - time) / 1000.0f;
                camera.postRotate(pitch, 1.0f, 0.0f, 0.0f);
            }
        } else {
            camera.postRotate(aimPitch, 1.0f, 0.0f, 0.0f);
        }
    }

    /**
     * Plays an enemy's pose back toward frame 2000 over the 500 ms after setTargetEnemy. Example
     * for a low pose: 250 ms in gives frame 1500 + 500 * 250 / 500 = 1750. When time runs out it
     * clears targetEnemy and hides the aim marker.
     */
    private static void animateEnemyReturn(byte enemy, byte type) {
        int frame;
        int elapsed = 500 - (enemyDeadline[enemy] - (int)gameTime);
        int startFrame = 0;
        int endFrame = 0;
        switch (type) {
            case 0: 
            case 4: {
                startFrame = 1500;
                endFrame = 2000;
                break;
            }
            case 1: 
            case 2: 
            case 3: {
                startFrame = 1700;
                endFrame = 2000;
            }
        }
        if (elapsed <= 500) {
            frame = startFrame + (endFrame - startFrame) * elapsed / 500;
            enemyGroups[enemy].animate(frame);
            returning = false;
        } else {
            targetEnemy = -1;
            returning = true;
            aimSprite.setRenderingEnable(false);
        }
    }

    /**
     * Plays one emerge, fire and hide cycle of length waitDuration for the active enemy. It moves
     * out from home over frames start to end, holds at end while firing, then moves back the same
     * way. When the cycle is over its state becomes -1.
     */
    private static void animateEnemyMove(byte enemy, byte type) {
        int start = 0;
        int end = 0;
        switch (type) {
            case 0: {
                start = 300;
                end = 500;
                break;
            }
            case 1: {
                start = 900;
                end = 1100;
                break;
            }
            case 2: {
                start = 0;
                end = 200;
                break;
            }
            case 3: {
                start = 1200;
                end = 1400;
                break;
            }
            case 4: {
                start = 600;
                end = 800;
            }
        }
        // Time since the cycle began, because enemyReadyTime was set to the start plus
        // waitDuration.
        int elapsed = waitDuration - (enemyReadyTime[enemy] - (int)gameTime);
        int waitDuration = LevelScene.waitDuration;
        muzzleFlashSprite.setRenderingEnable(false);
        // Middle 1.5 s of the cycle: the enemy stands and fires.
        if (elapsed > waitDuration / 2 - 750 && elapsed < waitDuration / 2 + 750) {
            enemyFiring = true;
            enemyGroups[enemy].animate(end);
            // The muzzle flash shows for the first 150 ms of every 300 ms, at the world position
            // of node 50 in the active enemy's group.
            if (elapsed % 300 <= 150) {
                tempLight = (Light)enemyGroups[activeEnemy].find(50);
                tempLight.getTransformTo(world, tempTransform);
                tempTransform.get(tempMatrix);
                muzzleFlashSprite.setTranslation(tempMatrix[3], tempMatrix[7], tempMatrix[11]);
                tempLight = null;
                muzzleFlashSprite.setRenderingEnable(true);
            } else {
                muzzleFlashSprite.setRenderingEnable(false);
            }
        } else {
            enemyFiring = false;
            float dx = enemyPos[enemy][0] - lastPos[enemy][0];
            float dz = enemyPos[enemy][2] - lastPos[enemy][2];
            float x = 0.0f;
            float y = enemyData[currentLevel][enemy][6];
            float z = 0.0f;
            if (elapsed <= waitDuration) {
                // With the default 2000 ms cycle the enemy moves out during 0 to 250 ms, fires
                // from 250 to 1750, and moves back from 1750 to 2000. At 125 ms it is halfway out.
                if (elapsed <= waitDuration / 2 - 750) {
                    x = lastPos[enemy][0] + dx * (float)elapsed / (float)(LevelScene.waitDuration / 2 - 750);
                    z = lastPos[enemy][2] + dz * (float)elapsed / (float)(LevelScene.waitDuration / 2 - 750);
                    int frame = start + (end - start) * elapsed / (LevelScene.waitDuration / 2 - 750);
                    enemyGroups[enemy].animate(frame);
                }
                if (elapsed >= waitDuration / 2 + 750) {
                    x = lastPos[enemy][0] + dx * (float)(waitDuration - elapsed) / (float)(LevelScene.waitDuration / 2 - 750);
                    z = lastPos[enemy][2] + dz * (float)(waitDuration - elapsed) / (float)(LevelScene.waitDuration / 2 - 750);
                    int frame = start + (end - start) * (waitDuration - elapsed) / (LevelScene.waitDuration / 2 - 750);
                    enemyGroups[enemy].animate(frame);
                }
                enemyGroups[enemy].setTranslation(x, y, z);
            } else {
                enemyState[enemy] = -1;
            }
        }
    }

    /**
     * An enemy may start a new cycle once its current one has ended. When only one enemy is left
     * it waits 2000 ms longer; no active enemy counts as ready.
     */
    private static boolean isEnemyReady(byte enemy) {
        if (enemy == -1) {
            return true;
        }
        if (enemyCount[currentLevel] - killedCount == 1) {
            if (gameTime >= (long)(enemyReadyTime[enemy] + 2000)) {
                return true;
            }
            return false;
        }
        if (gameTime >= (long)enemyReadyTime[enemy]) {
            return true;
        }
        return false;
    }

    /**
     * A candidate qualifies when it is alive at this spawn and unkilled, and the currently active
     * enemy's cycle has finished.
     */
    private static boolean canTargetEnemy(byte enemy) {
        if (enemyAlive[enemy] && !enemyKilled[currentLevel][enemy] && isEnemyReady(activeEnemy)) {
            return true;
        }
        return false;
    }

    /**
     * Picks which enemy cycles next and drives its animation, and also handles the all-killed and
     * cutscene cases. Only the active enemy and killed enemies stay visible outside cutscenes.
     */
    private static void updateEnemyTargeting() {
        byte next;
        byte count;
        if ((count = enemyCount[currentLevel]) == 0) {
            return;
        }
        float x = 0.0f;
        float z = 0.0f;
        // A second draw lowers the chance of repeating the same enemy, but it does not rule it
        // out.
        next = (byte)ArrayUtil.random((int)count);
        if (next == activeEnemy) {
            next = (byte)ArrayUtil.random((int)count);
        }
        // With every enemy killed, manual aim is released and any pending return animation
        // finishes.
        if (count - killedCount == 0) {
            inputLocked = false;
            muzzleFlashSprite.setRenderingEnable(false);
            if (targetEnemy != -1) {
                animateEnemyReturn(targetEnemy, enemyState[activeEnemy]);
                return;
            }
        }
        byte kind = (byte)ArrayUtil.random(4);
        isLastEnemy = count - killedCount == 1;
        // When only one enemy is left, it is chosen directly instead of at random.
        if (isLastEnemy) {
            for (byte i = 0; i < count; ++i) {
                if (enemyKilled[currentLevel][i]) continue;
                next = i;
                break;
            }
        }
        // A pose kind is used only if the enemy's record enables it in column 9 plus the kind, and
        // no return animation is pending.
        if (enemyData[currentLevel][next][9 + kind] != 0.0f && canTargetEnemy(next) && targetEnemy == -1) {
            switch (kind) {
                case 0: 
                case 1: {
                    x = enemyData[currentLevel][next][2];
                    z = enemyData[currentLevel][next][3];
                    break;
                }
                case 2: {
                    x = enemyData[currentLevel][next][0];
                    z = enemyData[currentLevel][next][1];
                    break;
                }
                case 3: 
                case 4: {
                    x = enemyData[currentLevel][next][4];
                    z = enemyData[currentLevel][next][5];
                }
            }
            GameData.enemyAttacked = false;
            enemyState[next] = kind;
            computeAimRange(next, currentLevel, kind);
            activeEnemy = next;
            setEnemyPosition(next, x, enemyData[currentLevel][next][6], z);
            // Home is always the record's first position pair, so each cycle starts and ends
            // behind the same cover.
            lastPos[next][0] = enemyData[currentLevel][next][0];
            lastPos[next][1] = enemyData[currentLevel][next][6];
            lastPos[next][2] = enemyData[currentLevel][next][1];
            enemyReadyTime[next] = (int)gameTime + waitDuration;
        }
        if (activeEnemy != -1 && !enemyKilled[currentLevel][activeEnemy]) {
            if (!GameData.cutscene) {
                animateEnemyMove(activeEnemy, enemyState[activeEnemy]);
            } else {
                animateEnemyMove(activeEnemy, (byte)2);
            }
        }
        // During a cutscene every enemy stands at home on frame 200 and is visible.
        if (GameData.cutscene) {
            for (byte i = 0; i < count; ++i) {
                float ex = enemyData[currentLevel][i][0];
                float ez = enemyData[currentLevel][i][1];
                setEnemyPosition(i, ex, enemyData[currentLevel][i][6], ez);
                enemyGroups[i].animate(200);
            }
        }
        // A pending return animation takes over the frame, and the visibility pass below is
        // skipped.
        if (targetEnemy != -1 && activeEnemy != -1) {
            muzzleFlashSprite.setRenderingEnable(false);
            animateEnemyReturn(targetEnemy, enemyState[activeEnemy]);
            return;
        }
        // Killed enemies are posed on frame 2000.
        for (byte i = 0; i < count; ++i) {
            if (GameData.cutscene) {
                enemyGroups[i].setRenderingEnable(true);
                continue;
            }
            if (!enemyKilled[currentLevel][i] && i != activeEnemy) {
                enemyGroups[i].setRenderingEnable(false);
            }
            if (!enemyKilled[currentLevel][i]) continue;
            enemyGroups[i].animate(2000);
        }
    }

    /**
     * Stores the position for animateEnemyMove and moves the enemy's group there.
     */
    private static void setEnemyPosition(byte enemy, float x, float y, float z) {
        enemyPos[enemy][0] = x;
        enemyPos[enemy][1] = y;
        enemyPos[enemy][2] = z;
        enemyGroups[enemy].setTranslation(x, y, z);
    }

    /**
     * Shows one frame of each animated sprite strip, whose width is an eighth of the texture,
     * choosing frames 0 to 4 and switching every 200 ms. Each slot is offset by 300 ms: at
     * gameTime 1250, slot 1 gives 1550 % 1000 / 200 = 2.
     */
    private static void updateSpriteCrop() {
        for (byte i = 0; i < 32; ++i) {
            int x;
            if (!spriteActive[i]) continue;
            int width = spriteWidth[i] / 8;
            int frame = (int)(gameTime + (long)(i * 300)) % 1000 / 200;
            x = width * frame;
            sprites[i].setCrop(x, 0, width, spriteHeight[i]);
        }
    }

    /**
     * States 0, 13 and -2 skip updateTime, so loading does not use up game time. The first frame
     * afterwards adds at most 250 ms because of the cap.
     */
    public static void update() throws Exception {
        if (state == 0 || state == 13 || state == -2) {
            LevelScene.updateState();
            return;
        }
        LevelScene.updateTime();
        LevelScene.updateAnimations();
        LevelScene.updateState();
        LevelScene.checkDelayedState();
    }

    /**
     * Marks the record cleared exactly when every enemy is killed. With no enemies, 0 equals 0, so
     * it counts as cleared.
     */
    private static void updateClearedFlag() {
        int i;
        if (enemyCount[currentLevel] == 0) {
            levelCleared[stage][currentLevel] = true;
        }
        byte killed = 0;
        for (i = 0; i < enemyCount[currentLevel]; ++i) {
            if (!enemyKilled[currentLevel][i]) continue;
            ++killed;
        }
        levelCleared[stage][currentLevel] = killed == enemyCount[currentLevel];
    }

    /**
     * Makes alive and visible only enemies whose 1-based spawn in column 8 is the current spawn,
     * and counts the unkilled ones. A column 8 of 2 matches startIndex 1. The targeting pass then
     * runs.
     */
    private static void updateEnemyVisibility() {
        int i;
        remainingEnemies = 0;
        i = 0;
        while (i < enemyCount[currentLevel]) {
            if (GameData.cutscene) {
                enemyGroups[i].setRenderingEnable(true);
            } else {
                if (enemyData[currentLevel][i][8] - 1.0f != startIndex) {
                    enemyGroups[i].setRenderingEnable(false);
                    enemyAlive[i] = false;
                } else {
                    enemyGroups[i].setRenderingEnable(true);
                    enemyAlive[i] = true;
                    if (!enemyKilled[currentLevel][i]) {
                        ++remainingEnemies;
                    }
                }
                if (levelCleared[stage][currentLevel] || enemyKilled[currentLevel][i]) {
                    enemyGroups[i].setRenderingEnable(true);
                }
            }
            ++i;
        }
        LevelScene.updateEnemyTargeting();
    }

    /**
     * Moves node, which is the camera or the stalker, from the current spawn to the next. First it
     * turns from aimYaw to endYaw over 500 ms. Then it moves to the waypoint over moveDuration
     * while turning to endYawTarget, and then on to the next spawn over returnDuration. After that
     * restartLevel rebuilds there.
     */
    private static void updateTravel(Node node) {
        int elapsed;
        if ((elapsed = (int)gameTime - startTime) <= 500) {
            float yaw = aimYaw + (endYaw - aimYaw) * (float)elapsed / 500.0f;
            camera.setOrientation((float)cameraYawBase + yaw, 0.0f, 1.0f, 0.0f);
        } else {
            int moveTime;
            // Example: with a 2000 ms outward leg, 1000 ms in places the node halfway between the
            // start and the waypoint.
            if ((moveTime = (int)gameTime - (startTime + 500)) < moveDuration + returnDuration) {
                if (moveTime <= moveDuration) {
                    // The camera keeps its eye height; the stalker stays on the ground at y 0.
                    node.setTranslation(cameraPosPrev[0] + (targetX - cameraPosPrev[0]) * (float)moveTime / (float)moveDuration, !stalkerMode ? cameraPos[1] : 0.0f, cameraPosPrev[2] + (targetZ - cameraPosPrev[2]) * (float)moveTime / (float)moveDuration);
                    float yaw = endYaw + (endYawTarget - endYaw) * (float)moveTime / (float)moveDuration;
                    if (stalkerMode) {
                        node.setOrientation((float)cameraYawBase + 180.0f + endYaw, 0.0f, 1.0f, 0.0f);
                    } else {
                        node.setOrientation((float)cameraYawBase + yaw, 0.0f, 1.0f, 0.0f);
                    }
                } else {
                    moveTime = (int)gameTime - (startTime + 500 + moveDuration);
                    node.setTranslation(targetX + (LevelScene.spawnData[currentLevel][nextIndex - 1][0] - targetX) * (float)moveTime / (float)returnDuration, !stalkerMode ? cameraPos[1] : 0.0f, targetZ + (LevelScene.spawnData[currentLevel][nextIndex - 1][2] - targetZ) * (float)moveTime / (float)returnDuration);
                    if (stalkerMode) {
                        node.setOrientation((float)cameraYawBase + 180.0f + endYawTarget, 0.0f, 1.0f, 0.0f);
                    } else {
                        node.setOrientation((float)cameraYawBase + endYawTarget, 0.0f, 1.0f, 0.0f);
                    }
                }
                // The stalker plays its walk frames; the camera bobs instead.
                if (stalkerMode) {
                    node.animate(2400 + 390 * (int)(gameTime & 0x3E8L) / 1000);
                } else {
                    updateCameraSway();
                }
            } else {
                if (stalkerMode) {
                    stalkerGroup.setRenderingEnable(false);
                }
                restartLevel();
            }
        }
    }

    /**
     * During travel it runs updateTravel on the stalker or the camera. Otherwise it plays the
     * scripted stalker scene while a cutscene is running, or applies aim, position and recoil to
     * the camera.
     */
    private static void updateCameraMode() {
        try {
            switch (state) {
                case 1: {
                    if (stalkerMode) {
                        LevelScene.updateTravel(stalkerGroup);
                        return;
                    }
                    LevelScene.updateTravel(camera);
                    return;
                }
                default: {
                    // For 6000 ms the scene holds a fixed camera and stalker placement, with the
                    // view turned 65 degrees from the base yaw. During the last 1000 ms it sweeps
                    // to 88 degrees while the stalker plays frames 1700 to 2000.
                    if (GameData.cutscene && !stalkerFinished) {
                        int elapsed = (int)gameTime - stalkerStart;
                        LevelScene.setCameraTranslation(61.5f, 3.0f, 134.0f);
                        stalkerGroup.setTranslation(75.2f, 0.0f, 130.0f);
                        stalkerGroup.setOrientation((float)cameraYawBase + 180.0f, 0.0f, 1.0f, 0.0f);
                        if (elapsed <= 6000) {
                            if (elapsed >= 5000) {
                                stalkerGroup.animate(1700 + 300 * (1000 - (6000 - elapsed)) / 1000);
                                camera.setOrientation((float)cameraYawBase + (float)(65 + 23 * (1000 - (6000 - elapsed)) / 1000), 0.0f, 1.0f, 0.0f);
                                camera.postRotate(-10.0f, 1.0f, 0.0f, 0.0f);
                            } else {
                                camera.setOrientation((float)(cameraYawBase + 65), 0.0f, 1.0f, 0.0f);
                                camera.postRotate(-10.0f, 1.0f, 0.0f, 0.0f);
                                stalkerGroup.animate(200);
                            }
                        } else {
                            stalkerTime = (int)gameTime;
                            stalkerFinished = true;
                        }
                    } else if (stalkerFinished) {
                        int elapsed = (int)gameTime - stalkerTime;
                        float startX = 61.5f;
                        float endX = 75.2f;
                        float startY = 3.0f;
                        float startZ = 134.0f;
                        float endZ = 130.0f;
                        if (elapsed <= 3750) {
                            LevelScene.setCameraTranslation(startX + (endX - startX) * (float)elapsed / 5000.0f, startY + 0.0f * (float)elapsed / 5000.0f, startZ + (endZ - startZ) * (float)elapsed / 5000.0f);
                        } else {
                            GameData.cutscene = false;
                            GameData.showDialogue((short)20, (byte)0);
                            stalkerFinished = false;
                        }
                    } else {
                        LevelScene.updateCamera();
                        LevelScene.setCameraTranslation(cameraPos[0], cameraPos[1], cameraPos[2]);
                        LevelScene.updateRecoil();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches and drops every scene node, including enemy slot 0 and the stalker, and marks the
     * scene for a full rebuild.
     */
    public static void clearScene() {
        animatedIndex = -1;
        for (int i = 0; i < 32; ++i) {
            world.removeChild(meshA[i]);
            meshA[i] = null;
            world.removeChild(sprites[i]);
            sprites[i] = null;
        }
        System.gc();
        for (int i = 0; i < 10; ++i) {
            world.removeChild(enemyGroups[i]);
            enemyGroups[i] = null;
        }
        System.gc();
        for (int i = 0; i < 32; ++i) {
            world.removeChild(meshB[i]);
            meshB[i] = null;
        }
        System.gc();
        for (int i = 0; i < 10; ++i) {
            world.removeChild(meshC[i]);
            meshC[i] = null;
        }
        System.gc();
        for (int i = 0; i < 32; ++i) {
            world.removeChild(lights[i]);
            lights[i] = null;
        }
        System.gc();
        for (int i = 0; i < 10; ++i) {
            world.removeChild(groupsA[i]);
            groupsA[i] = null;
        }
        System.gc();
        world.removeChild(stalkerGroup);
        stalkerGroup = null;
        System.gc();
        world.removeChild(ambientLight);
        ambientLight = null;
        System.gc();
        needsRebuild = true;
    }

    /**
     * clearLevelObjects must run before currentLevel changes, because it keeps meshes by comparing
     * against selectedLevel. resetRound then sizes spawn flags for the new record, and state 13
     * loads and places the rest on the next update.
     */
    private static void restartLevel() {
        LevelScene.clearLevelObjects();
        stalkerMode = false;
        currentLevel = selectedLevel;
        LevelScene.resetRound();
        LevelScene.setState((short)13);
    }

    /**
     * Draws nothing while loading or in state 14. Otherwise it clears the screen to the record
     * color and renders the whole world through graphics3D.
     */
    public static void render(Graphics graphics) {
        try {
            ArrayUtil.update();
            if (state == -2 || state == 0 || state == 13 || state == 14) {
                return;
            }
            LevelScene.clearScreen(graphics);
            graphics3D.bindTarget(graphics);
            graphics3D.render(world);
            graphics3D.releaseTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps pitch within ±50 degrees.
     */
    private static float clampPitch(float value) {
        if (value >= 50.0f) {
            return 50.0f;
        }
        if (value <= -50.0f) {
            return -50.0f;
        }
        return value;
    }

    /**
     * Example: limits of 60 and 45 keep the yaw between -45 and 60.
     */
    private static float clampYawRange(float value) {
        float max = spawnData[currentLevel][startIndex][5];
        float min = spawnData[currentLevel][startIndex][6];
        // The yaw range comes from two unsigned bytes: column 5 is the left limit (positive yaw
        // turns left, as in M3G and the aim angles) and column 6 the right limit, stored positive.
        if (value <= -min) {
            return -min;
        }
        if (value >= max) {
            return max;
        }
        return value;
    }

    /**
     * Turns right by 2 degrees per call, or 8 when fast, unless auto-aim holds the view.
     */
    public static void aimRight() {
        if (inputLocked) return;
        aimYaw = aimYaw - (Keys.fastRight ? 8.0f : 2.0f);
        aimYaw = LevelScene.clampYawRange(aimYaw);
    }

    public static void aimLeft() {
        if (inputLocked) return;
        aimYaw = aimYaw + (Keys.fastLeft ? 8.0f : 2.0f);
        aimYaw = LevelScene.clampYawRange(aimYaw);
    }

    /**
     * Looks up by 2 degrees per call, or 8 when fast.
     */
    public static void aimUp() {
        if (inputLocked) return;
        float step = Keys.fastUp ? 8.0f : 2.0f;
        aimPitch = aimPitch + step;
        aimPitch = LevelScene.clampPitch(aimPitch);
    }

    /**
     * Looks down by 2 degrees per call, or 10 when fast, within the ±50 pitch range.
     */
    public static void aimDown() {
        if (inputLocked) return;
        float step = Keys.fastDown ? 10.0f : 2.0f;
        aimPitch = aimPitch - step;
        aimPitch = LevelScene.clampPitch(aimPitch);
    }
}
