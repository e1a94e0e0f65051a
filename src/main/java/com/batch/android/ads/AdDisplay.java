package com.batch.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ad.AdResourceManager;
import com.batch.android.core.Logger;
import com.batch.android.module.AdManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
    Ad Display
    This class is an abstraction against several different Ad Units
    It contains OnClick Listeners factory and abstract methods for template display
 */
public abstract class AdDisplay
{

    /**
     * Both collections start empty. Every bitmap set through setBitmap and every WebView made by
     * createWebView is tracked here until release.
     */
    public AdDisplay() 
    {
        imageBitmaps = new HashMap<>();
        webViews = new ArrayList<>();
    }

    /**
     * Fills the activity's views from the ad content. Subclasses use the helpers below so that
     * what they create is freed by release.
     */
    public abstract void populate( final AdActivity activity, final Ad unit, final String placement );

    // Release bitmaps from imageviews, and clean up the imageviews list
    public void release( AdActivity activity, Ad unit, String placement )
    {
        // Destroy all ImageViews bitmaps
        if ( imageBitmaps != null ) {
            for ( ImageView img : imageBitmaps.keySet() ) {
                // The drawable is cleared before recycling so the view never draws a recycled
                // bitmap.
                img.setImageDrawable( null );
                Bitmap bitmap = imageBitmaps.get( img );
                if ( bitmap != null ) {
                    bitmap.recycle();
                }
            }
            // Emptied so that a second release call recycles nothing twice.
            imageBitmaps.clear();
        }

        // Remove WebViews
        if ( webViews != null ) {
            for ( WebView wv : webViews ) {
                ViewGroup parent = (ViewGroup) wv.getParent();
                parent.removeView( wv );
            }
            // Emptied so that a second release does not try to detach the same views again.
            webViews.clear();
        }
    }

    // Create a WebView
    protected WebView createWebView( AdActivity adActivity )
    {
        WebView webView = new WebView( adActivity.getApplicationContext() );
        // Registered here so that release detaches it from its parent.
        webViews.add( webView );
        return webView;
    }

    // Fetch bitmap for the content url and set it on a view
    protected void loadImage( ImageView view, Ad adUnit, Activity activity, String contentUrl ) {
        loadBlurredImage( view, adUnit, activity, contentUrl, 0 );
    }

    // Fetch bitmap for the content url and set it on a view
    protected void loadBlurredImage( ImageView view, Ad adUnit, Activity activity, String contentUrl, int blurRadius ) {
        // A null result still goes to setBitmap. A blurRadius of 0 or less leaves the bitmap
        // unblurred, which is how loadImage uses this.
        Bitmap bm = AdResourceManager.loadBitmap( activity.getApplicationContext(), contentUrl, adUnit );

        if ( bm != null && blurRadius > 0 ) {
            Bitmap blurred = blurBitmap( bm, blurRadius );
            // The source is recycled once the padded copy exists. Only the blurred bitmap is
            // tracked and later recycled by release.
            bm.recycle();
            bm = blurred;
        }

        setBitmap( view, bm );
    }

    protected void setBitmap( ImageView v, Bitmap bm ) {
        v.setImageBitmap( bm );
        // Ownership passes to this display: release recycles the stored bitmap, so it must not be
        // shared with views that outlive the ad. A null bitmap is stored and skipped at release.
        imageBitmaps.put( v, bm );
    }

    private Bitmap blurBitmap( Bitmap src, int radius ) {
        if ( src == null ) {
            return null;
        }

        Paint blurPaint = new Paint();
        BlurMaskFilter blurFilter = new BlurMaskFilter( radius, BlurMaskFilter.Blur.NORMAL );
        blurPaint.setMaskFilter( blurFilter );

        int[] offsetArray = new int[2];
        // The blurred alpha mask is larger than src. offsetArray receives where the mask's corner
        // lies relative to src, as negative values.
        Bitmap blurMask = src.extractAlpha( blurPaint, offsetArray );

        // Negated into padding on each side. Example: an offset of (-12, -12) on a 100x80 source
        // gives a 124x104 result.
        offsetArray[0] *= -1; // X
        offsetArray[1] *= -1; // Y

        Bitmap blurred = Bitmap.createBitmap( src.getWidth() + 2 * offsetArray[0], src.getHeight() + 2 * offsetArray[1], Bitmap.Config.ARGB_8888 );
        blurred.setDensity( Bitmap.DENSITY_NONE ); // No density scaling
        Canvas bmCanvas = new Canvas( blurred );

        Paint blurFill = new Paint();
        blurFill.setColor( Color.BLACK );
        // The mask is painted solid black from the corner as a soft silhouette. src is then drawn
        // unblurred over it, centered by the padding.
        bmCanvas.drawBitmap( blurMask, 0, 0, blurFill );
        bmCanvas.drawBitmap( src, offsetArray[0], offsetArray[1], new Paint() );

        blurMask.recycle(); // Recycle the shadow mask so it does not leak

        return blurred;
    }

