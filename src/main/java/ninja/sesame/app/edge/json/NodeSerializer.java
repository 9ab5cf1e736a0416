/*
 * Turns a Node into a JSON object by copying its scalar fields as properties and passing its
 * actions, bounds and children back through the Gson context. The transient src and parent are
 * never written, so the output holds no back-links.
 */
package ninja.sesame.app.edge.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ninja.sesame.app.edge.models.Node;

class NodeSerializer implements JsonSerializer<Node> {
    @Override
    public JsonElement serialize(Node v, Type t, JsonSerializationContext c) {
        JsonObject node = new JsonObject();
        node.addProperty("generation", v.generation);
        node.addProperty("id", v.id);
        node.addProperty("packageName", v.packageName);
        node.addProperty("className", v.className);
        node.addProperty("text", v.text);
        node.addProperty("content", v.content);
        node.add("actions", c.serialize(v.actions));
        node.add("boundsInScreen", c.serialize(v.boundsInScreen));
        // Children are serialized through the context rather than here, so each child is handled
        // by whatever serializer the context applies to Node.
        node.add("children", c.serialize(v.children));
        return node;
    }
}
