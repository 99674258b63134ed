// Stand-in for the M3G (JSR 184) renderer: keeps the material colours, draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {

    private int ambient = 0x333333;
    private int diffuse = 0xFFCCCCCC;
    private int emissive;
    private int specular;

    /** target is a mask of 1024 ambient, 2048 diffuse, 4096 emissive, 8192 specular. */
    public void setColor(int target, int argb) {
        if ((target & 1024) != 0) {
            ambient = argb;
        }
        if ((target & 2048) != 0) {
            diffuse = argb;
        }
        if ((target & 4096) != 0) {
            emissive = argb;
        }
        if ((target & 8192) != 0) {
            specular = argb;
        }
    }

    protected Object3D newCopy() {
        return new Material();
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        Material m = (Material) copy;
        m.ambient = ambient;
        m.diffuse = diffuse;
        m.emissive = emissive;
        m.specular = specular;
    }
}