    protected abstract ImageView getStarView( AdActivity activity, double i );

    /**
     * Star i runs from 1 to 5 because the loop stops before AD_MAX_RATING. It is full when rating
     * >= i, half when rating lies strictly between i-1 and i, and empty otherwise. Example: 3.5
     * gives three full, one half and one empty; 4.0 gives four full and one empty. getStarView
     * must return a view for each of 1 to 5.
     */
    protected void setRating( final AdActivity activity, final double rating ) {
        for ( int i = 1; i < AD_MAX_RATING; i++ ) {
            ImageView star = getStarView( activity, i );

            if ( rating >= i ) {
                star.setImageResource( R.drawable.ba_star_full );
            }
            else if ( rating < i && rating > i - 1 ) {
                star.setImageResource( R.drawable.ba_star_half );
            }
            else {
                star.setImageResource( R.drawable.ba_star_empty );
            }
        }
    }

    // Return an OnClick listener that will send a close event to the AdManager
    protected static View.OnClickListener createCloseListener( final AdActivity activity, final Ad adUnit, final String placement ) {
        return new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The close is tracked before the activity is dismissed.
                AdManager.getInstance().trackClose( adUnit, placement );
                activity.dismissAd();
            }
        };
    }

    /**
     * tapDelay is in milliseconds, as postDelayed expects. A missing, null or unreadable value
     * yields 0 and logs the error.
     */
    private static int getCtaDelay( Ad adUnit ) {
        int ret = 0;

        try {
            JSONObject ctJSON = adUnit.getContent();
            if ( ctJSON.has( "tapDelay" ) && !ctJSON.isNull( "tapDelay" ) ) {
                ret = ctJSON.getInt( "tapDelay" );
            }
        }
        catch ( Exception e ) {
            Logger.error( "Error while getting CTA delay", e );
        }

        return ret;
    }

    // Set a View's click listener, after a delay
    protected static void setClickListenerDelayed( final View target, final View.OnClickListener clickListener, Ad adUnit ) {
        // Check if we have a delay in the JSON
        int delay = getCtaDelay( adUnit );

        // Enforce maximum delay value
        delay = Math.min( delay, MAX_CTA_DELAY );

        // A zero or negative tapDelay installs the listener at once. Larger values are capped, so
        // 5000 waits 2000 ms. Until then the target has no listener from this call.
        if ( delay > 0 ) {
            // Post to the UI thread, which alone may change the view
            target.postDelayed( new Runnable() {
                @Override
                public void run() {
                    target.setOnClickListener( clickListener );
                }
            }, delay );
        }
        else {
            // No delay, set the click listener now
            target.setOnClickListener( clickListener );
        }
    }

    // Return an OnClick listener that will send a click event to the AdManager
    protected static View.OnClickListener createClickListener( final AdActivity activity, final Ad adUnit, final String placement ) {
        return new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The click is tracked first. Then the ad is dismissed before the click URI is
                // opened with ACTION_VIEW.
                AdManager.getInstance().trackClick( adUnit, placement );
                Intent browserIntent = new Intent( Intent.ACTION_VIEW );
                browserIntent.setData( AdManager.getInstance().getClickUri( adUnit, placement ) );
                activity.dismissAd();
                activity.startActivity( browserIntent );
            }
        };
    }

    // Returns true if the whole Ad View is touchable
    // This is defined by the globalHitbox parameter
    protected static boolean isEntirelyClickable( Ad adUnit ) {
        // A missing, null or non-boolean globalHitbox, or any error reading content, yields false.
        boolean ret = false;

        try {
            JSONObject ctJSON = adUnit.getContent();
            if ( ctJSON.has( "globalHitbox" ) && !ctJSON.isNull( "globalHitbox" ) ) {
                ret = ctJSON.getBoolean( "globalHitbox" );
            }
        }
        catch ( Exception e ) {
            Logger.error( "Error while getting ad unit entirely clickable param", e );
        }

        return ret;
    }

    // Prevent interactions with this WebView
    protected static void disableInteraction( WebView webView ) {
        // A disabled view consumes touches only while clickable or long-clickable. Clearing both
        // lets taps fall through to the parent's click listener.
        webView.setFocusable( false );
        webView.setEnabled( false );
        webView.setFocusableInTouchMode( false );
        webView.setClickable( false );
        webView.setLongClickable( false );
    }

    /**
     * Upper bound, in milliseconds, on tapDelay.
     */
    private static final int MAX_CTA_DELAY = 2000;
    /**
     * Exclusive bound of the setRating loop, which gives five stars.
     */
    protected static final int AD_MAX_RATING = 6;
    /**
     * Keys screenshot1 through screenshot5 are read.
     */
    protected static final int AD_MAX_SCREENSHOTS = 5;
    /**
     * Messages of up to this many characters get the larger font.
     */
    protected static final int AD_DESC_MAX_CHARACTERS = 50;

    // Map of imageviews and their bitmaps, to discard on destruction
    private Map<ImageView, Bitmap> imageBitmaps;
    private List<WebView> webViews;

}
