/*
 * Robolectric test that plays the app's splash clip in two viewers: a place's video from its
 * detail screen, then the 360 video from a gallery's first page. seedWithVideo points the seed's
 * VIDEO_URL at a cached copy of the clip. assertPlaysTheClip checks that each player holds that
 * file and has read an H.264 video track.
 */
package com.gartavex.gartavex.explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.activity.ClientMainActivity;
import com.gartavex.gartavex.activity.ExploreDetailActivity;
import com.gartavex.gartavex.activity.ExploreGalleryActivity;
import com.gartavex.gartavex.activity.Video360ViewerActivity;
import com.gartavex.gartavex.activity.VideoViewerActivity;
import com.gartavex.gartavex.testing.AppHarness;
import com.gartavex.gartavex.testing.ProvidersTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A place's video and a gallery's 360 video play from a local file. */
@RunWith(ProvidersTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VideoTest {
    private final AppHarness app = new AppHarness();

    /** The player has the clip and has read its video track. */
    private void assertPlaysTheClip(Player player) {
        // Waits until the tracks report a supported video type or any track group at all; the
        // asserts after it then require the first group to be video.
        app.waitUntil("video track", () -> player.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_VIDEO, true)
                || !player.getCurrentTracks().getGroups().isEmpty());
        assertEquals(Taps.videoURL(), player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(C.TRACK_TYPE_VIDEO, player.getCurrentTracks().getGroups().get(0).getType());
        assertEquals("video/avc", player.getCurrentTracks().getGroups().get(0).getTrackFormat(0).sampleMimeType);
        // READY and ENDED both pass, since a short clip may have played to its end by the time
        // this runs.
        assertTrue(player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
    }

    @Test
    public void placeVideoAndGallery360VideoPlay() throws Exception {
        ClientMainActivity main = Taps.openExplore(app, Taps.seedWithVideo());
        Taps.openPlace(app, main, ExploreMapTest.PARK[0], ExploreMapTest.PARK[1]);
        ExploreDetailActivity detail = app.waitFor(ExploreDetailActivity.class);
        app.click(detail.findViewById(R.id.link_button)); // "Watch Video"
        VideoViewerActivity video = app.waitFor(VideoViewerActivity.class);
        assertPlaysTheClip(AppHarness.findView(video, PlayerView.class).getPlayer());
        // Both screens above the main activity are finished so the main activity is on top again
        // before the second place is opened.
        video.finish();
        app.waitFor(ExploreDetailActivity.class).finish();
        main = app.waitFor(ClientMainActivity.class);

        Taps.openPlace(app, main, PlaceDetailTest.SKYLINE[0], PlaceDetailTest.SKYLINE[1]);
        ExploreGalleryActivity gallery = app.waitFor(ExploreGalleryActivity.class);
        // The gallery's pager must reach three pages before page 0 is clicked, so the click lands
        // on a bound page.
        app.waitUntil("gallery", () -> ((androidx.viewpager.widget.ViewPager) gallery.findViewById(R.id.imagePager))
                .getAdapter().getCount() == 3);
        app.click(PlaceDetailTest.page(gallery, 0)); // the fly-over
        Video360ViewerActivity video360 = app.waitFor(Video360ViewerActivity.class);
        assertPlaysTheClip(((PlayerView) video360.findViewById(R.id.video)).getPlayer());
    }
}
