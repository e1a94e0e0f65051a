/*
 * Every call goes through post. It adds the install id to the body, resolves the path against the
 * base URL from the manifest meta-data, sends UTF-8 JSON and parses the whole answer as a JSON
 * object. Calls run on a shared cached thread pool, in parallel and in no set order. Any exception
 * is mapped by failReason: IOException becomes NETWORK_ERROR and anything else UNEXPECTED_ERROR.
 * Start and placement calls report to their listener, resource downloads store their bundle
 * through AdResourceManager, and events are only logged on failure.
 */
package com.batch.android;

import android.content.Context;
import android.content.pm.PackageManager;

import com.batch.android.ad.AdResource;
import com.batch.android.ad.AdResourceManager;
import com.batch.android.core.Logger;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.webservice.listener.PlacementWebserviceListener;
import com.batch.android.webservice.listener.PlacementWebserviceResponse;
import com.batch.android.webservice.listener.ResourceDownloadListener;
import com.batch.android.webservice.listener.StartWebserviceListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls to the Batch webservice: JSON over HTTP, POSTed to paths under the base URL that the
 * manifest's com.batch.android.webservice_url setting gives. launch* runs the call in the
 * background; create* returns it as a Runnable for the caller's own thread. Listeners are called on
 * the thread that runs the call.
 */
public final class WebserviceLauncher {

    private static final String URL_SETTING = "com.batch.android.webservice_url";
    /**
     * Used for both connect and read timeouts: a call can wait 15 s to connect, then up to 15 s on
     * each read.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Makes threads as needed and reuses idle ones, so several calls can be in flight at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private WebserviceLauncher() {}

    /** Asks for the automatic offers of this install. */
    public static void launchStartWebservice(final RuntimeManager runtime, final Config config, final StartWebserviceListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<Offer> offers = new ArrayList<Offer>();
                try {
                    JSONObject body = new JSONObject();
                    // With no config the value is null, and JSONObject.put with a null value
                    // leaves the key out, so the body then has no apiKey.
                    body.put("apiKey", config == null ? null : config.apiKey);
                    // optJSONArray gives null when the answer has no offers array; the loop then
                    // adds nothing and the listener gets an empty list.
                    JSONArray offersJson = post(runtime.getContext(), "start", body).optJSONArray("offers");
                    for (int i = 0; offersJson != null && i < offersJson.length(); i++) {
                        // One malformed offer throws JSONException and fails the whole call with
                        // UNEXPECTED_ERROR.
                        offers.add(new Offer(offersJson.getJSONObject(i)));
                    }
                } catch (Exception e) {
                    listener.onFailure(failReason(e));
                    return;
                }
                // Called outside the try, so an exception thrown by the listener is not turned
                // into an onFailure call.
                listener.onSuccess(offers);
            }
        });
    }

    public static void launchPlacementWebservice(RuntimeManager runtime, List<String> placementIds, String placement, JSONArray state, Map<String, String> parameters, boolean autoLoad, PlacementWebserviceListener listener) {
        // Passes parameters before state, in the order createPlacementWebservice takes them.
        executor.execute(createPlacementWebservice(runtime, placementIds, placement, parameters, state, autoLoad, listener));
    }

    /**
     * Asks for the placements' ads, given the ones known so far (state). A null placement asks for
     * all of them.
     */
    public static Runnable createPlacementWebservice(final RuntimeManager runtime, final List<String> placementIds, final String placement, final Map<String, String> parameters, final JSONArray state, final boolean autoLoad, final PlacementWebserviceListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                PlacementWebserviceResponse response;
                try {
                    JSONObject body = new JSONObject();
                    body.put("placementIds", new JSONArray(placementIds));
                    // A null placement leaves the key out of the body.
                    body.put("placement", placement);
                    body.put("parameters", new JSONObject(parameters));
                    body.put("state", state);
                    body.put("autoLoad", autoLoad);
                    Context context = runtime.getContext();
                    // The response gets the same base URL the request was sent to.
                    response = new PlacementWebserviceResponse(post(context, "placements", body), baseUrl(context));
                } catch (Exception e) {
                    listener.onFailure(failReason(e));
                    return;
                }
                // Outside the try, for the same reason as in the start call.
                listener.onSuccess(response);
            }
        };
    }

    public static void downloadResource(RuntimeManager runtime, AdResource resource, ResourceDownloadListener listener) {
        executor.execute(createResourceDownload(runtime, resource, listener));
    }

    /** Downloads the resource bundle into the AdResourceManager's store. */
    public static Runnable createResourceDownload(final RuntimeManager runtime, final AdResource resource, final ResourceDownloadListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Opened with the default GET and the same timeouts as the JSON calls.
                    HttpURLConnection connection = open(new URL(resource.getUrl()));
                    try (InputStream in = connection.getInputStream()) {
                        AdResourceManager.save(runtime.getContext(), resource, in);
                    } finally {
                        // Runs even when saving throws, so the connection is freed on every path.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Logger.error("Error while downloading " + resource.getUrl(), e);
                    // Any IOException counts as NETWORK_ERROR here, including ones raised while
                    // unzipping or storing the bundle.
                    listener.onResourceDownloadFailed(resource, failReason(e));
                    return;
                }
                listener.onResourceDownloaded(resource);
            }
        };
    }

    /** Sends a tracking event (push open, ad display, click...). */
    public static void launchEventWebservice(final RuntimeManager runtime, final JSONObject event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The answer is ignored; failures are only logged and never retried.
                    post(runtime.getContext(), "events", event);
                } catch (Exception e) {
                    Logger.error("Error while sending event " + event, e);
                }
            }
        });
    }

    private static FailReason failReason(Exception e) {
        // For example, a SocketTimeoutException or an HTTP error status raised by getInputStream
        // gives NETWORK_ERROR, while a JSONException gives UNEXPECTED_ERROR.
        return e instanceof IOException ? FailReason.NETWORK_ERROR : FailReason.UNEXPECTED_ERROR;
    }

    /**
     * Read from the package meta-data on each call.
     */
    private static URL baseUrl(Context context) throws IOException {
        try {
            return new URL(context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(URL_SETTING));
        } catch (PackageManager.NameNotFoundException e) {
            // Wrapped so that failReason reports a missing package as NETWORK_ERROR.
            throw new IOException(e);
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /** POSTs body, with this install's id added, and returns the JSON answer. */
    private static JSONObject post(Context context, String path, JSONObject body) throws Exception {
        // Adds the id to the caller's own object, so an event passed in carries installId
        // afterwards.
        body.put("installId", new InstallId(context).get());
        // Resolved as a relative URL: a base ending in ".../v1/" gives ".../v1/start", while one
        // ending in ".../v1" without the slash replaces the last segment and gives ".../start".
        HttpURLConnection connection = open(new URL(baseUrl(context), path));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream completes the request body before the answer is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, read);
                }
            }
            // An answer that is not a JSON object throws JSONException, which becomes
            // UNEXPECTED_ERROR.
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
