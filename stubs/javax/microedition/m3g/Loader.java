// Stand-in for the M3G (JSR 184) renderer: reads placeholder scene files, nothing is drawn.
//
// Placeholder file format (every .m3g resource). Plain ASCII text, one node per line; blank
// lines and lines starting with '#' are ignored:
//   <Class> <userID> <parent>
// Class is World, Group, Mesh, Light or Camera. parent is the 0-based index of an earlier node
// line (only a World or Group can be a parent), or -1 for a root; a World must be a root.
// A Mesh gets one submesh with an empty Appearance. load returns the roots in file order.
// Example:
//   World 0 -1
//   Mesh 1 0
//   Light 50 0
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader {

    private Loader() {
    }

    /** Reads resource name; throws IOException if it is missing or a line is malformed. */
    public static Object3D[] load(String name) throws IOException {
        // Only class-path resources are read, a name without a leading "/" resolving inside
        // javax/microedition/m3g; M3G's Loader takes a URI.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        StringBuffer text = new StringBuffer();
        try {
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
        } finally {
            in.close();
        }
        Vector nodes = new Vector();
        Vector roots = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int end = start;
            while (end < length && text.charAt(end) != '\n') {
                end++;
            }
            String line = text.toString().substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] fields = split(line);
            if (fields.length != 3) {
                throw new IOException("bad line: " + line);
            }
            Node node = create(fields[0]);
            int parent;
            try {
                node.userID = Integer.parseInt(fields[1]);
                parent = Integer.parseInt(fields[2]);
            } catch (NumberFormatException e) {
                throw new IOException("bad number: " + line);
            }
            if (parent == -1) {
                roots.addElement(node);
            } else if (parent >= 0 && parent < nodes.size()
                    && nodes.elementAt(parent) instanceof Group && !(node instanceof World)) {
                ((Group) nodes.elementAt(parent)).addChild(node);
            } else {
                throw new IOException("bad parent: " + line);
            }
            nodes.addElement(node);
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static Node create(String className) throws IOException {
        if (className.equals("World")) {
            return new World();
        }
        if (className.equals("Group")) {
            return new Group();
        }
        if (className.equals("Mesh")) {
            IndexBuffer[] strips = new IndexBuffer[] {new TriangleStripArray(new int[] {0, 1, 2}, new int[] {3})};
            return new Mesh(new VertexBuffer(), strips, new Appearance[] {new Appearance()});
        }
        if (className.equals("Light")) {
            return new Light();
        }
        if (className.equals("Camera")) {
            return new Camera();
        }
        throw new IOException("unknown class: " + className);
    }

    /** Splits a line at spaces and tabs. */
    private static String[] split(String line) {
        Vector parts = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
                i++;
            }
            int begin = i;
            while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t') {
                i++;
            }
            if (i > begin) {
                parts.addElement(line.substring(begin, i));
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
