/*
 * Loads ads on request, one placement at a time, and reserves at most one ad per placement in
 * manualAds. All work goes through a single-thread executor. The constructor queues an initial
 * query with no placement, and each loadForPlacement queues a request. A request is answered from
 * the reserved ad, from the current lists, or from a fresh webservice call for that placement. A
 * chosen ad is reserved only once it is ready, with its resource downloaded first if needed, and
 * reserving removes it from adsByPlacement. Outcomes reach the caller's listener through posted
 * callbacks that are dropped once the loader is finished. getAd then hands out the reserved ad,
 * and buildState reports reserved ads as locked.
 */
package com.batch.android.ad.loader;

import com.batch.android.BatchAdsError;
import com.batch.android.BatchAdsListener;
import com.batch.android.FailReason;
import com.batch.android.WebserviceLauncher;
import com.batch.android.ads.Ad;
import com.batch.android.ad.AdDataSource;
import com.batch.android.ad.AdResource;
import com.batch.android.ad.AdResourceManager;
import com.batch.android.core.Logger;
import com.batch.android.module.ConditionMatcher;
import com.batch.android.module.Module;
import com.batch.android.module.ModuleType;
import com.batch.android.runtime.RuntimeManager;
import com.batch.android.runtime.State;
import com.batch.android.runtime.StateRunnable;
import com.batch.android.webservice.listener.PlacementWebserviceListener;
import com.batch.android.webservice.listener.PlacementWebserviceResponse;
import com.batch.android.webservice.listener.ResourceDownloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Ad loader that loads ads on demand for a placement.
 */
public class ManualAdLoader extends AbstractAdModule
{
    /**
     * Pairs the requested placement with the listener that notifyAdAvailable and notifyAdFailed
     * call back.
     */
    private static class PlacementRequest
    {
        public String placement;
        public BatchAdsListener listener;

        public PlacementRequest(String placement, BatchAdsListener listener)
        {
            this.placement = placement;
            this.listener = listener;
        }
    }

    /**
     * Manual ads
     */
    private Map<String, Ad> manualAds;

    /**
     * A single thread, so the initial state query and then each request are processed one at a
     * time in submission order.
     */
    private ExecutorService executor;

    public ManualAdLoader(AdDataSource dataSource)
    {
        super(dataSource);
        this.manualAds = new HashMap<String, Ad>();
        this.executor = Executors.newSingleThreadExecutor();

        // launch a query without any placement to init the state
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The initial response is applied only while the runtime is READY. A failure is
                // only logged, leaving the lists empty until a request's own query succeeds.
                PlacementWebserviceListener listener = new PlacementWebserviceListener()
                {
                    @Override
                    public void onSuccess(final PlacementWebserviceResponse response)
                    {
                        RuntimeManager.getInstance().runIf(State.READY, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                applyResponse(response);
                            }
                        });
                    }

