// Stand-in for the M3G (JSR 184) renderer: keeps only the appearances, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final Appearance[] appearances;

    /**
     * One appearance slot per index buffer (the buffers themselves are not kept); appearances
     * may be null or shorter (missing ones are null).
     */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        // M3G rejects short appearances; here missing slots stay null.
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, Math.min(appearances.length, submeshes.length));
        }
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /** The copy has its own appearance array (same Appearance objects). */
    protected Object3D newCopy() {
        return new Mesh(null, new IndexBuffer[appearances.length], appearances);
    }
}
