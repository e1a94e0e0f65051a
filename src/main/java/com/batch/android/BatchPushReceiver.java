/*
 * Pairs each forwarded push with a partial wake lock. onReceive copies the push extras into a
 * BatchPushService intent, tags it with a fresh id and then takes the lock. completeWakefulIntent
 * later finds the lock by that id, releases it and drops it from the map. Both methods synchronize
 * on the shared map, so ids stay unique and a second call for the same intent finds nothing.
 */
package com.batch.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.batch.android.annotation.Keep;

/**
 * Receives pushes and hands them to BatchPushService, holding a partial wake lock until the service
 * calls completeWakefulIntent.
 */
@Keep
public class BatchPushReceiver extends BroadcastReceiver {

    private static final String WAKE_LOCK_ID_KEY = "com.batch.android.wakelockid";
    /**
     * 60 000 ms; acquiring with this timeout lets the system drop the lock after a minute even if
     * completeWakefulIntent is never called.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    /**
     * Starts at 1, so the 0 that completeWakefulIntent reads from an intent with no id never
     * matches a stored lock.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, BatchPushService.class);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }

        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(WAKE_LOCK_ID_KEY, id);
            // When the service cannot be started, no lock is taken, though the id is still used
            // up.
            if (context.startService(service) == null) {
                return;
            }

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "batch:push");
            // Not reference-counted, so the single release frees it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            wakeLocks.put(id, wakeLock);
        }
    }

    /** Releases the wake lock taken for this intent, if any. */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(WAKE_LOCK_ID_KEY, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
