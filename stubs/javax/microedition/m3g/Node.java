// Stand-in for the M3G (JSR 184) renderer: a scene graph node, nothing is drawn.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    /** Set by Group.addChild/removeChild. */
    Group parent;

    /** The flag is not kept. */
    public void setRenderingEnable(boolean enable) {
    }

    /**
     * Puts into out the transform from this node's coordinates to target's coordinates.
     * Returns false if the two nodes are not in the same tree.
     */
    public boolean getTransformTo(Node target, Transform out) {
        if (target == null || out == null) {
            throw new NullPointerException();
        }
        Transform path = new Transform();
        Node n = this;
        Node root = this;
        while (n != null && n != target) {
            n.preMultiplyLocal(path);
            root = n;
            n = n.parent;
        }
        if (n == target) {
            out.set(path);
            return true;
        }
        // target is not an ancestor: go through the common root.
        Transform targetPath = new Transform();
        Node targetRoot = target;
        for (n = target; n != null; n = n.parent) {
            n.preMultiplyLocal(targetPath);
            targetRoot = n;
        }
        if (targetRoot != root) {
            return false;
        }
        targetPath.invert();
        targetPath.postMultiply(path);
        out.set(targetPath);
        return true;
    }

    /** t = local * t */
    private void preMultiplyLocal(Transform t) {
        Transform local = new Transform();
        getCompositeTransform(local);
        local.postMultiply(t);
        t.set(local);
    }
}
