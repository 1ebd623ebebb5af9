// Stand-in for the Intercom Android SDK (io.intercom.android.sdk): the served SDK needs a compose BOM
// and paging-compose that the registry lacks, and its service cannot be reached. Holds only the members
// the app calls; keeps the logged-in user, attributes, unread-count listeners and what was presented.
package io.intercom.android.sdk;

import java.util.List;

public abstract class IntercomContent {
    public static class Article extends IntercomContent {
        public final String id;

        public Article(String id) {
            this.id = id;
        }
    }

    public static class Survey extends IntercomContent {
        public final String id;

        public Survey(String id) {
            this.id = id;
        }
    }

    public static class Carousel extends IntercomContent {
        public final String id;

        public Carousel(String id) {
            this.id = id;
        }
    }

    public static class HelpCenterCollections extends IntercomContent {
        public final List<String> ids;

        public HelpCenterCollections(List<String> ids) {
            this.ids = ids;
        }
    }
}
