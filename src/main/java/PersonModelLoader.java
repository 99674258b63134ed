import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

// PersonModelLoader: builds character model groups from /pers.m3g and
// attaches a variant mesh to each group.
public final class PersonModelLoader {

    private static Mesh tempMesh;
    private static Light tempLight;

    // Variant stored per slot
    private static final byte[] slotKinds = new byte[10];

    // Sub-index of the variant per slot
    public static byte[] subIndices = new byte[10];

    // Loads the model world if needed, builds the group for the slot and
    // attaches the variant mesh.
    public static void loadSlot(byte kind, byte slot) {
        Object3D[] loaded;
        int i;

        // Load model world if not yet available
        if (LevelScene.levelWorld == null) {
            try {
                loaded = Loader.load("/pers.m3g");
                for (i = 0; i < loaded.length; ++i) {
                    if (loaded[i] instanceof World) {
                        // If several Worlds are loaded, the last one wins; any load failure is
                        // swallowed and levelWorld stays null, so the find calls below would then
                        // fail.
                        LevelScene.levelWorld = (World)loaded[i];
                    }
                }
            }
            catch (Exception ex) {
            }
        }

        // The variant is recorded before the group is built, so getSlotValue reflects it even if
        // building fails later.
        PersonModelLoader.slotKinds[slot] = kind;

        // Branch: group already exists?
        if (LevelScene.enemyGroups[slot] != null) {
            // An existing group gets one more variant mesh each time; earlier ones are not
            // removed.
            PersonModelLoader.attachMesh(kind, slot);
            PersonModelLoader.applyAppearance(slot);
        } else {
            // Slot 0 is the template: it is built from the world once and other slots duplicate
            // it; building slot 0 does not assign enemyGroups[slot] for other slots.
            if (LevelScene.enemyGroups[0] == null) {
                LevelScene.enemyGroups[0] = new Group();
                Group grp = LevelScene.enemyGroups[0];
                // Meshes 1-12, rendered
                for (i = 0; i < 12; ++i) {
                    // Mesh ids 1-12 are the parts applyAppearance later finds and retextures.
                    PersonModelLoader.tempMesh = (Mesh)LevelScene.levelWorld.find(i + 1);
                    Mesh mesh = (Mesh)PersonModelLoader.tempMesh.duplicate();
                    grp.addChild(mesh);
                    PersonModelLoader.tempMesh = null;
                    // The static reference is cleared and gc requested after each copy to keep
                    // only one source mesh reachable at a time.
                    System.gc();
                }
                // Meshes 30-33, hidden
                for (i = 30; i < 34; ++i) {
                    PersonModelLoader.tempMesh = (Mesh)LevelScene.levelWorld.find(i);
                    Mesh mesh = (Mesh)PersonModelLoader.tempMesh.duplicate();
                    mesh.setRenderingEnable(false);
                    grp.addChild(mesh);
                    PersonModelLoader.tempMesh = null;
                    System.gc();
                }
                // Load light (index 50)
                PersonModelLoader.tempLight = (Light)LevelScene.levelWorld.find(50);
                Light light = (Light)PersonModelLoader.tempLight.duplicate();
                light.setRenderingEnable(false);
                grp.addChild(light);
                PersonModelLoader.tempLight = null;
                System.gc();
            } else {
                LevelScene.enemyGroups[slot] = (Group)LevelScene.enemyGroups[0].duplicate();
            }
            LevelScene.enemyGroups[slot].setRenderingEnable(false);
            LevelScene.world.addChild(LevelScene.enemyGroups[slot]);
            PersonModelLoader.attachMesh(kind, slot);
            PersonModelLoader.applyAppearance(slot);
        }
    }

