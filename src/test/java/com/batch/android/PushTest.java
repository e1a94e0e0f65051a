package com.batch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.batch.android.core.Preferences;
import com.quatarex.brickroll.FunActivity;
import com.quatarex.brickroll.HostTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

public class PushTest extends HostTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A null message or title is stored as a null extra, which the dropping and title-fallback
     * tests rely on.
     */
    private static Intent push(String payload, String message, String title) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("com.batch", payload);
        push.putExtra("msg", message);
        push.putExtra("title", title);
        return push;
    }

    private void handle(Intent push) {
        // Each call creates a new service and runs onHandleIntent synchronously on the test
        // thread, so no broadcast receiver or wake lock is involved.
        Robolectric.buildService(BatchPushService.class).create().get().onHandleIntent(push);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification notification(String message) {
        for (Notification notification : notifications()) {
            // Notifications are matched by EXTRA_TEXT and the first match wins, so each message
            // within a test must be unique.
            if (message.equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        // Failing here, rather than returning null, makes a dropped push show up as a clear
        // assertion error.
        throw new AssertionError("No notification " + message);
    }

    private Intent contentIntent(Notification notification) {
        // The saved intent is the one the PendingIntent wraps, so its component, action, data and
        // extras can be asserted directly.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void receivedPushIsShownUnderWakeLock() {
        app.sendBroadcast(push("{\"id\":\"p1\"}", "Hello", "News"));
        // Idling the main looper lets the broadcast be delivered, so the receiver has run before
        // the started service is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatchPushService.class.getName(), started.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Handling the started intent must release the wake lock taken at receive time, as the
        // next assertion checks.
        handle(started);

        assertFalse(wakeLock.isHeld());
        assertEquals(1, notifications().size());
        Notification notification = notification("Hello");
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent launch = contentIntent(notification);
        assertEquals(FunActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("fromPush", false));
        assertEquals("p1", launch.getStringExtra("pushId"));

        handle(push("{\"id\":\"p4\"}", "Hello again", "News"));
        assertEquals("p4", contentIntent(notification("Hello again")).getStringExtra("pushId"));
        // The first notification must still carry p1 after a second push, so each notification
        // keeps its own pushId.
        assertEquals("p1", contentIntent(notification("Hello")).getStringExtra("pushId"));
    }

    @Test
    public void titleFallsBackToTheAppLabelAndSchemeOpensTheDeepLink() {
        handle(push("{\"id\":\"p2\",\"scheme\":\"brickroll://level/3\"}", "Level 3 is open", null));
        // An empty scheme is expected to fall back to the plain FunActivity launch, with the
        // pushId still set.
        handle(push("{\"id\":\"p3\",\"scheme\":\"\"}", "Bad link", "Oops"));

        Notification deepLink = notification("Level 3 is open");
        assertEquals("BrickRoll", deepLink.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Intent.ACTION_VIEW, contentIntent(deepLink).getAction());
        assertEquals(Uri.parse("brickroll://level/3"), contentIntent(deepLink).getData());
        Intent fallback = contentIntent(notification("Bad link"));
        assertEquals(FunActivity.class.getName(), fallback.getComponent().getClassName());
        assertEquals("p3", fallback.getStringExtra("pushId"));
    }

    @Test
    public void pushesThatMustNotShowAreDropped() {
        String installId = new InstallId(app).get();
        // Only this first push should show; the pushes below repeat its id, name another install
        // id, are silent, or have no message.
        handle(push("{\"id\":\"dup\",\"installId\":\"" + installId + "\"}", "Once", "T"));
        handle(push("{\"id\":\"dup\"}", "Twice", "T"));
        handle(push("{\"id\":\"other\",\"installId\":\"someone-else\"}", "Not mine", "T"));
        handle(push("{\"id\":\"quiet\",\"silent\":true}", "Silent", "T"));
        handle(push("{\"id\":\"nomsg\"}", null, "T"));
        assertEquals(1, notifications().size());

        Preferences.getInstance(app).set("push.notiftype", "0");
        handle(push("{\"id\":\"none\"}", "Muted", "T"));
        // The type goes back to "1" so that the next drop comes only from notifications being
        // disabled.
        Preferences.getInstance(app).set("push.notiftype", "1");
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        handle(push("{\"id\":\"off\"}", "Turned off", "T"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void notificationTypeGivesTheDefaults() {
        Preferences.getInstance(app).set("push.notiftype", "3");
        handle(push("{\"id\":\"sound\"}", "Sound only", "T"));

        // With type "3" the defaults field must equal DEFAULT_SOUND alone, not a combination with
        // other flags.
        assertEquals(Notification.DEFAULT_SOUND, notification("Sound only").defaults);
    }

    @Test
    public void openingThePushReportsItOnce() throws Exception {
        handle(push("{\"id\":\"opened\"}", "Open me", "T"));
        Intent launch = contentIntent(notification("Open me"));

        // Tracking the controller lets HostTest destroy the activity after the test.
        ActivityController<FunActivity> game = track(Robolectric.buildActivity(FunActivity.class, launch).setup());
        waitForEvent("push_open", "pushId", "opened");
        // A full stop and restart with the same launch intent must not report the open a second
        // time.
        game.pause().stop().restart().start().resume();

        handle(push("{\"id\":\"again\",\"scheme\":\"brickroll://bonus\"}", "Open me too", "T"));
        game.newIntent(contentIntent(notification("Open me too")));
        waitForEvent("push_open", "pushId", "again");
        settle();
        // The settle call gives any late event sends time to arrive before the "opened" count is
        // checked.
        assertEquals(1, countEvents("push_open", "pushId", "opened"));
    }
}
