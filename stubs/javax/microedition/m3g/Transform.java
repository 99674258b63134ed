// Stand-in for the M3G (JSR 184) renderer: a 4x4 matrix, nothing is drawn.
package javax.microedition.m3g;

public class Transform {

    /** Row-major 4x4 matrix; the translation is at [3], [7], [11]. */
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** this = this * t */
    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * t.m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform t = new Transform();
        t.m[3] = tx;
        t.m[7] = ty;
        t.m[11] = tz;
        postMultiply(t);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform t = new Transform();
        t.m[0] = sx;
        t.m[5] = sy;
        t.m[10] = sz;
        postMultiply(t);
    }

    /**
     * this = this * R, R turning counter-clockwise by angle degrees about the axis.
     * A zero axis is taken as no rotation.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle also returns here, while M3G throws
        // IllegalArgumentException for that case.
        if (angle == 0.0f || len == 0.0f) {
            return;
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0f - c;
        Transform r = new Transform();
        r.m[0] = t * x * x + c;
        r.m[1] = t * x * y - s * z;
        r.m[2] = t * x * z + s * y;
        r.m[4] = t * x * y + s * z;
        r.m[5] = t * y * y + c;
        r.m[6] = t * y * z - s * x;
        r.m[8] = t * x * z - s * y;
        r.m[9] = t * y * z + s * x;
        r.m[10] = t * z * z + c;
        postMultiply(r);
    }

    /** Inverts the matrix, taken as affine (bottom row 0 0 0 1); throws ArithmeticException if singular. */
    public void invert() {
        // The bottom row is read as 0 0 0 1 whatever it holds, whereas M3G inverts the full 4x4
        // matrix.
        float a = m[0], b = m[1], c = m[2];
        float d = m[4], e = m[5], f = m[6];
        float g = m[8], h = m[9], k = m[10];
        float c00 = e * k - f * h, c01 = c * h - b * k, c02 = b * f - c * e;
        float c10 = f * g - d * k, c11 = a * k - c * g, c12 = c * d - a * f;
        float c20 = d * h - e * g, c21 = b * g - a * h, c22 = a * e - b * d;
        float det = a * c00 + b * c10 + c * c20;
        if (det == 0.0f) {
            throw new ArithmeticException("singular transform");
        }
        float tx = m[3], ty = m[7], tz = m[11];
        float[] r = new float[16];
        r[0] = c00 / det; r[1] = c01 / det; r[2] = c02 / det;
        r[4] = c10 / det; r[5] = c11 / det; r[6] = c12 / det;
        r[8] = c20 / det; r[9] = c21 / det; r[10] = c22 / det;
        r[3] = -(r[0] * tx + r[1] * ty + r[2] * tz);
        r[7] = -(r[4] * tx + r[5] * ty + r[6] * tz);
        r[11] = -(r[8] * tx + r[9] * ty + r[10] * tz);
        r[15] = 1.0f;
        System.arraycopy(r, 0, m, 0, 16);
    }
}
