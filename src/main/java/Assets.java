/*
 * Loads a packed binary mesh resource into an M3G Mesh and keeps a 100-slot texture cache shared
 * with sprite creation. loadMesh reads texture-group records, then positions, normals, texture
 * coordinates and per-triangle data. It expands the indexed data so every triangle corner becomes
 * its own vertex, and builds one triangle-strip buffer and Appearance per group. It then textures
 * each group through loadTexture. loadTexture and createSprite share the textures, textureNames
 * and textureLocked arrays: a cache hit locks the slot, and a miss appends at textureCount.
 * initTextures must run before either of them, because it allocates those arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Assets {
	/**
	 * The mesh fields below are static and are overwritten by each loadMesh call, so they describe
	 * the most recently loaded mesh.
	 */
	public static VertexArray positions;
	public static VertexArray normals;
	public static VertexBuffer vertexBuffer;
	public static IndexBuffer[] indexBuffers;
	public static short vertexCount = 0;
	/**
	 * vertexCount * 3 components, each read from one signed byte, so every value lies in
	 * -128..127.
	 */
	public static short[] positionData;
	public static short[] normalData;
	/**
	 * Pairs of U then V, each an unsigned byte plus the file's U or V offset.
	 */
	public static short[] texCoordData;
	/**
	 * Rebuilt for every face group inside loadMesh, so after loading it holds only the last
	 * group's indices.
	 */
	public static int[] stripIndices;
	public static Texture2D[] textures;
	public static String[] textureNames;
	public static byte textureCount = 0;
	/**
	 * A locked slot survives releaseTextures; loadTexture and createSprite lock a slot whenever
	 * they find its name already cached.
	 */
	public static boolean[] textureLocked;
	/**
	 * Set by createSprite from the sprite texture's image, except when the id is -100.
	 */
	public static int spriteWidth;
	public static int spriteHeight;

	static {
		float[] zeros = new float[]{0.0f, 0.0f, 0.0f};
	}
    
	public static void releaseTextures() {
        // Only unlocked slots are emptied; setting the name to "" makes findTexture skip the slot.
        // textureCount goes back to 0 afterwards whatever stays locked.
        for (byte i = 0; i < 100; i++) {
            if (!Assets.textureLocked[i]) {
            	Assets.textures[i] = null;
            	Assets.textureNames[i] = "";
            }
        }
        System.gc();
        Assets.textureCount = 0;
    }

	public static void initTextures() {
        Assets.textureCount = 0;
        // Fresh arrays drop every cached texture and every lock, so all names start as null and
        // findTexture finds nothing until loading adds entries.
        Assets.textureLocked = new boolean[100];
        Assets.textures = new Texture2D[100];
        Assets.textureNames = new String[100];
        System.gc();
    }

    private static byte findTexture(final String name) {
        // Linear scan of all 100 slots that returns the first slot whose name matches. Null slots
        // never match, and the empty name is never reported as found. For example, findTexture("")
        // always gives -1.
        for (byte i = 0; i < 100; i++) {
            if (name.equals(Assets.textureNames[i]) && !name.equals("")) {
                return i;
            }
        }
        return -1;
    }

    public static Mesh loadMesh(final String path) throws IOException {
        final DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream(path));
        // header value, not used
        in.readInt();
        final int scaleX = in.readInt();
        final int scaleY = in.readInt();
        final int scaleZ = in.readInt();
        // The group count is one signed byte. Each group record is a length-prefixed name of one
        // byte per character, followed by alpha, blend and cull bytes.
        final String[] texNames = new String[in.readByte()];
        final float[] texAlpha = new float[texNames.length];
        final byte[] texBlend = new byte[texNames.length];
        final byte[] texCull = new byte[texNames.length];
        for (int i = 0; i < texNames.length; ++i) {
            final char[] nameChars = new char[in.readByte()];
            for (int j = 0; j < nameChars.length; ++j) {
                nameChars[j] = (char) in.readByte();
            }
            texNames[i] = String.valueOf(nameChars);
            // A group alpha of 0 later gives a white emissive material; any other value is a
            // percentage threshold, so 50 becomes 0.5.
            texAlpha[i] = in.readByte();
            texBlend[i] = in.readByte();
            texCull[i] = in.readByte();
        }
        Assets.vertexCount = in.readShort();
        Assets.positionData = new short[Assets.vertexCount * 3];
        for (int i = 0; i < Assets.positionData.length; ++i) {
        	Assets.positionData[i] = in.readByte();
        }
        // The normal count is read separately and need not equal vertexCount.
        Assets.normalData = new short[in.readShort() * 3];
        for (int i = 0; i < Assets.normalData.length; ++i) {
        	Assets.normalData[i] = in.readByte();
        }
        // Texture coordinates are unsigned bytes shifted by per-axis offsets; even indices take U
        // and odd indices take V. For example, byte 200 with uvOffsetU = -128 stores 72.
        final int uvOffsetU = in.readInt();
        final int uvOffsetV = in.readInt();
        final int uvScale = in.readInt();
        Assets.texCoordData = new short[in.readShort() * 2];
        for (int i = 0; i < Assets.texCoordData.length; ++i) {
            if (i % 2 == 1) {
            	Assets.texCoordData[i] = (short) (in.readUnsignedByte() + uvOffsetV);
            }
            else {
            	Assets.texCoordData[i] = (short) (in.readUnsignedByte() + uvOffsetU);
            }
        }
        final short triCount;
        // After the count come triCount (group, flag) byte pairs, then three short position
        // indices per triangle, then the normal indices, then the UV indices, each block in
        // triangle order.
        final int[] posIndices = new int[(triCount = in.readShort()) * 3];
        final int[] normIndices = new int[triCount * 3];
        final short[] texIndices = new short[triCount * 3];
        final short[] faceTex = new short[triCount];
        final byte[] faceFlags = new byte[triCount];
        for (int i = 0; i < triCount; ++i) {
        	faceTex[i] = in.readByte();
        	faceFlags[i] = in.readByte();
        }
        for (int i = 0; i < triCount * 3; ++i) {
            posIndices[i] = in.readShort();
        }
        for (int i = 0; i < triCount * 3; ++i) {
            normIndices[i] = in.readShort();
        }
        for (int i = 0; i < triCount * 3; ++i) {
            texIndices[i] = in.readShort();
        }
        // Corner k of triangle t becomes vertex t*3+k, so each corner can carry its own normal and
        // UV. For example, a corner with posIdx 5 copies positionData[15..17].
        final short[] expandedPos = new short[triCount * 3 * 3];
        final short[] expandedNorm = new short[triCount * 3 * 3];
        for (int faceVert = 0; faceVert < triCount * 3; ++faceVert) {
            final int posIdx = posIndices[faceVert];
            final int normIdx = normIndices[faceVert];
            for (int comp = 0; comp < 3; ++comp) {
            	expandedPos[faceVert * 3 + comp] = Assets.positionData[posIdx * 3 + comp];
            	expandedNorm[faceVert * 3 + comp] = Assets.normalData[normIdx * 3 + comp];
            }
        }
        final Vector expandedUv = new Vector();
        for (int faceVert = 0; faceVert < triCount * 3; ++faceVert) {
            final short uvIdx = texIndices[faceVert];
            expandedUv.addElement(new Short(Assets.texCoordData[uvIdx * 2 + 0]));
            expandedUv.addElement(new Short(Assets.texCoordData[uvIdx * 2 + 1]));
        }
        // Three components of 2 bytes each, matching the short data set at 155 and 156.
        Assets.positions = new VertexArray(expandedPos.length / 3, 3, 2);
        Assets.normals = new VertexArray(expandedPos.length / 3, 3, 2);
        // trimToSize makes capacity equal size, so capacity() gives the exact element count used
        // to size uvData.
        expandedUv.trimToSize();
        final short[] uvData = new short[expandedUv.capacity()];
        for (int i = 0; i < uvData.length; ++i) {
            uvData[i] = (Short) expandedUv.elementAt(i);
        }
        final VertexArray uvArray = new VertexArray(uvData.length / 2, 2, 2);
        uvArray.set(0, uvData.length / 2, uvData);
        Assets.positions.set(0, expandedPos.length / 3, expandedPos);
        Assets.normals.set(0, expandedPos.length / 3, expandedNorm);
        in.close();
        
        Assets.vertexBuffer = new VertexBuffer();
        float[] scale = new float[]{scaleX / 1000.0f, scaleY / 1000.0f, scaleZ / 1000.0f};
        float[] bias = null;
        // Positions use scale 1.0 and no bias. Texture coordinates are scaled by uvScale
        // millionths, so uvScale 3906 gives 0.003906 per unit.
        Assets.vertexBuffer.setPositions(Assets.positions, 1.0f, bias);
        Assets.vertexBuffer.setNormals(Assets.normals);
        Assets.vertexBuffer.setTexCoords(0, uvArray, uvScale / 1000000.0f, bias);
        Assets.indexBuffers = new IndexBuffer[texNames.length];
        final Appearance[] appearance = new Appearance[texNames.length];
        for (int faceGroup = 0; faceGroup < texNames.length; ++faceGroup) {
            final Vector vertexIndices = new Vector();
            final Vector groupStripLengths = new Vector();
            // A triangle belongs to the group whose index equals its faceTex byte. Its three
            // expanded vertices t*3..t*3+2 are added, and its flag byte becomes one strip length.
            for (short tri = 0; tri < triCount; ++tri) {
                if (faceGroup == faceTex[tri]) {
                    vertexIndices.addElement(new Short((short) (tri * 3 + 0)));
                    vertexIndices.addElement(new Short((short) (tri * 3 + 1)));
                    vertexIndices.addElement(new Short((short) (tri * 3 + 2)));
                    groupStripLengths.addElement(new Short(faceFlags[tri]));
                }
            }
            vertexIndices.trimToSize();
            Assets.stripIndices = new int[vertexIndices.capacity()];
            for (int j = 0; j < Assets.stripIndices.length; ++j) {
                Assets.stripIndices[j] = ((Short) vertexIndices.elementAt(j)).shortValue();
            }
            groupStripLengths.trimToSize();
            final int[] stripLengths = new int[groupStripLengths.capacity()];
            for (int j = 0; j < stripLengths.length; ++j) {
                stripLengths[j] = ((Short) groupStripLengths.elementAt(j)).shortValue();
            }
            appearance[faceGroup] = new Appearance();
            final CompositingMode compMode = new CompositingMode();
            final Material mat = new Material();
            appearance[faceGroup].setMaterial(mat);
            if (texAlpha[faceGroup] == 0.0f) {
                // 16777215 is 0xFFFFFF, so untextured-alpha groups glow full white regardless of
                // lighting.
                mat.setColor(Material.EMISSIVE, 16777215);
            }
            else {
                compMode.setAlphaThreshold(texAlpha[faceGroup] / 100.0f);
            }
            if (texBlend[faceGroup] != 0) {
                // The blend byte is passed unchanged as a CompositingMode blending constant; 0
                // keeps the default.
                compMode.setBlending(texBlend[faceGroup]);
            }
            appearance[faceGroup].setCompositingMode(compMode);
            // TriangleStripArray reads consecutive runs of stripIndices, one run per entry of
            // stripLengths. A length of 3 per triangle makes every triangle its own strip.
            Assets.indexBuffers[faceGroup] = new TriangleStripArray(Assets.stripIndices, stripLengths);
        }
        final Mesh mesh = new Mesh(Assets.vertexBuffer, Assets.indexBuffers, appearance);
        // Any exception ends the loop and is printed, so later groups keep no texture while the
        // mesh is still returned.
        try {
            for (int i = 0; i < texNames.length; ++i) {
                final String texName = texNames[i];
                // An empty group name marks an untextured group.
                if (texName.length() != 0) {
                    mesh.getAppearance(i).setTexture(0, loadTexture(texName));
                    System.gc();
                }
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        // A single PolygonMode is shared by every group. Culling follows group 0's cull byte only,
        // and two-sided lighting is on if any group has cull byte 1.
        final PolygonMode pm = new PolygonMode();
        pm.setPerspectiveCorrectionEnable(true);
        pm.setCulling((texCull[0] == 1) ? PolygonMode.CULL_NONE : PolygonMode.CULL_BACK);
        for (byte i = 0; i < texNames.length; ++i) {
            if (texCull[i] == 1) {
                pm.setTwoSidedLightingEnable(true);
                break;
            }
        }
        for (int i = 0; i < texNames.length; ++i) {
            mesh.getAppearance(i).setPolygonMode(pm);
        }
        // A uniform 0.1 node scale is applied on top of the vertex data.
        mesh.setScale(0.1f, 0.1f, 0.1f);
        return mesh;
    }
    
    public static Texture2D loadTexture(final String name) {
        Texture2D texture = null;
        try {
            final byte slot;
            // On a cache hit the stored texture is reused and its slot locked. On a miss, "/" +
            // name is loaded as an RGBA image and appended at textureCount.
            if ((slot = findTexture(name)) != -1) {
                texture = Assets.textures[slot];
                Assets.textureLocked[slot] = true;
            }
            else {
                texture = new Texture2D(new Image2D(Image2D.RGBA, Image.createImage("/" + name)));
                Assets.textureNames[Assets.textureCount] = name;
                Assets.textures[Assets.textureCount] = texture;
                ++Assets.textureCount;
            }
            // These settings are applied on hits too, so a shared texture is reset each time it is
            // requested.
            texture.setBlending(Texture2D.FUNC_MODULATE);
            texture.setBlendColor(0);
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
        }
        catch (Exception ex) {
        	// Any failure is printed, and the method returns whatever texture was assigned, which
        	// is null if the image never loaded.
        	ex.printStackTrace();
        }
        return texture;
    }

    public static Sprite3D createSprite(final int id) {
    	Image2D image = null;
    	Texture2D texture = null;
        // Ids above -100 index LevelScene.textureNames; other ids start from blood.png. Id -101 is
        // then switched to "", which findTexture never matches.
        String name = (id > -100) ? LevelScene.textureNames[id] : "blood.png";
        if (id == -101) {
            name = "";
        }
        final byte slot = findTexture(name);
        try {
            if (slot != -1) {
            	texture = Assets.textures[slot];
            	image = texture.getImage();
                Assets.textureLocked[slot] = true;
            }
            else if (id == -101) {
            	// The muzzle-flash texture is built from GameHud.muzzleFlashImage on every call
            	// and is never stored in the cache.
            	image = new Image2D(Image2D.RGBA, GameHud.muzzleFlashImage);
                texture = new Texture2D(image);
            }
            else {
            	image = new Image2D(Image2D.RGBA, Image.createImage("/" + name));
                texture = new Texture2D(image);
                Assets.textureNames[Assets.textureCount] = name;
                Assets.textures[Assets.textureCount] = texture;
                ++Assets.textureCount;
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        final CompositingMode cm = new CompositingMode();
        // Id -100 uses alpha blending, id -101 uses additive alpha, and every other id takes its
        // blending mode from LevelScene.lightIndex[id].
        if (id == -100) {
            cm.setBlending(CompositingMode.ALPHA);
        }
        else if (id == -101) {
            cm.setBlending(CompositingMode.ALPHA_ADD);
        }
        else {
            cm.setBlending(LevelScene.lightIndex[id]);
        }
        if (id != -101) {
            // Threshold 1.0 keeps only fully opaque texels; the muzzle flash passes texels from
            // 0.6 alpha upward.
            cm.setAlphaThreshold(1.0f);
        }
        else {
            cm.setAlphaThreshold(0.6f);
        }
        final Appearance appearance = new Appearance();
        appearance.setCompositingMode(cm);
        
        appearance.setTexture(0, texture);
        // The true argument makes the sprite scaled, so its size follows the node transform.
        final Sprite3D sprite = new Sprite3D(true, image, appearance);
        if (id != -100) {
        	spriteWidth = appearance.getTexture(0).getImage().getWidth();
        	spriteHeight = appearance.getTexture(0).getImage().getHeight();
        }
        System.gc();
        return sprite;
    }

    public static int getSpriteWidth() {
        return Assets.spriteWidth;
    }

    public static int getSpriteHeight() {
        return Assets.spriteHeight;
    }
}
