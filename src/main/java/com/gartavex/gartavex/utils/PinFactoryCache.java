/*
 * Memoizes the marker descriptors built by PinFactory so each distinct pin is rendered once. Each
 * request builds a Key from the pin kind and its arguments and looks it up in a CacheTable. On a
 * miss it asks PinFactory.shared to draw the pin and stores the result. SVG pins arrive through a
 * callback, so their entry is written inside that callback and can be overwritten when a later pin
 * is delivered.
 */
package com.gartavex.gartavex.utils;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.gartavex.gartavex.data.FontAwesomeIcon;

public class PinFactoryCache {
    /**
     * Separates keys whose other fields match but that describe different kinds of pin, such as
     * resource id 5 and numbered pin 5 with color 0.
     */
    private enum KeyType {
        ResourcePin,
        IndexPin,
        SVGPin;
    }

    private static class Key {
        private KeyType type;
        private int index;
        private int color;
        private String iconURI;
        private boolean isLiked;
        private boolean isRecommended;

        /**
         * Fields a kind doesn't use keep fixed values: color 0 and a null URI here, index 0 for
         * SVG keys.
         */
        public Key(int id, boolean isLiked, boolean isRecommended) {
            this.type = KeyType.ResourcePin;
            this.index = id;
            this.color = 0;
            this.isLiked = isLiked;
            this.isRecommended = isRecommended;
        }

        public Key(int index, int fillColor, boolean isLiked, boolean isRecommended) {
            this.type = KeyType.IndexPin;
            this.index = index;
            this.color = fillColor;
            this.isLiked = isLiked;
            this.isRecommended = isRecommended;
        }

        public Key(String iconURI, int fillColor, boolean isLiked, boolean isRecommended) {
            this.type = KeyType.SVGPin;
            this.iconURI = iconURI;
            this.color = fillColor;
            this.isLiked = isLiked;
            this.isRecommended = isRecommended;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }

            Key key = (Key) o;

            if (index != key.index) {
                return false;
            }
            if (color != key.color) {
                return false;
            }
            if (isLiked != key.isLiked) {
                return false;
            }
            if (isRecommended != key.isRecommended) {
                return false;
            }
            if (type != key.type) {
                return false;
            }
            // Null-aware comparison, since only SVG keys carry a URI.
            return iconURI != null ? iconURI.equals(key.iconURI) : key.iconURI == null;
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals checks, so equal keys hash alike.
            int result = type.hashCode();
            result = 31 * result + index;
            result = 31 * result + color;
            result = 31 * result + (iconURI != null ? iconURI.hashCode() : 0);
            result = 31 * result + (isLiked ? 1 : 0);
            result = 31 * result + (isRecommended ? 1 : 0);
            return result;
        }
    }


    private CacheTable<Key, BitmapDescriptor> cache = new CacheTable<>();

    public static final PinFactoryCache shared = new PinFactoryCache();

    public BitmapDescriptor createResourcePin(int id, boolean isLiked, boolean isRecommended) {
        Key key = new Key(id, isLiked, isRecommended);
        BitmapDescriptor bitmapDescriptor = cache.get(key);
        if (bitmapDescriptor == null) {
            bitmapDescriptor = PinFactory.shared.createResourcePin(id, isLiked, isRecommended);
            cache.put(key, bitmapDescriptor);
        }
        return bitmapDescriptor;
    }

    public BitmapDescriptor createIndexPin(int index, int fillColor, boolean isLiked, boolean isRecommended) {
        Key key = new Key(index, fillColor, isLiked, isRecommended);
        BitmapDescriptor bitmapDescriptor = cache.get(key);
        if (bitmapDescriptor == null) {
            String text;
            // Index 0 means a pin with no number.
            if (index == 0) {
                text = "";
            } else {
                text = Integer.toString(index);
            }
            bitmapDescriptor = PinFactory.shared.createPin(text, fillColor, isLiked, isRecommended);
            cache.put(key, bitmapDescriptor);
        }
        return bitmapDescriptor;
    }

    /**
     * When the icon is not cached yet, result is called twice: first with a blank pin, then with
     * the icon pin.
     */
    public void createSVGPin(FontAwesomeIcon icon, int fillColor, PinFactory.Deferred result) {
        String iconURL = icon.getIconURL();
        // SVG pins never show hearts, so both flags are fixed to false.
        Key key = new Key(iconURL, fillColor, false, false);
        BitmapDescriptor bitmapDescriptor = cache.get(key);
        if (bitmapDescriptor == null) {
            PinFactory.shared.loadSVGPin(iconURL, 0xFF333333, fillColor, new PinFactory.Deferred() {
                @Override
                public void load(BitmapDescriptor bitmapDescriptor) {
                    // Each delivered pin replaces the cache entry, so the icon pin takes the blank
                    // one's place once it arrives.
                    cache.put(key, bitmapDescriptor);
                    result.load(bitmapDescriptor);
                }
            });
        } else {
            result.load(bitmapDescriptor);
        }
    }
}