                    @Override
                    public void onFailure(FailReason reason)
                    {
                        Logger.error("Error on PlacementWebservice, reason : " + reason);
                    }
                };

                // The webservice object is invoked with run() on this executor thread, so queued
                // requests wait until this initial query returns.
                WebserviceLauncher.createPlacementWebservice(RuntimeManager.getInstance(), placementIds, null, ManualAdLoader.this.dataSource.getParameters(ModuleType.ADS), buildState(), false, listener).run();
            }
        });
    }

    @Override
    public void finish()
    {
        // After shutdown, tasks already queued still run, but later submissions throw
        // RejectedExecutionException, which loadForPlacement catches. super.finish then sets the
        // flag checked by processRequest and the notify callbacks.
        executor.shutdown();
        super.finish();
    }

    /**
     * Attempt to load an ad for the given placement
     */
    public void loadForPlacement(String placement, final BatchAdsListener listener)
    {
        final PlacementRequest request = new PlacementRequest(placement, listener);

        try
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    processRequest(request);
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // A rejected request gets no listener callback at all, only this log line.
            Logger.warning("loadForPlacement called after ad loader finished");
        }
    }

    /**
     * Process a placement request. Should be executed within ad loader executor thread.
     */
    private void processRequest(final PlacementRequest request)
    {
        // Requests still queued when finish was called end here without notifying their listener.
        if (isFinished())
        {
            Logger.warning("Abording query for placement " + request.placement + ". AdLoader finished");
            return;
        }

        // The placement must be non-null and 1 to 200 characters long. For example, "" or a
        // 201-character name fails with UNKNOWN_PLACEMENT without any network call.
        if (request.placement.length() == 0 || request.placement.length() > 200)
        {
            notifyAdFailed(request, BatchAdsError.UNKNOWN_PLACEMENT);
            return;
        }

        Ad ad = manualAds.get(request.placement);
        // A reserved ad from an earlier request is reused as-is, so repeated loads for a placement
        // succeed without a query until getAd with lock takes it.
        if (ad != null)
        {
            // Already got an ad for this!
            notifyAdAvailable(ad, request);
        }
        else
        {
            // Find a correct one
            ad = findBestAd(request.placement);

            // The local lists are tried before the network. A matching but not-ready ad is not
            // reserved yet; its resource is downloaded first.
            if (ad != null)
            {
                // Got an ad! Store and notify
                if (ad.isReady())
                {
                    cacheAd(request.placement, ad);
                    notifyAdAvailable(ad, request);
                }
                else
                {
                    downloadAdResources(request, ad);
                }
            }
            else
            {
                // Call WS and try
                final PlacementWebserviceListener listener = new PlacementWebserviceListener()
                {
                    @Override
                    public void onSuccess(final PlacementWebserviceResponse response)
                    {
                        // The response is applied, and the request answered, only while the
                        // runtime is READY.
                        RuntimeManager.getInstance().runIf(State.READY, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                applyResponse(response);

                                // After the response is applied, a placement missing from the
                                // returned map counts as unknown. A known placement with no
                                // matching ad gives NO_AD_AVAILABLE instead.
                                if (!adsByPlacement.containsKey(request.placement))
                                {
                                    notifyAdFailed(request, BatchAdsError.UNKNOWN_PLACEMENT);
                                }
                                else
                                {
                                    Ad ad = findBestAd(request.placement);

                                    if (ad != null)
                                    {
                                        if (ad.isReady())
                                        {
                                            cacheAd(request.placement, ad);
                                            notifyAdAvailable(ad, request);
                                        }
                                        else
                                        {
                                            downloadAdResources(request, ad);
                                        }
                                    }
                                    else
                                    {
                                        notifyAdFailed(request, BatchAdsError.NO_AD_AVAILABLE);
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(FailReason reason)
                    {
                        // Only NETWORK_ERROR keeps its own code. Every other reason becomes
                        // UNEXPECTED_ERROR.
                        BatchAdsError error = BatchAdsError.UNEXPECTED_ERROR;

                        if (reason == FailReason.NETWORK_ERROR)
                        {
                            error = BatchAdsError.NETWORK_ERROR;
                        }

                        notifyAdFailed(request, error);
                        Logger.error("Error on PlacementWebservice, reason : " + reason);
                    }
                };

                // The per-request query names the placement and carries buildState, which lists
                // reserved ads as locked. Like the initial query, it runs with run() on the
                // executor thread.
                WebserviceLauncher.createPlacementWebservice(RuntimeManager.getInstance(), placementIds, request.placement, dataSource.getParameters(ModuleType.ADS), buildState(), false, listener).run();
            }
        }
    }

    /**
     * Availability events are ignored here. The lists change only through applyResponse and
     * cacheAd.
     */
    @Override
    public void onAdAvailable(Ad ad, String placement)
    {
        // No-op
    }

    @Override
    public void onAdUnavailable(Ad ad, String placement)
    {
        // No-op
    }

    @Override
    public Ad getAd(String placement, boolean lock)
    {
        // With lock, the reserved ad is handed over and removed, so the next load for that
        // placement has to select or fetch a new one. Without lock, it stays reserved. Both paths
        // return null when nothing is reserved.
        if (lock)
        {
            return manualAds.remove(placement);
        }
        else
        {
            return manualAds.get(placement);
        }
    }

    /**
     * Find the best ad for the given placement
     */
    private Ad findBestAd(final String placement)
    {
        // Unlike AutoLoadModule.getAd, this returns the first condition-matching ad whether or not
        // it is ready, leaving readiness to the caller. It is null on OFF, on a failed module
        // check, on an unknown placement or when nothing matches.
        final AtomicReference<Ad> result = new AtomicReference<>(null);

        RuntimeManager.getInstance().run(new StateRunnable()
        {
            @Override
            public void run(State state)
            {
                if (state == State.OFF)
                {
                    Logger.debug("Find best ad for placement called in state OFF");
                    return;
                }

                Module adsModule = modulesByType.get(ModuleType.ADS);
                if (adsModule != null)
                {
                    if (!ConditionMatcher.getInstance().matchesModule(RuntimeManager.getInstance().getContext(), dataSource, ModuleType.ADS, adsModule))
                    {
                        Logger.debug("Module type is not matching the conditions");
                        return;
                    }
                }

                List<Ad> ads = adsByPlacement.get(placement);
                if (ads == null)
                {
                    Logger.debug("No ads are available for this placement : " + placement);
                    return;
                }

                // For example, with [A failing conditions, B not ready, C ready], B is returned
                // and processRequest then downloads B's resource.
                for (Ad ad : ads)
                {
                    if (ConditionMatcher.getInstance().matchesAd(RuntimeManager.getInstance().getContext(), dataSource, ad, placement))
                    {
                        result.set(ad);
                        return;
                    }
                }
            }
        });

        if (result.get() == null)
        {
            Logger.debug("No ads matching conditions available for this placement : " + placement);
        }

        return result.get();
    }

    /**
     * Cache an Ad for the given placement
     */
    private void cacheAd(String placement, Ad ad)
    {
        // This ad is known as unavailable now
        removeAd(ad);

        // After removeAd has dropped it from every placement list by id, the ad lives only here,
        // replacing any ad previously reserved for that placement.
        manualAds.put(placement, ad);
    }

    /**
     * Download resources needed for the given ad, then notify the request listener
     */
    private void downloadAdResources(final PlacementRequest request, final Ad ad)
    {
        // Only the ad's own resource is downloaded. On success, the ads sharing that resource are
        // marked ready and this ad is reserved and reported. On failure, the reason is mapped as
        // for a webservice failure and nothing is reserved.
        ResourceDownloadListener listener = new ResourceDownloadListener()
        {

            @Override
            public void onResourceDownloaded(final AdResource resource)
            {
                markReadyForResource(resource);
                cacheAd(request.placement, ad);

                notifyAdAvailable(ad, request);
            }

            @Override
            public void onResourceDownloadFailed(AdResource resource, FailReason reason)
            {
                BatchAdsError error = BatchAdsError.UNEXPECTED_ERROR;

                if (reason == FailReason.NETWORK_ERROR)
                {
                    error = BatchAdsError.NETWORK_ERROR;
                }

                notifyAdFailed(request, error);
            }

        };

        // Invoked with run() on the current thread, which is the executor thread for both paths in
        // processRequest.
        WebserviceLauncher.createResourceDownload(RuntimeManager.getInstance(), ad.getResource(), listener).run();
    }

    /**
     * Apply the webservice response in this ad loader
     */
    private void applyResponse(PlacementWebserviceResponse response)
    {
        synchronized (adsByPlacement)
        {
            adsByPlacement.clear();
            adsByPlacement.putAll(response.adsByPlacement);

            modulesByType.clear();
            modulesByType.putAll(response.modulesByType);
        }

        placementIds = response.placementIds;

        // Reserved ads are passed along with the response's ads, so resource cleaning takes
        // account of the ads held in manualAds as well as the new ones.
        List<Ad> adsToKeep = new ArrayList<>(response.ads);
        adsToKeep.addAll(manualAds.values());
        AdResourceManager.cleanResources(RuntimeManager.getInstance().getContext(), adsToKeep);

        // Resources downloads

        for (AdResource resource : response.resources)
        {
            // No download starts here. Resources not yet stored leave their ads not ready until a
            // request downloads them through downloadAdResources.
            if (AdResourceManager.isDownloaded(RuntimeManager.getInstance().getContext(), resource))
            {
                markReadyForResource(resource);
            }
        }
    }

    @Override
    protected JSONArray buildState()
    {
        JSONArray placements = new JSONArray();
        try
        {
            // For example, manualAds {home: X} and adsByPlacement {home: [A, B], menu: []} give a
            // home entry with X locked, then A and B unlocked, and a menu entry with an empty
            // array.
            for (String placement : adsByPlacement.keySet())
            {
                JSONArray ads = new JSONArray();

                if (manualAds.get(placement) != null)
                {
                    ads.put(buildAdJson(manualAds.get(placement), true));
                }

                if (adsByPlacement.get(placement) != null)
                {
                    for (Ad ad : adsByPlacement.get(placement))
                    {
                        ads.put(buildAdJson(ad, false));
                    }
                }

                placements.put(buildPlacementJson(placement, ads));
            }

            // Reserved ads whose placement is absent from adsByPlacement are still listed, each as
            // a single locked entry. Any exception is logged and the partial array is returned.
            for (String placement : manualAds.keySet())
            {
                if (!adsByPlacement.containsKey(placement))
                {
                    JSONArray ads = new JSONArray();

                    if (manualAds.get(placement) != null)
                    {
                        ads.put(buildAdJson(manualAds.get(placement), true));
                    }

                    placements.put(buildPlacementJson(placement, ads));
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("Error while building current state for manual loader", e);
        }

        return placements;
    }

    /**
     * Notify the listener that the ad is available
     */
    private void notifyAdAvailable(Ad ad, final PlacementRequest request)
    {
        // Delivered through RuntimeManager.post rather than from the executor or download thread.
        // The finished flag is checked again at delivery, so a finish before delivery suppresses
        // the callback. Only the placement is passed on.
        RuntimeManager.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinished())
                {
                    Logger.warning("ManualAdLoader success callback reached while finished");
                }
                else
                {
                    request.listener.onAdAvailableForPlacement(request.placement);
                }
            }
        });
    }

    /**
     * Notify the listener that the ad loading has failed
     */
    private void notifyAdFailed(final PlacementRequest request, final BatchAdsError error)
    {
        // Delivered in the same way as notifyAdAvailable, including the finished check at delivery
        // time.
        RuntimeManager.getInstance().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinished())
                {
                    Logger.warning("ManualAdLoader failure callback reached while finished");
                }
                else
                {
                    request.listener.onFailToLoadAdForPlacement(request.placement, error);
                }
            }
        });
    }

}
