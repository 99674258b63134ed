// Stand-in for the M3G (JSR 184) renderer: a node holding children, nothing is drawn.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    final Vector children = new Vector();

    /**
     * Adds child, taking it from its old parent. null, a World, this group, one of its
     * ancestors and a node already in this group are ignored.
     */
    public void addChild(Node child) {
        // M3G throws for all of these ignored cases, and also when child already has a parent,
        // rather than moving it.
        if (child == null || child instanceof World || child.parent == this) {
            return;
        }
        for (Node n = this; n != null; n = n.parent) {
            if (n == child) {
                return;
            }
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Ignores null and nodes that are not children of this group. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    /** Searches this group, then its children depth-first. */
    public Object3D find(int id) {
        Object3D found = super.find(id);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = ((Object3D) children.elementAt(i)).find(id);
        }
        return found;
    }

    protected Object3D newCopy() {
        return new Group();
    }

    /** Children are duplicated too. */
    protected void copyTo(Object3D copy) {
        super.copyTo(copy);
        for (int i = 0; i < children.size(); i++) {
            ((Group) copy).addChild((Node) ((Object3D) children.elementAt(i)).duplicate());
        }
    }
}
