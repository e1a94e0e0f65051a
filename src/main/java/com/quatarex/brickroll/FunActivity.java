/*
 * Runs the game's native library inside a NativeActivity and forwards lifecycle callbacks to the
 * Batch, Chartboost and Flurry SDKs. onCreate configures Batch and starts Chartboost. onStart
 * registers this activity as the Batch unlock listener and opens a Flurry session, and onStop
 * closes them in reverse order before calling super. Redeeming a Batch offer stores a NO_ADS flag
 * in the activity's private preferences and shows the offer's reward message. open_url,
 * show_interstitial and tag_event take plain strings to open a link, show an ad or log an
 * analytics event.
 */
package com.quatarex.brickroll;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.batch.android.Batch;
import com.batch.android.BatchUnlockListener;
import com.batch.android.Config;
import com.batch.android.Offer;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FunActivity extends NativeActivity implements BatchUnlockListener
{ 
    static {
        // Runs once, when the class loads, so the native code is present before any lifecycle
        // callback reaches NativeActivity.
        System.loadLibrary("brickroll");
    }
	
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );		
		Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
		String appId, appSignature;
		appId = "YOUR_CHARTBOOST_APP_ID";
		appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
		
		Chartboost.startWithAppId(this, appId, appSignature);
		Chartboost.setImpressionsUseActivities(true);
		Chartboost.setAutoCacheAds(true);
		
		Chartboost.onCreate(this);	
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();		
		Batch.Unlock.setUnlockListener(this);		
		Batch.onStart(this);
		Chartboost.onStart(this);	
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); // api key
		
	}

	@Override
	protected void onStop()
	{
		// Teardown runs in the reverse of onStart's order, and super.onStop comes last.
		FlurryAgent.onEndSession(this);		
		Chartboost.onStop(this);
		Batch.onStop(this);
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Chartboost.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Chartboost.onResume(this);
	}

	@Override
	protected void onDestroy()
	{
		Chartboost.onDestroy(this);	
		Batch.onDestroy(this);
		super.onDestroy();		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		Batch.onNewIntent(this, intent);
		super.onNewIntent(intent);
	}
	@Override
	public void onBackPressed()
	{		
		// If a Chartboost view exists, close it and return
		if (Chartboost.onBackPressed())
			return;
		else
			super.onBackPressed();
	}
	
	public void onRedeemAutomaticOffer(Offer offer)
	{
	// Disable ads and show the offer's reward message in a dialog

    SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
	// The flag lives in this activity's own preferences file (getPreferences), not the app's
	// default preferences.
	editor.putInt("NO_ADS", 1);
    editor.commit();		 
	// The cast assumes that the reward_message parameter holds a String.
	String rewardMessage = (String)offer.getOfferAdditionalParameters().get("reward_message");
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(rewardMessage).setTitle("Congratulations!");
	AlertDialog dialog = builder.create();
	dialog.show();	
	}
	 public void open_url(String param) { 
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
		startActivity(myIntent);
	  }
	public void show_interstitial() 
	{	  
		System.out.println("JAVA: Show Ad" );		
		// "Default" is the Chartboost location name used for every interstitial shown from here.
		Chartboost.showInterstitial("Default");		
		System.out.println("JAVA: Show Ad OK!" );  
		
	}
	public void tag_event(final String EVENT, final String PARAMS) 
	{
		{
			// A null or blank PARAMS logs a plain event without a map.
			if ((PARAMS != null) && (!PARAMS.trim().equals(""))) {
				Map<String, String> flurryParams = new HashMap<String, String>();
				// PARAMS is a comma-separated list of key,value pairs
				String[] params = PARAMS.split(",");
				// Pairs are read two at a time. For example, "level,3,mode,hard" gives {level=3,
				// mode=hard}. With "a,1,b" the length is 3 and 3/2 gives 1, so the trailing "b" is
				// dropped. A repeated key keeps its last value.
				for (int i = 0; i < params.length / 2; i++) {
					flurryParams.put(params[i * 2], params[i * 2 + 1]);
				}
				FlurryAgent.logEvent(EVENT, flurryParams);
				System.out.println("Sent parameterized event");
			} else {
				FlurryAgent.logEvent(EVENT);
				System.out.println("Sent simple event");
			}
		}
	}

}
