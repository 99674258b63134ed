// Stand-in for the M3G (JSR 184) renderer: keeps the strip indices, draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    private final int[] indices;
    private final int[] stripLengths;

    /** Strip i uses the next stripLengths[i] entries of indices. The values are not checked. */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = new int[indices.length];
        System.arraycopy(indices, 0, this.indices, 0, indices.length);
        this.stripLengths = new int[stripLengths.length];
        System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
    }

    protected Object3D newCopy() {
        return new TriangleStripArray(indices, stripLengths);
    }
}
