// Stand-in for the M3G (JSR 184) renderer: keeps nothing, draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int EMISSIVE = 4096;

    /**
     * Values ignored; M3G keeps them.
     */
    public void setColor(int target, int argb) {
    }

    protected Object3D newCopy() {
        return new Material();
    }
}
