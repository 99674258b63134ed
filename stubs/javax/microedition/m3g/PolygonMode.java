// Stand-in for the M3G (JSR 184) renderer: keeps the polygon settings, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    private boolean perspectiveCorrection;
    private int culling = 160;
    private boolean twoSidedLighting;

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    /** 160 cull back, 161 cull front, 162 cull none. */
    public void setCulling(int mode) {
        culling = mode;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLighting = enable;
    }

    protected Object3D newCopy() {
        return new PolygonMode();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        PolygonMode p = (PolygonMode) copy;
        p.perspectiveCorrection = perspectiveCorrection;
        p.culling = culling;
        p.twoSidedLighting = twoSidedLighting;
    }
}
