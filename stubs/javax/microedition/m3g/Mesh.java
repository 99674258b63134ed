// Stand-in for the M3G (JSR 184) renderer: keeps the mesh data, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {

    private final VertexBuffer vertices;
    private final IndexBuffer[] submeshes;
    private final Appearance[] appearances;

    /** One submesh per index buffer; appearances may be null or shorter (missing ones are null). */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[submeshes.length];
        System.arraycopy(submeshes, 0, this.submeshes, 0, submeshes.length);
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
        return new Mesh(vertices, submeshes, appearances);
    }
}
