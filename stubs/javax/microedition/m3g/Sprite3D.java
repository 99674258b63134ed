// Stand-in for the M3G (JSR 184) renderer: keeps the sprite image and crop, draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;
    private int cropX, cropY, cropWidth, cropHeight;

    /** The crop starts as the whole image (empty if image is null). */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        if (image != null) {
            setCrop(0, 0, image.getWidth(), image.getHeight());
        }
    }

    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    protected Object3D newCopy() {
        return new Sprite3D(scaled, image, appearance);
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Sprite3D) copy).setCrop(cropX, cropY, cropWidth, cropHeight);
    }
}
