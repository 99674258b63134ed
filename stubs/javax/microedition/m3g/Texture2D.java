// Stand-in for the M3G (JSR 184) renderer: keeps only the texture image, draws nothing.
package javax.microedition.m3g;

/**
 * Blending, blend color and filtering settings are ignored here, unlike M3G, which stores them.
 */
public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_MODULATE = 227;

    private final Image2D image;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
    }

    public void setBlendColor(int rgb) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }

    protected Object3D newCopy() {
        return new Texture2D(image);
    }
}
