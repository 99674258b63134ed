// Stand-in for the M3G (JSR 184) renderer: keeps no vertex values, draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    /**
     * Unchecked; M3G rejects zeros.
     */
    public VertexArray(int vertexCount, int components, int componentSize) {
    }

    public void set(int first, int count, short[] src) {
    }

    protected Object3D newCopy() {
        return new VertexArray(0, 0, 0);
    }
}
