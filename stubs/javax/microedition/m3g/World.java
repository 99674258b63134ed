// Stand-in for the M3G (JSR 184) renderer: the scene root, nothing is drawn.
package javax.microedition.m3g;

public class World extends Group {

    private Background background;
    private Camera activeCamera;

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    protected Object3D newCopy() {
        return new World();
    }

    /** The copy shares the background and the active camera. */
    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((World) copy).background = background;
        ((World) copy).activeCamera = activeCamera;
    }
}
