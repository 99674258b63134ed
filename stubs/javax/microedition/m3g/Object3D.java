// Stand-in for the M3G (JSR 184) renderer: keeps the scene data the game reads, draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {

    /** Set by Loader; find(int) matches on it. */
    int userID;

    /** Returns this object if it carries the id (Group also searches its children), else null. */
    public Object3D find(int id) {
        return userID == id ? this : null;
    }

    /** Copies this object; a Group copies its children too (see copyTo). */
    public Object3D duplicate() {
        Object3D copy = newCopy();
        copyTo(copy);
        return copy;
    }

    /** No animation tracks are kept, so nothing changes. */
    public int animate(int time) {
        return 0;
    }

    public int getAnimationTrackCount() {
        return 0;
    }

    /** Creates a new object of the same class for duplicate(). */
    protected abstract Object3D newCopy();

    /** Copy hook: each class copies its own fields into the new object, then calls super. */
    protected void copyTo(Object3D copy) {
        copy.userID = userID;
    }
}
