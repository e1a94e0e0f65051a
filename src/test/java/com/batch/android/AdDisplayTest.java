/*
 * Runs ad display end to end under Robolectric. Before each test the host game starts. display()
 * then loads a placement's ad, asks for it to be displayed, and builds the AdActivity from the
 * intent that call started. Tests check each layout's rendered views. They also check that each
 * user action finishes the activity and sends the matching event, waited on by type and adId.
 * Helpers read view and web content, compare star drawables, check window bounds and deliver real
 * touches through the decor view.
 */
package com.batch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.view.PagerContainer;
import com.quatarex.brickroll.FunActivity;
import com.quatarex.brickroll.HostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

public class AdDisplayTest extends HostTest {

    private FunActivity game;

    @Before
    public void startTheGame() {
        game = startGame().get();
    }

    /** Loads the placement's ad, displays it, and starts the AdActivity that display asks for. */
    private ActivityController<AdActivity> display(String placement) throws Exception {
        // loadAd yields the placement name on success, so comparing against it fails if loading
        // reported an error.
        assertEquals(placement, loadAd(placement));
        assertTrue(Batch.Ads.display(game, placement));
        // Robolectric records started activities instead of launching them. The intent is
        // therefore taken from the game's shadow, and setup drives the built activity through
        // create, start and resume.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return track(Robolectric.buildActivity(AdActivity.class, intent).setup());
    }

    private static String text(AdActivity ad, int id) {
        return ((TextView) ad.findViewById(id)).getText().toString();
    }

