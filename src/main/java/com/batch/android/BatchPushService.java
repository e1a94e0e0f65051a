/*
 * Turns an incoming push intent into a status-bar notification on the service's worker thread.
 * onHandleIntent checks the extras and PushChecker and parses the server data extra into a
 * PushPayload. It calls showNotification only for a non-silent push with a message.
 * showNotification checks, in order, for a duplicate id, an install id mismatch, a missing label
 * or icon and a disabled notification type. It then builds the launch intent and the notification
 * with the best available API, posts it and records the id in a bounded list kept in
 * SharedStorage.
 */
package com.batch.android;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.batch.android.annotation.Keep;
import com.batch.android.core.BoundedList;
import com.batch.android.core.ClassChecker;
import com.batch.android.core.PushChecker;
import com.batch.android.core.Logger;
import com.batch.android.core.Preferences;
import com.batch.android.core.PushPayload;
import com.batch.android.core.SharedStorage;
import com.batch.android.module.NotificationConfig;

import java.util.EnumSet;

import org.json.JSONException;

@Keep
public class BatchPushService extends IntentService {

    private static final String MESSAGE_KEY = "msg";
    private static final String TITLE_KEY = "title";
    private static final String BATCH_EXTRA_KEY = "com.batch";
    private static final String ALREADY_SHOWN_KEY = "push_already_shown";
    /**
     * Capacity handed to BoundedList for the shown-id history; how older entries leave is up to
     * that class.
     */
    private static final int MAX_SHOWN_IDS = 20;

    public BatchPushService() {
        super("BatchPushService");
    }

    @Override
    protected void onHandleIntent(Intent originalIntent) {
        try {
            Bundle extras = originalIntent.getExtras();
            // Short-circuits, so PushChecker is not consulted when there are no extras.
            if ((extras == null || extras.isEmpty())             // has effect of unparcelling Bundle
                    || !PushChecker.canHandlePush(getApplicationContext(), originalIntent)) {   // Check environment and push feature
                return;
            }

            String batchServerData = extras.getString(BATCH_EXTRA_KEY);
            if (batchServerData != null) {
                // Parse errors from the payload constructor reach the outer catch and show
                // nothing.
                PushPayload payload = new PushPayload(batchServerData);
                String message = originalIntent.getStringExtra(MESSAGE_KEY);
                String titleFromServer = originalIntent.getStringExtra(TITLE_KEY);

                // Without a message, don't try to show a status bar notification
                if (message != null) {
                    // Silent payloads produce no notification even when a message is present.
                    if (!payload.isSilent())
                    {
                        showNotification(this, titleFromServer, message, payload);
                    }
                }
            }
        } catch(Exception e) {
            Logger.error("Error while handing notification", e);
        } finally {
            // Runs on every path, including early returns and exceptions, so the intent is always
            // handed back to the receiver.
            BatchPushReceiver.completeWakefulIntent(originalIntent);
        }
    }


