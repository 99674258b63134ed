// Stand-in for the M3G (JSR 184) renderer: keeps the render state objects, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private Material material;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private final Texture2D[] textures = new Texture2D[2];

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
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
        Appearance a = (Appearance) copy;
        a.material = material;
        a.compositingMode = compositingMode;
        a.polygonMode = polygonMode;
        System.arraycopy(textures, 0, a.textures, 0, textures.length);
    }
}
