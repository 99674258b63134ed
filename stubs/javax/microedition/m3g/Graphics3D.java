// Stand-in for the M3G (JSR 184) renderer: keeps no target, binding and rendering draw nothing.
// releaseTarget stands in for the device's frame time: it returns no sooner than FRAME_TIME ms after
// it last returned, so the game runs at about 20 frames a second as on a phone.
package javax.microedition.m3g;

public class Graphics3D {

    private static final long FRAME_TIME = 50L;

    private static Graphics3D instance;

    /** When releaseTarget last returned, in ms. */
    private long released;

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

    /**
     * Draws nothing and needs no bound target; M3G throws IllegalStateException without one.
     */
    public void render(World world) {
    }

    public void releaseTarget() {
        long wait = released + FRAME_TIME - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // the frame ends early
            }
        }
        released = System.currentTimeMillis();
    }
}
