// Stand-in for the M3G (JSR 184) renderer: base of the index buffers, draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
