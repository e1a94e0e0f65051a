/*
 * Checks both ad loaders against the test server. After start, the automatic loader offers only
 * ads whose conditions match, and it requests a placement again once its ad is displayed. The
 * first loadAd swaps in the on-demand loader, which returns the placement name or the reason there
 * is no ad.
 */
package com.batch.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.batch.android.ad.loader.AbstractAdModule;
import com.batch.android.ad.loader.AutoLoadModule;
import com.batch.android.ad.loader.ManualAdLoader;
import com.batch.android.ads.Ad;
import com.batch.android.module.AdManager;
import com.quatarex.brickroll.HostTest;
import com.quatarex.brickroll.host.StandInServer;

import org.json.JSONObject;
import org.junit.Test;

public class AdLoadingTest extends HostTest {

    @Test
    public void automaticModuleOffersReadyMatchingAdsAndRefreshesAfterDisplay() throws Exception {
        startGame();
        AbstractAdModule module = AdManager.getInstance().getModule();
        assertTrue(module instanceof AutoLoadModule);

        // Automatic loading runs in the background, so the test polls. Passing false peeks at the
        // ad without taking it.
        waitUntil(() -> module.getAd("menu", false) != null);
        assertEquals("menu_ad", module.getAd("menu", false).getId());
        assertNull(module.getAd("nomatch", false));

        // Passing true takes the ad, so the next peek is null until the loader refreshes.
        Ad ad = module.getAd("menu", true);
        assertEquals("menu_ad", ad.getId());
        assertNull(module.getAd("menu", false));

        // The display tells the loader the ad is gone, which should make it request the placement
        // again.
        AdManager.getInstance().onAdDisplayed(ad, "menu");
        waitUntil(() -> module.getAd("menu", false) != null);
        boolean refreshed = false;
        for (JSONObject request : StandInServer.received("placements")) {
            // The |= keeps the flag true once any placements request named this placement.
            refreshed |= "menu".equals(request.optString("placement"));
        }
        assertTrue(refreshed);
    }

    @Test
    public void loadForPlacementGivesTheAdOrWhyNot() throws Exception {
        startGame();

        assertEquals("menu", loadAd("menu"));
        AbstractAdModule module = AdManager.getInstance().getModule();
        assertTrue(module instanceof ManualAdLoader);
        assertEquals("menu_ad", module.getAd("menu", false).getId());

        // An empty or unknown name is an unknown placement. A known placement whose ads all fail
        // their conditions has no ad available.
        assertEquals(BatchAdsError.UNKNOWN_PLACEMENT, loadAd(""));
        assertEquals(BatchAdsError.UNKNOWN_PLACEMENT, loadAd("no_such_placement"));
        assertEquals(BatchAdsError.NO_AD_AVAILABLE, loadAd("nomatch"));
        JSONObject request = null;
        for (JSONObject sent : StandInServer.received("placements")) {
            // Keeps the last request sent for this placement. Its state array must list the
            // unmatched ad with locked false.
            request = "nomatch".equals(sent.optString("placement")) ? sent : request;
        }
        assertTrue(request.getJSONArray("state").toString().contains("{\"viewableId\":\"french_only\",\"locked\":false}"));
    }

    @Test
    public void loadForPlacementWithTheServerDownIsANetworkError() throws Exception {
        startGame();
        // With the server stopped, the on-demand request fails and is reported as a network error.
        StandInServer.stop();

        assertEquals(BatchAdsError.NETWORK_ERROR, loadAd("menu"));
    }
}