    @SuppressLint("NewApi")
    /** Actually show a Status Bar Notification using given parameters and best API **/
    private void showNotification(Context context, String messageTitle, String message, PushPayload payload) throws JSONException {

        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A null push id skips the duplicate check entirely.
        String notID = payload.getPushId();

        // If this push was already shown
        if (notID != null && isAlreadyShown(notID)) {
            Logger.warning("Already shown notification[" + notID + "], aborting");
            return;
        }

        // Check if this push was for this install
        String installID = payload.getInstallId();
        // Pushes without an install id are accepted; those with one must match this install
        // exactly.
        if (installID != null && !isCurrentInstall(installID)) {
            Logger.warning("Received notification[" + notID + "] for another install id[" + installID + "], aborting");
            return;
        }

        // Check the push title. If null, set it to the name of the application
        if (messageTitle == null || messageTitle.length() == 0) {
            try {
                // An empty or missing title falls back to the application label; if that fails,
                // the push is dropped.
                messageTitle = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            } catch (Exception e) {
                Logger.error(false, "Batch.Push : Unable to find label of the application. Did you correctly set your application label in the manifest?");
                return;
            }
        }

        int smallIconRes = applicationInfo.icon;

        // An override of 0 means none is configured, leaving the manifest icon; if that is also 0,
        // nothing is shown.
        int smallIconOverride = NotificationConfig.getInstance().getSmallIconResourceId();
        if (smallIconOverride != 0) {
            smallIconRes = smallIconOverride;
        }

        if (smallIconRes == 0) {
            Logger.error(false, "Batch.Push : Unable to find icon of the application. Did you correctly set your application icon in the manifest?");
            return;
        }

        Bitmap bLargeIcon = NotificationConfig.getInstance().getLargeIcon();

        Intent applicationToLaunch = null;
        // An empty scheme is thrown into the same catch as a parse failure, so both fall back to
        // the app's launch intent.
        if (payload.hasScheme()) {
            try {
                if (payload.isSchemeEmpty()) {
                    throw new NullPointerException("Received scheme is empty");
                }
                String scheme = payload.getScheme();

                applicationToLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            } catch (Exception e) {
                Logger.error("Error while parsing custom scheme", e);
                applicationToLaunch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
        } else {
            applicationToLaunch =
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        // These extras let the launched activity tell that it was opened from a push and read the
        // payload.
        applicationToLaunch.putExtra("fromPush", true);
        applicationToLaunch.putExtra("batchPushData", payload.getData());
        if (notID != null) {
            applicationToLaunch.putExtra("pushId", notID);
        }
        // Generate a random notification id
        int notificationId = (int) (Math.random() * Integer.MAX_VALUE);

        // The notification id is the request code, so each push gets its own PendingIntent slot
        // and delivers its own extras (Android would reuse one for an equal intent).
        PendingIntent launchIntent = PendingIntent.getActivity(this, notificationId, applicationToLaunch, 0);

        // A bitmask of Notification.DEFAULT_* flags, or the sentinel checked below.
        int defaults = getNotificationType(context);

        // -100 means the notification must not be shown
        if(defaults == -100){
            Logger.info(false, "Batch.Push : Not showing notifications since notification type is NONE or does not contains ALERT");
            return;
        }

        Notification notification = null;

        // Three tiers: the support library when present, the framework builder from Honeycomb on,
        // and the legacy constructor otherwise.
        if(ClassChecker.isClassAvailable("android.support.v4.app.NotificationCompat")){
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(getApplicationContext());
            nBuilder.setDefaults(defaults);
            nBuilder.setWhen(System.currentTimeMillis());
            nBuilder.setTicker(message);
            nBuilder.setContentTitle(messageTitle);
            nBuilder.setContentText(message);
            nBuilder.setSmallIcon(smallIconRes);
            nBuilder.setContentIntent(launchIntent);
            nBuilder.setOnlyAlertOnce(true);
            nBuilder.setAutoCancel(true);
            if(bLargeIcon != null) nBuilder.setLargeIcon(bLargeIcon);
            // The style attaches itself to the builder through its constructor, so build() yields
            // the expanded big-text form.
            NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(nBuilder);
            bts.bigText(message);
            notification = nBuilder.build();
        } else {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Notification.Builder nBuilder = new Notification.Builder(getApplicationContext());
                nBuilder.setWhen(System.currentTimeMillis());
                nBuilder.setDefaults(defaults);
                nBuilder.setTicker(message);
                nBuilder.setContentTitle(messageTitle);
                nBuilder.setContentText(message);
                nBuilder.setSmallIcon(smallIconRes);
                nBuilder.setContentIntent(launchIntent);
                nBuilder.setOnlyAlertOnce(true);
                nBuilder.setAutoCancel(true);
                if(bLargeIcon != null) nBuilder.setLargeIcon(bLargeIcon);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notification.BigTextStyle bts = new Notification.BigTextStyle(nBuilder);
                    bts.bigText(message);
                    notification = nBuilder.build();
                } else {
                    // Before Jelly Bean the framework builder offers getNotification instead of
                    // build.
                    notification = nBuilder.getNotification();
                }
            } else {
                Logger.warning(false, "Batch.Push : Android support library is not available, fallback on deprecated notifications. More info at : https://batch.com/");
                notification = new Notification(smallIconRes, message, System.currentTimeMillis() );
                notification.setLatestEventInfo(context, messageTitle, message, launchIntent);
            }
        }

        // Notify the OS
        if (ClassChecker.isClassAvailable("android.support.v4.app.NotificationManagerCompat")) {
            // The same random id is used for the notification and its PendingIntent request code.
            NotificationManagerCompat.from(getApplicationContext()).notify(notificationId, notification);
        } else {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, notification);
        }

