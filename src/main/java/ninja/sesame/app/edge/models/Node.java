/*
 * Mutable record for one accessibility node in a tree. Its source info and parent are transient,
 * so Gson's reflective serialization skips them.
 */
package ninja.sesame.app.edge.models;

import android.graphics.RectF;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Arrays;

public class Node {
    public transient AccessibilityNodeInfo src;

    public transient Node parent;

    public Integer generation;

    public String id;
    public String packageName;
    public String className;
    public String text;
    public String content;

    public String[] actions;

    public RectF boundsInScreen;

    public Node[] children;

    public Node() {

    }

    @Override
    public String toString() {
        // Parent is shown only as "parent_node" or "null", which keeps printing from walking back
        // up the tree. Children must be non-null here, since only the child count is printed.
        return "Node{" +
                "generation=" + generation +
                ", parent=" + (parent != null ? "parent_node" : "null") +
                ", id='" + id + '\'' +
                ", packageName='" + packageName + '\'' +
                ", className='" + className + '\'' +
                ", text='" + text + '\'' +
                ", content='" + content + '\'' +
                ", actions=" + Arrays.toString(actions) +
                ", boundsInScreen=" + boundsInScreen +
                ", childCount=" + children.length +
                '}';
    }

}
