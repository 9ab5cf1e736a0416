package ninja.sesame.app.edge.json;

import b.b.c.q;
import b.b.c.t;
import b.b.c.x;
import b.b.c.y;

import java.lang.reflect.Type;

import ninja.sesame.app.edge.models.Node;

class NodeSerializer implements y<Node> {
    @Override
    public q a(Node v, Type t, x c) {
        // src and parent are never written, so the output holds no link back up the tree.
        t node = new t();
        node.a("generation", v.generation);
        node.a("id", v.id);
        node.a("packageName", v.packageName);
        node.a("className", v.className);
        node.a("text", v.text);
        node.a("content", v.content);
        node.a("actions", c.a(v.actions));
        node.a("boundsInScreen", c.a(v.boundsInScreen));
        node.a("children", c.a(v.children));
        return node;
    }
}
