package com.batch.android.webservice.listener;

import com.batch.android.FailReason;
import com.batch.android.ad.AdResource;

/**
 * Result of a resource bundle download, on the thread that ran it.
 */
public interface ResourceDownloadListener {
    void onResourceDownloaded(AdResource resource);

    /**
     * The resource is passed along so one listener can follow several downloads.
     */
    void onResourceDownloadFailed(AdResource resource, FailReason reason);
}
