// Stand-in for the M3G (JSR 184) renderer: keeps the vertex arrays, draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    private VertexArray positions;
    private float positionScale = 1.0f;
    private float[] positionBias;
    private VertexArray normals;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScale = new float[] {1.0f, 1.0f};
    private final float[][] texCoordBias = new float[2][];

    /** bias may be null (no bias). */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    /** bias may be null (no bias). */
    public void setTexCoords(int unit, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[unit] = texCoords;
        texCoordScale[unit] = scale;
        texCoordBias[unit] = bias;
    }

    protected Object3D newCopy() {
        return new VertexBuffer();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        VertexBuffer v = (VertexBuffer) copy;
        v.setPositions(positions, positionScale, positionBias);
        v.setNormals(normals);
        for (int i = 0; i < texCoords.length; i++) {
            v.setTexCoords(i, texCoords[i], texCoordScale[i], texCoordBias[i]);
        }
    }
}
