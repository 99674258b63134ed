// Stand-in for the M3G (JSR 184) renderer: keeps the blending values, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    private int blending = 68;
    private float alphaThreshold;

    /** 64 alpha, 65 alpha add, 66 modulate, 67 modulate x2, 68 replace. */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    protected Object3D newCopy() {
        return new CompositingMode();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((CompositingMode) copy).blending = blending;
        ((CompositingMode) copy).alphaThreshold = alphaThreshold;
    }
}
