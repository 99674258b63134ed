// Stand-in for the M3G (JSR 184) renderer: keeps nothing, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    /**
     * Ignored here; M3G keeps the mode.
     */
    public void setCulling(int mode) {
    }

    public void setTwoSidedLightingEnable(boolean enable) {
    }

    protected Object3D newCopy() {
        return new PolygonMode();
    }
}