    private static String webText(AdActivity ad, int containerId) {
        WebView webView = (WebView) ((ViewGroup) ad.findViewById(containerId)).getChildAt(0);
        // The layout may use either loadData or loadDataWithBaseURL. Whichever call was recorded
        // supplies the HTML; the other reads null.
        return shadowOf(webView).getLastLoadData() != null
                ? shadowOf(webView).getLastLoadData().data
                : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static void assertStars(AdActivity ad, int firstStarId, int full, int half, int empty) {
        // The pattern is three full stars, one half and one empty. Stars are found by adding i to
        // the first star's id, so star1 to star5 need consecutive resource ids.
        int[] expected = {full, full, full, half, empty};
        for (int i = 0; i < 5; i++) {
            ImageView star = (ImageView) ad.findViewById(firstStarId + i);
            // getCreatedFromResId tells which drawable resource built the image, so full, half and
            // empty stars are told apart.
            assertEquals(expected[i], shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }

    private static void assertImage(AdActivity ad, int id) {
        assertNotNull(((ImageView) ad.findViewById(id)).getDrawable());
    }

    private static void assertInWindow(AdActivity ad, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = ad.getWindow().getDecorView();
        // The view's left and right edges must lie within the decor view's width; the next line
        // does the same for top and bottom.
        assertTrue(at[0] >= 0 && at[0] + view.getWidth() <= window.getWidth());
        assertTrue(at[1] >= 0 && at[1] + view.getHeight() <= window.getHeight());
    }

    /** Touches the window where the view's centre is, as a finger would. */
    private static void tap(AdActivity ad, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = ad.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The View posts the click from its touch handling, so the main looper is idled to run it
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void layout1ShowsItsContentAndCloses() throws Exception {
        AdActivity ad = display("layout1").get();
        // The display event is sent asynchronously, so the test waits for it before checking the
        // views.
        waitForEvent("display", "adId", "ad_layout1");

        assertEquals("Brick Quest", text(ad, R.id.layout1apptitletext));
        assertEquals("PUZZLE GAME", text(ad, R.id.layout1appcategorytext));
        assertEquals("INSTALL", text(ad, R.id.layout1calltoactionbutton));
        assertTrue(webText(ad, R.id.layout1webviewcontainer).contains("Stack the bricks <b>fast</b>."));
        assertImage(ad, R.id.layout1icon);
        assertEquals(3, ((PagerContainer) ad.findViewById(R.id.layout1ScreenshotPager)).getViewPager().getChildCount());

        ad.findViewById(R.id.layout1closeButton).performClick();
        assertTrue(ad.isFinishing());
        waitForEvent("close", "adId", "ad_layout1");
        // Closing reports close first, then dismiss.
        waitForEvent("dismiss", "adId", "ad_layout1");
    }

    @Test
    public void layout1LegacyKeepsTheSubtitleAsSent() throws Exception {
        AdActivity ad = display("layout1_legacy").get();

        // The category text is kept as sent, unlike layout1, where it shows in upper case.
        assertEquals("Puzzle game", text(ad, R.id.layout1appcategorytext));
        assertEquals("Brick Quest Classic", text(ad, R.id.layout1apptitletext));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void layout2FitsAPhoneAndItsButtonsCloseItOrOpenTheClickUri() throws Exception {
        AdActivity ad = display("layout2").get();

        assertEquals("Roll On", text(ad, R.id.layout2apptitletext));
        assertTrue(webText(ad, R.id.layout2webviewcontainer).contains("Roll the bricks."));
        assertImage(ad, R.id.layout2icon);
        assertImage(ad, R.id.layout2creativeimageview);
        assertStars(ad, R.id.layout2star1, R.drawable.ba_star_full, R.drawable.ba_star_half, R.drawable.ba_star_empty);
        View card = ad.findViewById(R.id.layout2container);
        // The card's width is three quarters of its height, within one pixel. For example, a 560
        // px tall card must be 419 to 421 px wide.
        assertEquals(card.getHeight() * 0.75, card.getWidth(), 1);
        assertInWindow(ad, card);
        View close = ad.findViewById(R.id.layout2closeButton);
        assertInWindow(ad, close);
        // A real touch at the centre, not performClick, proves the close button is on screen and
        // receives the hit.
        tap(ad, close);
        assertTrue(ad.isFinishing());
        waitForEvent("close", "adId", "ad_layout2");

        // The same placement can be displayed again once the first activity has closed.
        ad = display("layout2").get();
        View cta = ad.findViewById(R.id.layout2calltoactionbutton);
        assertEquals("PLAY NOW", ((TextView) cta).getText().toString());
        cta.performClick();
        Intent view = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The call to action opens a VIEW intent with the ad's click URI and finishes the ad.
        assertEquals(Uri.parse("https://example.org/ad2"), view.getData());
        assertTrue(ad.isFinishing());
        waitForEvent("click", "adId", "ad_layout2");
    }

    @Test
    public void layout3ShowsGlowStarsAndBackCancels() throws Exception {
        AdActivity ad = display("layout3").get();

        assertEquals("Brick Blast", text(ad, R.id.layout3apptitletext));
        assertEquals("GET IT", text(ad, R.id.layout3calltoactionbutton));
        assertTrue(webText(ad, R.id.layout3webviewcontainer).contains("BLAST THEM ALL"));
        assertImage(ad, R.id.layout3icon);
        assertImage(ad, R.id.layout3creativeportraitbackground);
        assertStars(ad, R.id.layout3star1, R.drawable.ba_star_glow_full, R.drawable.ba_star_glow_half, R.drawable.ba_star_glow_empty);

        // Back counts as a cancel, followed by a dismiss.
        ad.onBackPressed();
        assertTrue(ad.isFinishing());
        waitForEvent("cancel", "adId", "ad_layout3");
        waitForEvent("dismiss", "adId", "ad_layout3");

        ad = display("layout3_subtitle").get();
        // In this layout the subtitle is rendered inside the web content.
        assertTrue(webText(ad, R.id.layout3webviewcontainer).contains("ARCADE GAME"));
    }

    @Test
    public void tapDelayDefersTheWholeAdHitbox() throws Exception {
        AdActivity ad = display("hitbox").get();
        View container = ad.findViewById(R.id.layout2container);
        // Right after display the whole card has no click listener. Advancing the paused
        // main-looper clock by 300 ms attaches one.
        assertFalse(container.hasOnClickListeners());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(container.hasOnClickListeners());
        container.performClick();
        assertEquals(Uri.parse("https://example.org/hitbox"), shadowOf(ad).getNextStartedActivity().getData());
        waitForEvent("click", "adId", "ad_hitbox");
    }

    @Test
    public void secondAdActivityIsRefusedWhileOneIsShown() throws Exception {
        ActivityController<AdActivity> first = display("layout2");

        // A second activity is built from the same intent while the first is still shown. It must
        // finish itself, leave the first running and report a display error.
        AdActivity second = track(Robolectric.buildActivity(AdActivity.class, first.getIntent()).setup()).get();

        assertTrue(second.isFinishing());
        assertFalse(first.get().isFinishing());
        waitForEvent("display_error", "adId", "ad_layout2");
    }

    @Test
    public void recreatedAdActivityCancelsAndDismisses() throws Exception {
        ActivityController<AdActivity> ad = display("layout2");

        // Recreation destroys and rebuilds the activity. The rebuilt one cancels and dismisses
        // instead of showing the ad again.
        ad.recreate();

        assertTrue(ad.get().isFinishing());
        waitForEvent("cancel", "adId", "ad_layout2");
        waitForEvent("dismiss", "adId", "ad_layout2");
    }

    @Test
    public void adMissingARequiredKeyReportsADisplayError() throws Exception {
        AdActivity ad = display("broken").get();

        assertTrue(ad.isFinishing());
        // An ad whose data lacks a key its layout needs finishes at once and reports
        // display_error.
        waitForEvent("display_error", "adId", "ad_broken");
    }
}
