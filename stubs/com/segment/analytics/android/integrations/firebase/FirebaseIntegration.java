// Stand-in for Segment's Firebase integration (analytics-integration-firebase): it needs firebase-core
// and Firebase Analytics, which are not served. A plain integration that forwards nothing; Segment
// creates it only when the project's settings from Segment's servers name "Firebase".
package com.segment.analytics.android.integrations.firebase;

import com.segment.analytics.Analytics;
import com.segment.analytics.ValueMap;
import com.segment.analytics.integrations.Integration;

public class FirebaseIntegration extends Integration<Void> {
    public static final Factory FACTORY = new Factory() {
        @Override
        public Integration<?> create(ValueMap settings, Analytics analytics) {
            return new FirebaseIntegration();
        }

        @Override
        public String key() {
            return "Firebase";
        }
    };
}
