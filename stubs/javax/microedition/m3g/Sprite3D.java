// Stand-in for the M3G (JSR 184) renderer: keeps only the crop, draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {

    private int cropX, cropY, cropWidth, cropHeight;

    /** The crop starts as the whole image (empty if image is null); image and appearance are not kept. */
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        // M3G throws on a null image; this stub does not.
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
        return new Sprite3D(false, null, null);
    }

    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        ((Sprite3D) copy).setCrop(cropX, cropY, cropWidth, cropHeight);
    }
}
