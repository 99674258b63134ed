// Stand-in for the M3G (JSR 184) renderer: keeps translation, scale and orientation, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx, ty, tz;
    private float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    /** Rotation part only. */
    private final Transform orientation = new Transform();

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    public void setScale(float x, float y, float z) {
        sx = x;
        sy = y;
        sz = z;
    }

    public void getScale(float[] xyz) {
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    /** Replaces the orientation; (0, 0, 0, 0) gives no rotation. */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        // A zero axis with a nonzero angle also gives no rotation here, where M3G throws
        // IllegalArgumentException.
        orientation.postRotate(angle, ax, ay, az);
    }

    /** orientation = R * orientation */
    public void preRotate(float angle, float ax, float ay, float az) {
        Transform r = new Transform();
        r.postRotate(angle, ax, ay, az);
        r.postMultiply(orientation);
        orientation.set(r);
    }

    /** orientation = orientation * R */
    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    /** out = T * R * S */
    public void getCompositeTransform(Transform out) {
        out.setIdentity();
        out.postTranslate(tx, ty, tz);
        out.postMultiply(orientation);
        out.postScale(sx, sy, sz);
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        Transformable t = (Transformable) copy;
        t.setTranslation(tx, ty, tz);
        t.setScale(sx, sy, sz);
        t.orientation.set(orientation);
    }
}
