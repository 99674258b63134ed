// Stand-in for the M3G (JSR 184) renderer: the scene root with its background, nothing is drawn.
package javax.microedition.m3g;

public class World extends Group {

    private Background background;

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    /** The camera is not kept. */
    public void setActiveCamera(Camera camera) {
    }

    protected Object3D newCopy() {
        return new World();
    }

    /** The copy shares the background. */
    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((World) copy).background = background;
    }
}
