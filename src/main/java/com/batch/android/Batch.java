package com.batch.android;

import android.app.Activity;
import android.content.Intent;

import com.batch.android.ad.loader.AbstractAdModule;
import com.batch.android.ads.Ad;
import com.batch.android.core.Logger;
import com.batch.android.module.AdManager;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.webservice.listener.StartWebserviceListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The SDK's entry points, called from the app's activity lifecycle.
 */
public final class Batch {

    private static Config config;
    private static BatchUnlockListener unlockListener;

    private Batch() {}

    public static void setConfig(Config config) {
        Batch.config = config;
    }

    /**
     * Makes the runtime READY, starts the ads module, asks for the automatic offers and reports a
     * push open when the activity was launched from a push.
     */
    public static void onStart(Activity activity) {
        // The runtime gets the application context, so no activity is kept by it.
        RuntimeManager.getInstance().changeState(State.READY, activity.getApplicationContext());
        AdManager.getInstance().start();

        // The listener is called on a background executor thread. onSuccess hands the offers to
        // the runtime's post so the unlock listener is not called from that thread.
        WebserviceLauncher.launchStartWebservice(RuntimeManager.getInstance(), config, new StartWebserviceListener() {
            @Override
            public void onSuccess(final List<Offer> offers) {
                RuntimeManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        for (Offer offer : offers) {
                            // Read for each offer; with no listener set the offers are dropped.
                            if (unlockListener != null) {
                                unlockListener.onRedeemAutomaticOffer(offer);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(FailReason reason) {
                Logger.error("Error on StartWebservice, reason : " + reason);
            }
        });

        reportPushOpen(activity.getIntent());
    }

    public static void onStop(Activity activity) {
        // The ads module is left running here and is finished only in onDestroy.
        RuntimeManager.getInstance().changeState(State.OFF, activity.getApplicationContext());
    }

    public static void onDestroy(Activity activity) {
        AdManager.getInstance().finish();
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        reportPushOpen(intent);
    }

    /** Reports the open of a push notification's intent once: its fromPush extra is then removed. */
    private static void reportPushOpen(Intent intent) {
        // A null intent, or one without a true fromPush extra, reports nothing.
        if (intent == null || !intent.getBooleanExtra("fromPush", false)) {
            return;
        }
        // Removed before sending, so a later onStart with the same intent does not report the open
        // again.
        intent.removeExtra("fromPush");

        JSONObject event = new JSONObject();
        try {
            event.put("type", "push_open");
            // A missing pushId is null here, and put with null leaves the key out of the event.
            event.put("pushId", intent.getStringExtra("pushId"));
        } catch (JSONException e) {
            Logger.error("Error while building push open event", e);
        }
        WebserviceLauncher.launchEventWebservice(RuntimeManager.getInstance(), event);
    }

    public static final class Unlock {

        private Unlock() {}

        public static void setUnlockListener(BatchUnlockListener listener) {
            unlockListener = listener;
        }
    }

    public static final class Ads {

        private Ads() {}

        /** Loads an ad for the placement on demand; the listener gets the result on the main thread. */
        public static void loadForPlacement(String placement, BatchAdsListener listener) {
            AdManager.getInstance().loadForPlacement(placement, listener);
        }

        /** Shows the placement's ready ad in AdActivity; false when there is none. */
        public static boolean display(Activity activity, String placement) {
            AbstractAdModule module = AdManager.getInstance().getModule();
            // With no module, or no ready ad for the placement, nothing is shown.
            Ad ad = module == null ? null : module.getAd(placement, true);
            if (ad == null) {
                Logger.info(false, "Batch.Ads.display : no ad ready for placement " + placement);
                return false;
            }

            Intent intent = new Intent(activity, AdActivity.class);
            // Ad is Serializable, which lets it travel as an intent extra.
            intent.putExtra(AdActivity.AD_KEY, ad);
            intent.putExtra(AdActivity.PLACEMENT_KEY, placement);
            activity.startActivity(intent);
            return true;
        }
    }
}
