// Stand-in for the M3G (JSR 184) renderer: keeps the clear flag, clears nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    private boolean colorClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    protected Object3D newCopy() {
        return new Background();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Background) copy).colorClear = colorClear;
    }
}
