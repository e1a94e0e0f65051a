/*
 * Fills the screenshot-gallery ad screen from the ad unit's content JSON. It binds the close
 * button, icon, subtitle, title and call-to-action, renders the message as HTML in a WebView that
 * does not respond to touch, and builds a ViewPager of up to AD_MAX_SCREENSHOTS screenshot images.
 * populate must run before release: it stores the pager container so release can detach the page
 * listener, while the base class release recycles the loaded bitmaps and removes the WebView.
 * Click listeners go through setClickListenerDelayed, so they may only attach after the content's
 * tapDelay.
 */
package com.batch.android.ad.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdDisplay;
import com.batch.android.view.PagerContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Layout1 extends AdDisplay
{
    /**
     * Set partway through populate, after the JSON reads succeed. It stays null if populate threw
     * earlier, which is why release checks it.
     */
    private PagerContainer pagerContainer;

    @Override
    public void populate( final AdActivity activity, final Ad adUnit, final String placement ) throws RuntimeException {
        Button closeButton = (Button) activity.findViewById( R.id.layout1closeButton );
        // The close listener is attached only after the content's tapDelay, capped at 2000 ms;
        // until then, taps on the button do nothing.
        setClickListenerDelayed( closeButton, createCloseListener( activity, adUnit, placement ), adUnit );

        // Final so the adapter and page listener below can capture it; the list index is the page
        // index.
        final List<ImageView> screenshots = new ArrayList<>();

        JSONObject contentJSON = adUnit.getContent();

        try {
            // Screenshots are optional and are read from keys screenshot1 to screenshot5. Gaps are
            // skipped, so content with only screenshot1 and screenshot3 yields two pages at
            // indices 0 and 1.
            for ( int i = 1; i <= AD_MAX_SCREENSHOTS; i++ ) {
                String key = "screenshot" + i;
                if ( contentJSON.has( key ) ) {
                    screenshots.add( createScreenshotView( adUnit, activity, contentJSON.getString( key ) ) );
                }
            }

            // Icon
            ImageView iconImageView = (ImageView) activity.findViewById( R.id.layout1icon );
            // Unlike the screenshots, icon, subtitle, title, message and callToAction are
            // required: getString throws JSONException for a missing key, which is rethrown below
            // as RuntimeException.
            loadImage( iconImageView, adUnit, activity, contentJSON.getString( "icon" ) );

            // Category from subtitle
            TextView appCategoryTextView = (TextView) activity.findViewById( R.id.layout1appcategorytext );
            // Locale.US keeps the upper-casing independent of the device locale.
            appCategoryTextView.setText( contentJSON.getString( "subtitle" ).toUpperCase( Locale.US ) );

            // Title
            TextView appTitleTextView = (TextView) activity.findViewById( R.id.layout1apptitletext );
            appTitleTextView.setText( contentJSON.getString( "title" ) );

            // Message/description
            String message = contentJSON.getString( "message" );

            // With AD_DESC_MAX_CHARACTERS at 50, a 50-character message gets 18px text and a
            // 51-character one gets 16px.
            int textSize = AD_DESC_MAX_CHARACTERS >= message.length() ? 18 : 16;

            FrameLayout webViewLayout = (FrameLayout) activity.findViewById( R.id.layout1webviewcontainer );

            // Create WebView (so that it will be destroyed)
            WebView webView = createWebView( activity );
            // OnTouchListener to handle touch
            webView.setOnTouchListener( new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch( View view, MotionEvent motionEvent )
                {
                    // Consume touches so the WebView ignores them
                    return true;
                }
            });

            // Disable WebView interaction (in conjunction with the above)
            webView.setFocusable( false );
            webView.setEnabled( false );

            // Add WebView to it's parent container
            webViewLayout.addView( webView );

            // The message is inserted as-is into the body, so any markup it contains is rendered.
            // The inline style sets white justified text on a transparent background with no
            // margins, and blocks the long-press callout and text selection.
            String libelleHTML = "<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"></head>";
            libelleHTML += "<body style=\"text-align:justify;color:white;background:transparent;";
            libelleHTML += "font-size:" + textSize + "px;";
            libelleHTML += "margin:0;padding:0;";
            libelleHTML += "-webkit-touch-callout:none;";
            libelleHTML += "-webkit-user-select:none;";
            libelleHTML += "\">";
            libelleHTML += message;
            libelleHTML += "</body></html>";

            // Load description
            webView.loadDataWithBaseURL( "", libelleHTML, "text/html", "utf-8", null );
            // Clears the WebView's own background as well, so the layout behind shows through the
            // transparent body.
            webView.setBackgroundColor( Color.TRANSPARENT );

            // Make entire ad touchable?
            if ( isEntirelyClickable( adUnit ) ) {
                ViewGroup containerView = (ViewGroup) activity.findViewById( R.id.layout1container );
                setClickListenerDelayed( containerView, createClickListener( activity, adUnit, placement ), adUnit );
                // Besides focus and enabled, which are already off, this also turns off focus in
                // touch mode, click and long-click on the WebView.
                disableInteraction( webView );
            }

            // CTA button
            Button actionButton = (Button) activity.findViewById( R.id.layout1calltoactionbutton );
            actionButton.setText( contentJSON.getString( "callToAction" ).toUpperCase( Locale.US ) );
            // The button gets its own click listener even when the whole container is clickable.
            setClickListenerDelayed( actionButton, createClickListener( activity, adUnit, placement ), adUnit );
        }
        catch ( JSONException e ) {
            // Any missing or mistyped required field aborts populate here, before the pager is set
            // up.
            throw new RuntimeException( "Error while reading content json", e );
        }

        pagerContainer = (PagerContainer) activity.findViewById( R.id.layout1ScreenshotPager );
        final ViewPager pager = pagerContainer.getViewPager();

        // Number of offscreen images cached by viewpager (= all of them)
        pager.setOffscreenPageLimit( screenshots.size() );

        // The page margin comes from the ba_view_pager_margin dimension, already converted to
        // pixels.
        int marginPixels = activity.getResources().getDimensionPixelSize( R.dimen.ba_view_pager_margin );
        pager.setPageMargin( marginPixels );

        // Create an adapter that will display a view in the ViewPager
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return screenshots.size();
            }

            @Override
            public boolean isViewFromObject( View view, Object object ) {
                return view == object;
            }

            // Returns the prebuilt view without adding it to the container; the views are added to
            // the pager directly further down.
            @Override
            public Object instantiateItem( ViewGroup container, int position ) {
                return screenshots.get( position );
            }

            @Override
            public void destroyItem( ViewGroup container, int position, Object object ) {
                // Do nothing : the screenshot views stay in the pager
            }
        };

        pager.setAdapter( pagerAdapter );

        // Listener to fade out the side screenshots
        ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onPageSelected( int position ) {
                // Float alpha on a view exists from Honeycomb on. Older releases take an int from
                // 0 to 255, where 153 matches 0.6 × 255 and 255 is full opacity.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                    for ( int i = 0; i < screenshots.size(); i++ ) {
                        ImageView iv = screenshots.get( i );
                        if ( position == i ) {
                            iv.setAlpha( 1f );
                        }
                        else {
                            iv.setAlpha( 0.6f );
                        }
                    }
                }
                else {
                    for ( int i = 0; i < screenshots.size(); i++ ) {
                        ImageView iv = screenshots.get( i );
                        if ( position == i ) {
                            iv.setAlpha( 255 );
                        }
                        else {
                            iv.setAlpha( 153 );
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled( int position, float offset, int offsetPixels ) {}

            @Override
            public void onPageScrollStateChanged( int state ) {}
        };

        // Set the listener on the pagerContainer
        pagerContainer.setOnPageChangeListener( pagerListener );

        // Add all images to the viewpager
        for ( ImageView iv : screenshots ) {
            // Each screenshot is added to the ViewPager itself rather than through
            // instantiateItem.
            pager.addView( iv );
        }

        // Focus the second image when there are at least three, the first one otherwise
        int initialFocus = 0;
        // With three screenshots, page 1 becomes current without animation and gets full alpha;
        // with one or two, page 0 does.
        if ( screenshots.size() >= 3 ) {
            // Move the second image to the middle
            pager.setCurrentItem( 1, false );
            initialFocus = 1;
        }

        // Apply the selection alpha to the initially focused screenshot
        pagerListener.onPageSelected( initialFocus );
    }

    /**
     * Runs the base cleanup, which recycles the loaded bitmaps and removes the WebView from its
     * parent, then clears the page listener set in populate.
     */
    @Override
    public void release( AdActivity activity, Ad unit, String placement ) {
        super.release( activity, unit, placement );

        if ( pagerContainer != null ) {
            pagerContainer.setOnPageChangeListener( null );
        }
    }

    // Create an ImageView to display a screenshot
    private ImageView createScreenshotView( Ad adUnit, Activity activity, String screenshotName ) {
        // loadImage records this view and its bitmap in the base map, so release recycles this
        // bitmap too.
        ImageView screenshot = new ImageView( activity );
        loadImage( screenshot, adUnit, activity, screenshotName );
        return screenshot;
    }

    /**
     * Returns null. This class never calls setRating, which is the only code that asks for star
     * views.
     */
    @Override
    protected ImageView getStarView( AdActivity activity, double i ) {
        // Layout 1 does not show stars
        return null;
    }

}
