// Stand-in for the M3G (JSR 184) renderer: keeps no projection, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    /**
     * Ignored here; M3G's Camera keeps the projection.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }

    protected Object3D newCopy() {
        return new Camera();
    }
}
