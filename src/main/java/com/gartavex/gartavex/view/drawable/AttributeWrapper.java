/*
 * Takes a snapshot of the attributes on the parser's current tag and keeps them in two maps, one
 * keyed by namespace and name and one keyed by name alone. The typed getters read from either map
 * and return the given default only when the attribute is absent. A malformed number makes
 * Float.parseFloat throw NumberFormatException, and dimensions are parsed by Utils.parseDimension
 * against the given Resources.
 */
package com.gartavex.gartavex.view.drawable;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

class AttributeWrapper {
    private HashMap<Pair, String> attributes = new HashMap<>();
    private HashMap<String, String> attrMap = new HashMap<>();

    /**
     * The parser should be on a START_TAG; on other events getAttributeCount returns -1, so no
     * attributes are stored.
     */
    public AttributeWrapper(XmlPullParser parser) {
        int count = parser.getAttributeCount();
        for (int a = 0; a < count; a++) {
            String name = parser.getAttributeName(a);
            String namespace = parser.getAttributeNamespace(a);
            String value = parser.getAttributeValue(a);
            attributes.put(new Pair(namespace, name), value);
            // In the name-only map, a later attribute with the same local name in another
            // namespace overwrites the earlier one.
            attrMap.put(name, value);
        }
    }

    public String getString(String name, String def) {
        String v = attrMap.get(name);
        return v != null ? v : def;
    }

    public String getString(String namespace, String name, String def) {
        String v = attributes.get(new Pair(namespace, name));
        return v != null ? v : def;
    }

    public float getFloat(String name, float def) {
        String v = attrMap.get(name);
        return v != null ? Float.parseFloat(v) : def;
    }

    public float getFloat(String namespace, String name, float def) {
        String v = attributes.get(new Pair(namespace, name));
        return v != null ? Float.parseFloat(v) : def;
    }

    public float getDimension(Resources resources, String name, float def) {
        String v = attrMap.get(name);
        return v != null ? Utils.parseDimension(v, resources) : def;
    }

    public float getDimension(Resources resources, String namespace, String name, float def) {
        String v = attributes.get(new Pair(namespace, name));
        return v != null ? Utils.parseDimension(v, resources) : def;
    }

    /**
     * Map key for the namespaced lookup. equals and hashCode both accept null parts, so a null
     * namespace works as a key.
     */
    private static class Pair {
        private final String nspace;
        private final String name;

        public Pair(String nspace, String name) {
            this.nspace = nspace;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Pair)) return false;
            Pair pair = (Pair) o;
            if (!Objects.equals(nspace, pair.nspace)) return false;
            return Objects.equals(name, pair.name);
        }

        @Override
        public int hashCode() {
            int result = nspace != null ? nspace.hashCode() : 0;
            // Combines the two hashes in the usual 31-multiplier way, matching equals.
            result = 31 * result + (name != null ? name.hashCode() : 0);
            return result;
        }
    }
}
