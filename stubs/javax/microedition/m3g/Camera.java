// Stand-in for the M3G (JSR 184) renderer: keeps the projection values, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    private float fovy, aspect, near, far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    protected Object3D newCopy() {
        return new Camera();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Camera) copy).setPerspective(fovy, aspect, near, far);
    }
}
