// Stand-in for the M3G (JSR 184) renderer: keeps only the textures, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private final Texture2D[] textures = new Texture2D[2];

    /**
     * Ignored here; M3G's Appearance keeps the material.
     */
    public void setMaterial(Material material) {
    }

    public void setCompositingMode(CompositingMode mode) {
    }

    public void setPolygonMode(PolygonMode mode) {
    }

    /** texture may be null (removes the unit's texture). */
    public void setTexture(int unit, Texture2D texture) {
        textures[unit] = texture;
    }

    public Texture2D getTexture(int unit) {
        return textures[unit];
    }

    protected Object3D newCopy() {
        return new Appearance();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        System.arraycopy(textures, 0, ((Appearance) copy).textures, 0, textures.length);
    }
}
