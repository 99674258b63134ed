import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Small helpers: distances and angles for the level geometry, array and resource utilities, and the
 * frame rate meter.
 */
public final class ArrayUtil {
	/**
	 * 42: NaN is the only value not equal to itself. Without this check it would fall through the
	 * bisection, where every comparison is false, and come out as 0 degrees.
	 */
	private static final Random rnd = new Random();
	/** The archive that nextImage reads, set by open. */
	private static DataInputStream current;
	/** Frames drawn in the last whole second. */
	public static int frameCount;
	/** How many frames the number popup stays up: about a second, and below the byte limit 127. */
	public static int maxTicks = 20;
	private static int frames;
	private static long secondStart;

	public static float distance2d(final float x1, final float z1, final float x2, final float z2) {
		final float dx = x2 - x1;
		final float dz = z2 - z1;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	public static float distance3d(final float x1, final float y1, final float z1, final float x2, final float y2, final float z2) {
		final float dx = x2 - x1;
		final float dy = y2 - y1;
		final float dz = z2 - z1;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * The arc cosine in degrees, 0..180. CLDC has no Math.acos, so the angle is found by bisection on
	 * the falling cosine.
	 */
	public static double arcCos(double x) {
		if (x != x) {
			return x;
		}
		x = Math.max(-1.0, Math.min(1.0, x));
		double lo = 0.0;
		double hi = Math.PI;
		// 48 halvings shrink the interval [0, pi] to about pi / 2^48, roughly 1e-14 radians.
		for (int i = 0; i < 48; ++i) {
			final double mid = (lo + hi) / 2;
			// The cosine falls on [0, pi], so a value still above x means the angle lies above
			// mid.
			if (Math.cos(mid) > x) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return Math.toDegrees((lo + hi) / 2);
	}

	public static int abs(final int v) {
		return v < 0 ? -v : v;
	}

	/** A whole number in [0, n). */
	public static int random(final int n) {
		// The unsigned shift clears the sign bit, so the remainder is never negative. n must be
		// positive; 0 throws ArithmeticException.
		return (rnd.nextInt() >>> 1) % n;
	}

	/** A copy of a without the entry at index. */
	public static short[] removeAt(final short[] a, final int index) {
		// index must be in 0..a.length-1. For example, {5, 6, 7} at index 1 gives {5, 7}.
		final short[] b = new short[a.length - 1];
		System.arraycopy(a, 0, b, 0, index);
		System.arraycopy(a, index + 1, b, index, a.length - index - 1);
		return b;
	}

	/**
	 * Opens a resource and remembers it as the archive for nextImage and close. Nothing of it is
	 * read here, so a sound file can be handed whole to a player.
	 */
	public static InputStream open(final String path) throws IOException {
		current = openStream(path);
		return current;
	}

	/** The next image of the archive: a u16 length, then a whole PNG file. */
	public static Image nextImage() throws IOException {
		// The u16 length caps one image at 65535 bytes. A truncated archive throws EOFException.
		final byte[] data = new byte[current.readUnsignedShort()];
		current.readFully(data);
		return Image.createImage(data, 0, data.length);
	}

	public static void close() throws IOException {
		// Only valid after open; current is null otherwise.
		current.close();
		current = null;
	}

	public static DataInputStream openStream(final String path) throws IOException {
		final InputStream in = ArrayUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		return new DataInputStream(in);
	}

	/**
	 * Counts frames; once a second the count becomes frameCount and the popup length follows it.
	 */
	public static void update() {
		++frames;
		final long now = System.currentTimeMillis();
		// secondStart starts at 0, so the first call already reports one frame. For example, 8
		// frames give maxTicks 10 and 200 frames give 126.
		if (now - secondStart >= 1000L) {
			frameCount = frames;
			maxTicks = Math.max(10, Math.min(126, frames));
			frames = 0;
			secondStart = now;
		}
	}
}