    // Attach the variant's mesh to the slot's group.
    // Variant 0 uses mesh 22 and sub-index 0; other variants cycle through
    // meshes 22-24 with sub-indices 1-3 in groups of three.
    private static void attachMesh(byte kind, byte slot) {
        byte meshId;
        if (kind == 0) {
            meshId = 22;
            subIndices[slot] = (byte)(kind - 0);
        } else if (kind > 0 && kind < 4) {
            // Variants 1-3 map to meshes 22-24; 4-6, 7-9 and 10 up repeat that, e.g. kind 5 gives
            // mesh 23, sub-index 2.
            meshId = (byte)(kind + 21);
            subIndices[slot] = (byte)(kind - 0);
        } else if (kind >= 4 && kind < 7) {
            meshId = (byte)(kind + 18);
            subIndices[slot] = (byte)(kind - 3);
        } else if (kind >= 7 && kind < 10) {
            meshId = (byte)(kind + 15);
            subIndices[slot] = (byte)(kind - 6);
        } else {
            // Kinds above 12 or negative give mesh ids outside 22-24.
            meshId = (byte)(kind + 12);
            subIndices[slot] = (byte)(kind - 9);
        }

        tempMesh = (Mesh)LevelScene.levelWorld.find(meshId);
        Mesh dup = (Mesh)tempMesh.duplicate();
        LevelScene.enemyGroups[slot].addChild(dup);
        tempMesh = null;
    }

    // Apply a shared textured appearance to the group's 12 meshes.
    private static void applyAppearance(byte slot) {
        // A fresh Appearance is made per call but shared by all 12 meshes of the group, so
        // changing it affects every part.
        CompositingMode comp = new CompositingMode();

        Appearance shared;
        shared = new Appearance();
        Texture2D tex = Assets.loadTexture("pstalker.png");
        shared.setTexture(0, tex);
        comp.setBlending(CompositingMode.REPLACE);

        Material mat = new Material();
        shared.setCompositingMode(comp);
        shared.setMaterial(mat);

        for (byte ci = 0; ci < 12; ++ci) {
            // Assumes children 1-12 exist in the group and are Meshes; otherwise the cast or
            // setAppearance fails.
            Mesh child = (Mesh)LevelScene.enemyGroups[slot].find(ci + 1);
            child.setAppearance(0, shared);
            System.gc();
        }
    }

    public static byte getSlotValue(byte idx) {
        return slotKinds[idx];
    }

    // Same as applyAppearance, but for the instance groups in LevelScene.groupsA.
    private static void applyAppearanceToInstance(byte idx) {
        CompositingMode cm = new CompositingMode();
        Appearance shared;
        shared = new Appearance();
        Texture2D tex = Assets.loadTexture("pstalker.png");
        shared.setTexture(0, tex);
        cm.setBlending(CompositingMode.REPLACE);
        Material mat = new Material();
        shared.setCompositingMode(cm);
        shared.setMaterial(mat);
        for (byte ci = 0; ci < 12; ++ci) {
            Mesh child = (Mesh)LevelScene.groupsA[idx].find(ci + 1);
            child.setAppearance(0, shared);
            System.gc();
        }
    }

    // Duplicate the template group into an instance, attach its extra mesh
    // and pose it at the type's animation time.
    public static void spawnInstance(byte instanceIdx, byte type) {
        // Duplicate template if available
        if (LevelScene.enemyGroups[0] != null) {
            LevelScene.groupsA[instanceIdx] = (Group)LevelScene.enemyGroups[0].duplicate();
        }
        // If enemyGroups[0] is null, this relies on groupsA[instanceIdx] already being set.
        LevelScene.groupsA[instanceIdx].setRenderingEnable(true);
        LevelScene.world.addChild(LevelScene.groupsA[instanceIdx]);

        // Attach specific mesh child
        byte meshId = LevelScene.personMeshIds[type];
        // An id of 0 in the table means no extra mesh.
        if (meshId != 0) {
            tempMesh = (Mesh)LevelScene.levelWorld.find(meshId);
            Mesh m = (Mesh)tempMesh.duplicate();
            LevelScene.groupsA[instanceIdx].addChild(m);
            tempMesh = null;
        }
        applyAppearanceToInstance(instanceIdx);
        // Table values are in hundreds of time units; 3 animates at time 300.
        int animTime = LevelScene.personPoseTimes[type] * 100;
        LevelScene.groupsA[instanceIdx].animate(animTime);
        System.gc();
    }
}