        // Recorded only after posting, so pushes aborted by the checks above are not remembered.
        markAsShown(notID);
    }

    /** Determines from settings the notification type to send to the OS */
    private int getNotificationType(Context context) {
        // Reads the stored type as an integer string and decodes it with
        // PushNotificationType.fromValue. Example: a set with ALERT and SOUND gives ret =
        // DEFAULT_SOUND. A missing preference or a parse error gives DEFAULT_ALL.
        int ret = 0;

        String dNotificationType = Preferences.getInstance(context).get("push.notiftype");

        if(dNotificationType != null) {
            try {
                EnumSet<PushNotificationType> availableTypes = PushNotificationType.fromValue(Integer.parseInt(dNotificationType));
                // If only NONE is set, or no "Alert" behavior is set
                if((availableTypes.size() == 1 && availableTypes.contains(PushNotificationType.NONE)) || !availableTypes.contains(PushNotificationType.ALERT)){
                    // Sentinel matched by showNotification, which then skips posting.
                    return -100;
                }else{
                    if(availableTypes.contains(PushNotificationType.VIBRATE)) ret |= Notification.DEFAULT_VIBRATE;
                    if(availableTypes.contains(PushNotificationType.SOUND))   ret |= Notification.DEFAULT_SOUND;
                    if(availableTypes.contains(PushNotificationType.LIGHTS))  ret |= Notification.DEFAULT_LIGHTS;
                }
            } catch (Exception e) {
                Logger.error("Error while reading notification types. Fallback on ALL", e);
                return Notification.DEFAULT_ALL;
            }
        }else{
            return Notification.DEFAULT_ALL;
        }

        return ret;
    }

    /** Check if a given push is already shown */
    private boolean isAlreadyShown(String notID) {
        // Reads the list fresh from storage on each call rather than caching it.
        BoundedList<String> ids = getShownIds();
        return ids.contains(notID);
    }

    /** Marks a push as shown and saves the list of shown ids */
    private void markAsShown(String notId) {
        BoundedList<String> ids = getShownIds();
        // Reloads the stored list, appends and persists the whole list; a failed save is only
        // logged, so the push may show again.
        ids.add(notId);

        if (!SharedStorage.getInstance(getApplicationContext()).persist(ALREADY_SHOWN_KEY, ids)) {
            Logger.error("Error while saving already shown push ids");
        }
    }

    /** Read already shown IDs for creating or updating the list of already shown push  */
    @SuppressWarnings("unchecked")
    private BoundedList<String> getShownIds() {
        BoundedList<String> ids = null;

        try {
            // Unchecked cast; a read or cast failure is logged and treated like a missing entry.
            Object previousShown = SharedStorage.getInstance(getApplicationContext()).read(ALREADY_SHOWN_KEY);
            if (previousShown != null) {
                ids = (BoundedList<String>) previousShown;
            }
        } catch (Exception e) {
            Logger.error("Error while reading stored ids", e);
        }

        // Missing or unreadable history starts as an empty list of capacity MAX_SHOWN_IDS.
        if (ids == null) {
            ids = new BoundedList<String>(MAX_SHOWN_IDS);
        }

        return ids;
    }

    /** Checks if an install id obtained from push matches the install id */
    private boolean isCurrentInstall(String installID) {
        InstallId installIdFactory = new InstallId(getApplicationContext());
        // Compares against the install id InstallId currently reports for this app.
        return installID.equals(installIdFactory.get());
    }
}
