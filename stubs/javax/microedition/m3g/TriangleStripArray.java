// Stand-in for the M3G (JSR 184) renderer: keeps no indices, draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    /**
     * Nulls accepted; M3G throws.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }

    protected Object3D newCopy() {
        return new TriangleStripArray(null, null);
    }
}
