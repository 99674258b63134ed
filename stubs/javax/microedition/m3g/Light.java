// Stand-in for the M3G (JSR 184) renderer: keeps no light settings, lights nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;

    /**
     * Mode, colour and intensity are dropped; M3G's Light keeps them.
     */
    public void setMode(int mode) {
    }

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }

    protected Object3D newCopy() {
        return new Light();
    }
}
