// Stand-in for the M3G (JSR 184) renderer: keeps no target, binding and rendering draw nothing.
package javax.microedition.m3g;

public class Graphics3D {

    private static Graphics3D instance;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
