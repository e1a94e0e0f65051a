/*
 * Parses the answer in three passes: ads, then placements, then modules. Ads come first, because
 * placements name ads by id and are resolved through the index built in that pass. Each ad's
 * resource path is resolved against the base URL, and distinct resources are collected once.
 * Modules are keyed by type, with their conditions kept as sent.
 */
package com.batch.android.webservice.listener;

import com.batch.android.ad.AdResource;
import com.batch.android.ads.Ad;
import com.batch.android.module.Module;
import com.batch.android.module.ModuleType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The placement webservice's answer: {"ads": [ad, ...], "placements": {"name": ["ad id", ...]},
 * "modules": [{"type": "ADS", "conditions": {...}}]}. Resource paths are relative to the
 * webservice URL. An ad listed under several placements is one object.
 */
public final class PlacementWebserviceResponse {

    public final Map<String, List<Ad>> adsByPlacement = new HashMap<String, List<Ad>>();
    public final Map<ModuleType, Module> modulesByType = new HashMap<ModuleType, Module>();
    public final List<String> placementIds = new ArrayList<String>();
    public final List<Ad> ads = new ArrayList<Ad>();
    public final List<AdResource> resources = new ArrayList<AdResource>();

    public PlacementWebserviceResponse(JSONObject json, URL base) throws JSONException, MalformedURLException {
        // The index lives only for the constructor; it lets each placement entry find its Ad
        // object by id.
        Map<String, Ad> adsById = new HashMap<String, Ad>();
        JSONArray adsJson = json.optJSONArray("ads");
        for (int i = 0; adsJson != null && i < adsJson.length(); i++) {
            JSONObject adJson = adsJson.getJSONObject(i);
            // Standard URL resolution: a relative "res/a" against a base path "/api/ws" gives
            // "/api/res/a".
            AdResource resource = new AdResource(new URL(base, adJson.getString("resource")).toString());
            Ad ad = new Ad(adJson, resource);
            // A repeated id overwrites the index entry, but both ads stay in the ads list.
            adsById.put(ad.getId(), ad);
            ads.add(ad);
            // contains compares with equals, so a resource equal to one already collected is not
            // added again.
            if (!resources.contains(resource)) {
                resources.add(resource);
            }
        }

        JSONObject placements = json.optJSONObject("placements");
        // A missing placements object yields an empty iterator, so the loop is skipped and
        // placements is never dereferenced.
        Iterator<String> names = placements == null ? new ArrayList<String>().iterator() : placements.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONArray ids = placements.getJSONArray(name);
            List<Ad> placementAds = new ArrayList<Ad>();
            for (int i = 0; i < ids.length(); i++) {
                Ad ad = adsById.get(ids.getString(i));
                // Ids with no matching ad are dropped. A placement whose ids all miss is still
                // recorded, with an empty list.
                if (ad != null) {
                    placementAds.add(ad);
                }
            }
            placementIds.add(name);
            adsByPlacement.put(name, placementAds);
        }

        JSONArray modules = json.optJSONArray("modules");
        for (int i = 0; modules != null && i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            // valueOf throws for an unknown type name, which aborts the whole parse. A repeated
            // type keeps the last entry. Missing conditions become null, which ConditionMatcher
            // treats as always matching.
            modulesByType.put(ModuleType.valueOf(module.getString("type")), new Module(module.optJSONObject("conditions")));
        }
    }
}
