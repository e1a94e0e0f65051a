package com.batch.android.ad.loader;

import com.batch.android.ads.Ad;
import com.batch.android.ad.AdDataSource;
import com.batch.android.ad.AdResource;
import com.batch.android.module.Module;
import com.batch.android.module.ModuleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base module for the auto/ manual ad loaders
 */
public abstract class AbstractAdModule
{
    /**
     * placement ids to query
     */
    protected List<String>            placementIds;

    /**
     * internal map of ads by placement
     */
    protected Map<String, List<Ad>>   adsByPlacement;

    /**
     * All known available modules we know about.
     */
    protected Map<ModuleType, Module> modulesByType;

    /**
     * Are we finished ?
     */
    private boolean                   finished;

    /**
     * DataSource used for ad selection
     */
    protected AdDataSource dataSource;

    /**
     * Module constructor
     *
     * @param dataSource DataSource to use for ads selection
     */
    public AbstractAdModule(AdDataSource dataSource)
    {
        // Collections are allocated before the null check, so they are never null in any instance
        // that exists.
        finished = false;
        placementIds = new ArrayList<String>();
        adsByPlacement = new HashMap<String, List<Ad>>();
        modulesByType = new HashMap<ModuleType, Module>();

        if (dataSource == null)
        {
            throw new NullPointerException("dataSource==null");
        }

        this.dataSource = dataSource;
    }

    /**
     * Finish the module and release all associated resources
     */
    public void finish()
    {
        finished = true;
    }

    /**
     * Get an available ad for the given placement
     */
    public abstract Ad getAd(String placement, boolean lock);

    /**
     * A resource has been downloaded
     */
    protected void markReadyForResource(AdResource resource)
    {
        // Both this method and removeAd lock the map that the loaders lock while replacing its
        // content, so the per-placement lists are not walked during a replacement.
        synchronized (adsByPlacement)
        {
            for (List<Ad> ads : adsByPlacement.values())
            {
                // An ad listed under several placements is marked in each of them. Every ad
                // sharing this resource becomes ready.
                for (Ad ad : ads)
                {
                    AdResource adResource = ad.getResource();

                    if (adResource.equals(resource))
                    {
                        ad.setReady(true);
                    }
                }
            }
        }
    }

    /**
     * Remove an ad from the internal lists
     */
    protected void removeAd(Ad ad)
    {
        synchronized (adsByPlacement)
        {
            for (List<Ad> ads : adsByPlacement.values())
            {
                Iterator<Ad> iterator = ads.iterator();
                while (iterator.hasNext())
                {
                    Ad next = iterator.next();

                    // Matching is by id. Every copy in every placement list is removed, not only
                    // the first one.
                    if (ad.getId().equals(next.getId()))
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * are we finished ?
     */
    protected boolean isFinished()
    {
        // Set once by finish and never reset. Subclasses check it to drop late work.
        return this.finished;
    }

    /**
     * Build the current state sent to the webservice
     */
    protected abstract JSONArray buildState();

    /**
     * Build a JSONObject digest from an ad
     */
    protected JSONObject buildAdJson(Ad ad, boolean locked) throws JSONException
    {
        JSONObject obj = new JSONObject();
        // The webservice state describes each ad only by its id and whether it is locked.
        obj.put("viewableId", ad.getId());
        obj.put("locked", locked);
        return obj;
    }

    /**
     * Build a JSON representation of a placement
     */
    protected JSONObject buildPlacementJson(String placement, JSONArray ads) throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.put("plt", placement);
        obj.put("modules", ads);
        return obj;
    }

    /**
     * A viewable is available
     *
     * @param ad        The ad concerned
     * @param placement The placement where the ad occurred
     */
    public abstract void onAdAvailable(Ad ad, String placement);

    /**
     * A viewable should not be available anymore
     *
     * @param ad        The ad concerned
     * @param placement The placement where the ad occurred
     */
    public abstract void onAdUnavailable(Ad ad, String placement);
}
