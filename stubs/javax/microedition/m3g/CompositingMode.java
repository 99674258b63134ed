// Stand-in for the M3G (JSR 184) renderer: keeps nothing, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int REPLACE = 68;

    /**
     * Ignored here; M3G keeps the mode and rejects unknown ones.
     */
    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    protected Object3D newCopy() {
        return new CompositingMode();
    }
}
