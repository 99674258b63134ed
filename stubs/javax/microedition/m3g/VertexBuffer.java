// Stand-in for the M3G (JSR 184) renderer: keeps no vertex arrays, draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    /**
     * Arguments ignored, unlike M3G.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setNormals(VertexArray normals) {
    }

    public void setTexCoords(int unit, VertexArray texCoords, float scale, float[] bias) {
    }

    protected Object3D newCopy() {
        return new VertexBuffer();
    }
}
