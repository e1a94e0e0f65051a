/*
 * Drives FunActivity from outside, as a host would. StandInServer is started on the Robolectric
 * application before setup() runs the activity's create, start and resume. The main looper is then
 * pumped until an alert dialog appears. After that the test makes the game's native calls and
 * reads back the started intent and the finishing state. It ends by taking the activity through
 * pause, stop and destroy, and only then stops the server.
 */
package com.quatarex.brickroll;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.quatarex.brickroll.host.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start example. It does the host's part: starts the stand-in webservice, runs
 * FunActivity through its lifecycle in Robolectric, makes the calls the native game makes, and
 * prints what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to the console, including the lines written under the
        // Batch tag.
        ShadowLog.stream = System.out;
        StandInServer.start(RuntimeEnvironment.getApplication());
        ActivityController<FunActivity> controller = Robolectric.buildActivity(FunActivity.class).setup();
        FunActivity game = controller.get();
        System.out.println("Started " + game.getTitle());

        // Up to 100 rounds of 50 ms, about five seconds in all: sleeping lets other threads finish
        // their work, and idling runs what they posted to the main looper.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog appeared within those rounds.
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            dialog.dismiss();
        }
        // Mode 0 is MODE_PRIVATE, so this reads the activity's own preferences file.
        System.out.println("NO_ADS = " + game.getPreferences(0).getInt("NO_ADS", 0));

        game.tag_event("level", "score,10,time,3");
        game.open_url("http://example.org/x");
        Intent view = shadowOf(game).getNextStartedActivity();
        System.out.println("Opened " + view.getAction() + " " + view.getData());
        game.show_interstitial();
        game.onBackPressed();
        System.out.println("After back on the interstitial, finishing: " + game.isFinishing());

        controller.pause().stop().destroy();
        System.out.println("Stopped");
        StandInServer.stop();
    }
}
