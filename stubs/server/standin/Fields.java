/*
 * Trims an answer to a fields mask: slashes and parentheses build a tree of names, and arrays are
 * trimmed item by item. Names the answer lacks are left out without error, and an empty or absent
 * mask returns the answer unchanged.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Data API's partial responses: keeps of an answer only what a "fields" mask such as
 * "items(id,snippet/title,snippet(thumbnails/default))" names.
 */
final class Fields {
    private Fields() {
    }

    static JsonElement filter(JsonElement answer, String mask) {
        return mask == null || mask.isEmpty() ? answer : apply(answer, parse(mask));
    }

    /** A tree of names; a name mapped to null keeps its whole value. */
    private static Map<String, Object> parse(String mask) {
        Map<String, Object> tree = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= mask.length(); i++) {
            char c = i < mask.length() ? mask.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                add(tree, mask.substring(start, i).trim());
                start = i + 1;
            }
        }
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static void add(Map<String, Object> tree, String selector) {
        int open = selector.indexOf('(');
        String path = open < 0 ? selector : selector.substring(0, open);
        Map<String, Object> sub = open < 0 ? null : parse(selector.substring(open + 1, selector.lastIndexOf(')')));
        String[] names = path.split("/");
        Map<String, Object> node = tree;
        for (int i = 0; i < names.length - 1; i++) {
            if (node.containsKey(names[i]) && node.get(names[i]) == null) {
                return;
            }
            if (!node.containsKey(names[i])) {
                node.put(names[i], new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(names[i]);
        }
        String last = names[names.length - 1];
        if (sub == null || !node.containsKey(last)) {
            node.put(last, sub);
        } else if (node.get(last) != null) {
            ((Map<String, Object>) node.get(last)).putAll(sub);
        }
    }

    @SuppressWarnings("unchecked")
    private static JsonElement apply(JsonElement element, Map<String, Object> tree) {
        if (element.isJsonArray()) {
            JsonArray kept = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                kept.add(apply(item, tree));
            }
            return kept;
        }
        if (!element.isJsonObject()) {
            return element;
        }
        JsonObject kept = new JsonObject();
        for (Map.Entry<String, Object> entry : tree.entrySet()) {
            JsonElement value = element.getAsJsonObject().get(entry.getKey());
            if (value != null) {
                kept.add(entry.getKey(), entry.getValue() == null ? value
                        : apply(value, (Map<String, Object>) entry.getValue()));
            }
        }
        return kept;
    }
}
