package com.batch.android.webservice.listener;

import com.batch.android.FailReason;
import com.batch.android.Offer;

import java.util.List;

/**
 * Result of the start webservice call: the automatic offers to redeem.
 */
public interface StartWebserviceListener {
    /**
     * offers holds the offers from the response that are to be redeemed automatically.
     */
    void onSuccess(List<Offer> offers);

    void onFailure(FailReason reason);
}
