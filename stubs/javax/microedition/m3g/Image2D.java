// Stand-in for the M3G (JSR 184) renderer: keeps the source image for its size, draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final Image image;

    /** image must be a javax.microedition.lcdui.Image; format is not kept. */
    public Image2D(int format, Object image) {
        // Any format is accepted here; M3G throws IllegalArgumentException for an unknown one.
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("not an lcdui Image");
        }
        this.image = (Image) image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    protected Object3D newCopy() {
        return new Image2D(0, image);
    }
}
