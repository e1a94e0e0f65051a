/*
 * Keeps the inherited ad lists in step with the placement webservice without any caller request.
 * The constructor asks for every placement, and each ad-available or ad-unavailable event asks
 * again for just that placement. A successful response is applied only while the runtime is READY:
 * it replaces the ad and module maps under the adsByPlacement lock, adopts the new placement ids
 * and cleans stored resources. It then either marks each resource's ads ready at once or starts a
 * download that reports back to this object. getAd returns the first ready, condition-matching ad,
 * and buildState reports every held ad as unlocked.
 */
package com.batch.android.ad.loader;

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

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

/**
 * Auto-load module
 */
public final class AutoLoadModule extends AbstractAdModule implements ResourceDownloadListener
{

    /**
     * Builds the empty lists in the base constructor, then fires a full refresh at once with a
     * null placement and the still-empty placementIds.
     */
    public AutoLoadModule(AdDataSource dataSource)
    {
        super(dataSource);

        refreshPlacements(null);
    }

    @Override
    public void onAdAvailable(Ad ad, final String placement)
    {
        // The refresh is queued only while the runtime is READY, and the finished check inside it
        // stops a finished loader from sending further requests.
        RuntimeManager.getInstance().runIf(State.READY, new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinished())
                {
                    // Do nothing
                }
                else
                {
                    refreshPlacements(placement);
                }
            }
        });
    }

    @Override
    public void onAdUnavailable(Ad ad, final String placement)
    {
        // An ad leaving a placement is handled the same way as one arriving: both trigger a
        // refresh restricted to that placement.
        RuntimeManager.getInstance().runIf(State.READY, new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinished())
                {
                    // Do nothing
                }
                else
                {
                    refreshPlacements(placement);
                }
            }
        });
    }

    @Override
    public void onResourceDownloaded(final AdResource resource)
    {
        Logger.debug("Ressource downloaded : " + resource.getUrl());
        // Marking is deferred to a READY runtime. Every ad in every placement whose resource
        // equals the downloaded one becomes ready, so several ads can share one download.
        RuntimeManager.getInstance().runIf(State.READY, new Runnable()
        {
            @Override
            public void run()
            {
                markReadyForResource(resource);
            }
        });
    }

    @Override
    public void onResourceDownloadFailed(final AdResource resource, FailReason reason)
    {
        // Failed downloads are only logged. The affected ads stay not ready, and getAd keeps
        // skipping them until a later refresh finds the resource already downloaded.
        Logger.debug("Ressource download fail : " + resource.getUrl());
    }

    /**
     * Refresh the placements content by query webservice
     *
     * @param placement restrict to a single placement. May be <code>null</code> for a full refresh
     */
    private void refreshPlacements(String placement)
    {
        // The state snapshot is built from the current lists before the request is launched, so
        // the server sees the lists as they were at call time.
        WebserviceLauncher.launchPlacementWebservice(RuntimeManager.getInstance(), placementIds, placement, buildState(), dataSource.getParameters(ModuleType.ADS), true, new PlacementWebserviceListener()
        {
            @Override
            public void onSuccess(final PlacementWebserviceResponse response)
            {
                RuntimeManager.getInstance().runIf(State.READY, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Both maps are swapped under the same lock that markReadyForResource and
                        // removeAd take, so neither sees a half-replaced map. The response
                        // replaces the previous contents; it does not merge with them.
                        synchronized (adsByPlacement)
                        {
                            adsByPlacement.clear();
                            adsByPlacement.putAll(response.adsByPlacement);

                            modulesByType.clear();
                            modulesByType.putAll(response.modulesByType);
                        }
                        // Reassigned outside the lock. The next refresh sends these ids.
                        placementIds = response.placementIds;

                        AdResourceManager.cleanResources(RuntimeManager.getInstance().getContext(), response.ads);

                        // DL all res.
                        for (AdResource resource : response.resources)
                        {
                            // Resources already stored mark their ads ready immediately. The
                            // others finish later in onResourceDownloaded, so an ad can sit in the
                            // lists for a while without being ready.
                            if (AdResourceManager.isDownloaded(RuntimeManager.getInstance().getContext(), resource))
                            {
                                markReadyForResource(resource);
                            }
                            else
                            {
                                WebserviceLauncher.downloadResource(RuntimeManager.getInstance(), resource, AutoLoadModule.this);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(FailReason reason)
            {
                // A failed refresh leaves the previous maps and placement ids untouched.
                Logger.error("Error on PlacementWebservice, reason : " + reason);
            }
        });
    }

    @Override
    public Ad getAd(final String placement, boolean lock)
    {
        // The lookup runs inside a StateRunnable and passes its answer out through this reference,
        // which is read back after run returns. The reference stays null in four cases: the state
        // is OFF, the ADS module's conditions fail, the placement is unknown, or no ad is both
        // matching and ready.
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
                // With no ADS module in the map, the module-level check is skipped and only the
                // per-ad conditions apply.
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

                // List order decides priority. For example, with all three matching, [A not ready,
                // B ready, C ready] returns B.
                for (Ad ad : ads)
                {
                    if (ConditionMatcher.getInstance().matchesAd(RuntimeManager.getInstance().getContext(), dataSource, ad, placement))
                    {
                        if (ad.isReady())
                        {
                            result.set(ad);
                            return;
                        }
                    }
                }
            }
        });

        if (result.get() == null)
        {
            Logger.debug("No ads matching conditions available for this placement : " + placement);
        }
        else
        {
            // If needed, pop the ad
            if (lock)
            {
                // Locking removes the ad by id from every placement list, so it is not offered
                // again and the next buildState no longer reports it.
                removeAd(result.get());
            }
        }

        return result.get();
    }

    @Override
    protected JSONArray buildState()
    {
        // Produces one entry per placement key, each with its ads marked unlocked. A key with a
        // null list still appears, with an empty ads array. Any exception is logged and the
        // placements built so far are returned.
        JSONArray placements = new JSONArray();
        try
        {
            for (String placement : adsByPlacement.keySet())
            {
                JSONArray ads = new JSONArray();

                if (adsByPlacement.get(placement) != null)
                {
                    for (Ad ad : adsByPlacement.get(placement))
                    {
                        ads.put(buildAdJson(ad, false));
                    }
                }

                placements.put(buildPlacementJson(placement, ads));
            }
        }
        catch (Exception e)
        {
            Logger.error("Error while building current state of auto load module", e);
        }

        return placements;
    }

}
