/*
 * Checks how URIComponents splits app deep links into scheme, host, path segments, decoded query
 * values and fragment, using a plain Application so none of the app's startup runs.
 */
package com.gartavex.gartavex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Deep links are routed on the parts URIComponents splits out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the parsing needs none of the app's start
public class URIComponentsTest {
    @Test
    public void splitsADeepLinkIntoHostPathAndDecodedQuery() {
        // The query value's percent escape decodes to a space, the fragment after # is kept apart,
        // and an absent key gives null.
        URIComponents uri = new URIComponents("gartavex://provider-support/chat?provider_id=4&conversation_id=CH%201#top");
        assertEquals("gartavex", uri.getScheme());
        assertEquals("provider-support", uri.getHost());
        assertEquals(Arrays.asList("chat"), uri.getPath());
        assertEquals("4", uri.getQueryValue("provider_id"));
        assertEquals("CH 1", uri.getQueryValue("conversation_id"));
        assertNull(uri.getQueryValue("missing"));
        assertEquals("top", uri.getFragment());
    }

    @Test
    public void aLinkWithNoPathKeepsOneEmptySegment() {
        // With no path after the host, the path is one empty segment, not an empty list.
        URIComponents uri = new URIComponents("gartavex://provider-support?provider=7");
        assertEquals(Arrays.asList(""), uri.getPath());
        assertEquals("7", uri.getQueryValue("provider"));
    }

    @Test
    public void aSlashInTheQueryOfALinkWithNoPathStaysInTheQuery() {
        // The slash is inside the query, so it does not start a path and it stays in the decoded
        // value.
        URIComponents uri = new URIComponents("gartavex://directions?address=Unit%204/12%20Main%20St");
        assertEquals("directions", uri.getHost());
        assertEquals(Arrays.asList(""), uri.getPath());
        assertEquals("Unit 4/12 Main St", uri.getQueryValue("address"));
    }
}
