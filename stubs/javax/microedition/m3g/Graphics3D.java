// Stand-in for the M3G (JSR 184) renderer: binding and rendering draw nothing.
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;
    private Object target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** target is normally a javax.microedition.lcdui.Graphics. */
    public void bindTarget(Object target) {
        this.target = target;
    }

    /** Draws nothing. */
    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
