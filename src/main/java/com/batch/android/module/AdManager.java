/*
 * Keeps at most one ad loader behind a synchronized singleton. start installs the automatic loader
 * and finish tears down whichever loader exists. The first loadForPlacement swaps in the on-demand
 * loader, which stays until finish. The manager also acts as the loaders' data source, building
 * request parameters from the runtime's context at call time. Each display outcome becomes an
 * event sent through the event webservice, and a display also tells the current loader that the ad
 * is gone.
 */
package com.batch.android.module;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.batch.android.BatchAdsListener;
import com.batch.android.InstallId;
import com.batch.android.WebserviceLauncher;
import com.batch.android.ad.AdDataSource;
import com.batch.android.ad.loader.AbstractAdModule;
import com.batch.android.ad.loader.AutoLoadModule;
import com.batch.android.ad.loader.ManualAdLoader;
import com.batch.android.ads.Ad;
import com.batch.android.core.Logger;
import com.batch.android.runtime.RuntimeManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The ads module: owns the current ad loader (automatic until the first on-demand load), is its
 * data source, and reports what happens to displayed ads to the webservice.
 */
public final class AdManager implements AdDataSource {

    private static final AdManager instance = new AdManager();

    private AbstractAdModule module;

    private AdManager() {}

    public static AdManager getInstance() {
        return instance;
    }

    /** Starts the automatic loader, unless a loader runs already. The runtime must be READY. */
    public synchronized void start() {
        // A second start, or a start after on-demand loading began, keeps the existing loader
        // instead of replacing it.
        if (module == null) {
            module = new AutoLoadModule(this);
        }
    }

    public synchronized void finish() {
        if (module != null) {
            module.finish();
            // Clearing the field lets a later start create a fresh automatic loader.
            module = null;
        }
    }

    /** Hands the request to the on-demand loader, which replaces the automatic one. */
    public synchronized void loadForPlacement(String placement, BatchAdsListener listener) {
        // The check is on the runtime type, so repeated on-demand requests share one loader. The
        // automatic loader is finished before it is dropped; the nested synchronized call
        // re-enters the lock this thread already holds.
        if (!(module instanceof ManualAdLoader)) {
            finish();
            module = new ManualAdLoader(this);
        }
        ((ManualAdLoader) module).loadForPlacement(placement, listener);
    }

    /** The current loader; null before start and after finish. */
    public synchronized AbstractAdModule getModule() {
        return module;
    }

    @Override
    public Map<String, String> getParameters(ModuleType type) {
        // The context is read when parameters are requested, so it is the one set by the latest
        // runtime state change.
        Context context = RuntimeManager.getInstance().getContext();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("installId", new InstallId(context).get());
        parameters.put("language", Locale.getDefault().getLanguage());
        parameters.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        // If the package lookup fails, only appVersion is left out; the other three parameters are
        // still returned. The module type argument is not used here.
        try {
            parameters.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Unable to read the app version", e);
        }
        return parameters;
    }

    /** The ad is on screen, so its loader no longer offers it. */
    public void onAdDisplayed(Ad ad, String placement) {
        track("display", ad, placement);
        // The loader is copied into a local, so a finish on another thread between the null check
        // and the call cannot null it out.
        AbstractAdModule current = getModule();
        if (current != null) {
            current.onAdUnavailable(ad, placement);
        }
    }

    public void onAdDisplayError(Ad ad, String placement) {
        track("display_error", ad, placement);
    }

    public void onAdCanceled(Ad ad, String placement) {
        track("cancel", ad, placement);
    }

    public void onAdDismissed(Ad ad, String placement) {
        track("dismiss", ad, placement);
    }

    public void trackClose(Ad ad, String placement) {
        track("close", ad, placement);
    }

    public void trackClick(Ad ad, String placement) {
        track("click", ad, placement);
    }

    public Uri getClickUri(Ad ad, String placement) {
        return Uri.parse(ad.getClickUri());
    }

    private void track(String type, Ad ad, String placement) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            // org.json drops a key whose value is put as null, so a null ad or placement sends the
            // event without that field.
            event.put("adId", ad == null ? null : ad.getId());
            event.put("placement", placement);
        } catch (JSONException e) {
            // The event is still sent, with whichever fields were set before the failure.
            Logger.error("Error while building ad event", e);
        }
        WebserviceLauncher.launchEventWebservice(RuntimeManager.getInstance(), event);
    }
}
