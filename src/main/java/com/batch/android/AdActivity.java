/*
 * Shows one ad full-screen and uses a process-wide flag to refuse a second instance while one is
 * on screen. On a fresh launch it reads the ad and placement from the intent extras and locks the
 * screen to its current orientation. It then builds the view from a holder picked by the ad type
 * and reports the display to AdManager. onSaveInstanceState marks its bundle so that a recreated
 * instance does not rebuild the ad; it reports the ad as canceled and dismissed instead. Back
 * press, dismissAd and the error paths clear the flag so later ads can show.
 */
package com.batch.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.batch.android.ads.Ad;
import com.batch.android.ads.AdDisplay;
import com.batch.android.ads.AdViewHolder;
import com.batch.android.annotation.Keep;
import com.batch.android.core.Logger;
import com.batch.android.module.AdManager;

import java.util.concurrent.atomic.AtomicBoolean;

@Keep
public final class AdActivity extends Activity {

    // Private constants

    private static final String     RECREATION_KEY          = "activityRecreation";
    /**
     * Written only by onSaveInstanceState and read back only in the recreation branch of onCreate.
     */
    private static final String     SAVED_AD_KEY            = "savedAd";
    private static final String     SAVED_PLACEMENT_KEY     = "savedPlacement";

    // Public constants

    public static final String      AD_KEY                  = "ba_ad";
    /**
     * Extra keys the launching intent must carry: the serialized Ad and its placement string.
     */
    public static final String      PLACEMENT_KEY           = "ba_placement";

    // Statics

    private static AtomicBoolean adShown                    = new AtomicBoolean(false);

    // Private fields

    private String placement;
    /**
     * Both set from the intent on a fresh launch or from the saved bundle on recreation; they are
     * reported to AdManager on every exit, and may still be null there if reading failed.
     */
    private Ad ad;
    /**
     * Only set once populate has been reached on a fresh launch, so onDestroy releases a display
     * only when one was created.
     */
    private AdDisplay adDisplay;

    // -------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is only true if a previous instance ran onSaveInstanceState, so a null bundle
        // or one without it counts as a fresh launch.
        if (savedInstanceState != null && savedInstanceState.getBoolean(RECREATION_KEY, false)) {
            // This is not a first launch.
            // Not recreating the views
            try {
                ad = (Ad) savedInstanceState.getSerializable(SAVED_AD_KEY);
                // Throwing here sends missing saved data into the catch, which finishes and clears
                // the flag instead of leaving it stuck.
                if (ad == null) {
                    throw new NullPointerException("Ad is null");
                }

                placement = savedInstanceState.getString(SAVED_PLACEMENT_KEY);
                if (placement == null) {
                    throw new NullPointerException("Placement is null");
                }

                // A recreated instance ends the ad rather than restoring it: canceled is reported
                // here, and dismissed follows through dismissAd, in the same order as a back
                // press.
                AdManager.getInstance().onAdCanceled(ad, placement);
                dismissAd();
            } catch (Exception e) {
                Logger.error("Error while finishing ad display after activity recreation", e);
                finishAndReset();
            }
        } else {
            // This is a fresh AdActivity
            if (!adShown.compareAndSet(false, true)) {
                // An ad is already shown
                try {
                    // Wrapped so that a missing or mistyped extra cannot stop the activity from
                    // finishing; any failure is dropped.
                    AdManager.getInstance().onAdDisplayError((Ad) getIntent().getSerializableExtra(AD_KEY),
                            getIntent().getStringExtra(PLACEMENT_KEY));

                } catch (Exception e) {}

                Logger.info("AdActivity already shown, aborting");
                Logger.error(false,"Batch.Ads.display : a runtime error ocurred during ad display, please report it.");
                // Finishes without clearing the flag, because the flag belongs to the instance
                // already showing an ad.
                finish();
            } else {

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                Configuration config = getResources().getConfiguration();
                // Works out the device's natural orientation from the current configuration and
                // rotation, then locks to the current one. Example: a portrait-natural phone
                // turned 90° reports landscape with ROTATION_90, so it takes the else branch and
                // gets SCREEN_ORIENTATION_LANDSCAPE.
                int rotation = wm.getDefaultDisplay().getRotation();
                // Search for the natural position of the device
                if((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                        (config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                    // Branch taken when the natural orientation is landscape, i.e. landscape at
                    // 0/180 or portrait at 90/270.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        case Surface.ROTATION_180:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                    }
                } else {
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            break;
                        case Surface.ROTATION_90:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            break;
                        case Surface.ROTATION_180:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                            break;
                        case Surface.ROTATION_270:
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            break;
                    }
                }

                try {
                    ad = (Ad) getIntent().getSerializableExtra(AD_KEY);
                    // The holder chosen by ad type supplies both the layout and the matching
                    // display; a null ad throws here and lands in the catch.
                    AdViewHolder holder = AdViewHolder.fromType(ad.getType());
                    placement = getIntent().getStringExtra(PLACEMENT_KEY);
                    setContentView(holder.getContentView());
                    adDisplay = holder.getDisplay();
                    // Populate runs before onAdDisplayed, so the display is only reported once the
                    // views are filled without error.
                    adDisplay.populate(this, ad, placement);
                    AdManager.getInstance().onAdDisplayed(ad, placement);
                } catch (Exception e) {
                    Logger.error("Error while creating Ad activity", e);
                    // The ad or the placement may still be null here if the failure came before
                    // they were assigned.
                    AdManager.getInstance().onAdDisplayError(ad, placement);
                    finishAndReset();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(RECREATION_KEY, true);
        outState.putSerializable(SAVED_AD_KEY, ad);
        outState.putSerializable(SAVED_PLACEMENT_KEY, placement);
    }

    @Override
    protected void onDestroy() {
        // Release errors are logged, but the finally still clears the fields and always calls
        // super.onDestroy.
        try {
            if (adDisplay != null) {
                adDisplay.release(this, ad, placement);
            }
        } catch(Exception e) {
            Logger.error("Error while destroying AdActivity", e);
        } finally {
            ad = null;
            placement = null;
            adDisplay = null;

            super.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports both cancel and dismiss, and clears the flag itself since super.onBackPressed
        // finishes without passing through finishAndReset.
        AdManager.getInstance().onAdCanceled(ad, placement);
        AdManager.getInstance().onAdDismissed(ad, placement);
        adShown.set(false);
        super.onBackPressed();
    }

    /**
     * Call this method from your ad layout at any time to dismiss it
     */
    public void dismissAd() {
        // Dismissal is reported before finishing; callers may use this from the ad layout at any
        // time.
        AdManager.getInstance().onAdDismissed(ad, placement);
        finishAndReset();
    }

    /**
     * Allow future ads to be shown, and actually finish the activity.
     */
    private void finishAndReset(){
        // The flag is cleared before finish so a new AdActivity started right away is not refused.
        adShown.set(false);
        finish();
    }

}
