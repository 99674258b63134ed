// Stand-in for the M3G (JSR 184) renderer: keeps nothing, clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    /**
     * Ignored here; M3G's Background keeps the flag.
     */
    public void setColorClearEnable(boolean enable) {
    }

    protected Object3D newCopy() {
        return new Background();
    }
}
