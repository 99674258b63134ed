// Stand-in for the M3G (JSR 184) renderer: keeps the light settings, lights nothing.
package javax.microedition.m3g;

public class Light extends Node {

    private int mode = 129;
    private int color = 0xFFFFFF;
    private float intensity = 1.0f;

    /** 128 ambient, 129 directional, 130 omni, 131 spot. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    protected Object3D newCopy() {
        return new Light();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        Light l = (Light) copy;
        l.mode = mode;
        l.color = color;
        l.intensity = intensity;
    }
}
