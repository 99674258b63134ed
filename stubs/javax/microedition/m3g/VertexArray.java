// Stand-in for the M3G (JSR 184) renderer: keeps vertex values, draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    private final int components;
    private final int componentSize;
    private final short[] values;

    public VertexArray(int vertexCount, int components, int componentSize) {
        this.components = components;
        this.componentSize = componentSize;
        values = new short[vertexCount * components];
    }

    /** Copies count vertices from src into the array, starting at vertex first. */
    public void set(int first, int count, short[] src) {
        System.arraycopy(src, 0, values, first * components, count * components);
    }

    protected Object3D newCopy() {
        VertexArray copy = new VertexArray(values.length / components, components, componentSize);
        System.arraycopy(values, 0, copy.values, 0, values.length);
        return copy;
    }
}
