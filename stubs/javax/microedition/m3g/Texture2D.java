// Stand-in for the M3G (JSR 184) renderer: keeps the texture image and settings, draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    private final Image2D image;
    private int blending = 227;
    private int blendColor;
    private int levelFilter = 208;
    private int imageFilter = 210;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    /** 224 add, 225 blend, 226 decal, 227 modulate, 228 replace. */
    public void setBlending(int func) {
        blending = func;
    }

    public void setBlendColor(int rgb) {
        blendColor = rgb;
    }

    /** 208 base level, 209 linear, 210 nearest. */
    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    protected Object3D newCopy() {
        return new Texture2D(image);
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        Texture2D t = (Texture2D) copy;
        t.blending = blending;
        t.blendColor = blendColor;
        t.setFiltering(levelFilter, imageFilter);
    }
}
