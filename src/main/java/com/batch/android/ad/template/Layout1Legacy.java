/*
 * Builds the screenshot-gallery ad screen from the ad unit's content JSON, with the subtitle shown
 * exactly as received. It binds the close and call-to-action buttons through the base class's
 * delayed listener setup, loads the icon and up to AD_MAX_SCREENSHOTS screenshots as tracked
 * bitmaps, and shows the message in a WebView that swallows touches. The screenshots then feed a
 * ViewPager whose page listener dims every page but the selected one. release calls the base
 * cleanup for bitmaps and WebViews, then clears the page listener held through the pagerContainer
 * field.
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

public class Layout1Legacy extends AdDisplay
{
    /**
     * Null until populate gets past the content reads; release tests it before clearing the
     * listener.
     */
    private PagerContainer pagerContainer;

    @Override
    public void populate( final AdActivity activity, final Ad adUnit, final String placement ) throws RuntimeException {
        Button closeButton = (Button) activity.findViewById( R.id.layout1closeButton );
        // The tapDelay from the content, capped at 2000 ms, decides when this listener is
        // attached. A zero or missing value attaches it at once.
        setClickListenerDelayed( closeButton, createCloseListener( activity, adUnit, placement ), adUnit );

        // Captured by the adapter and the page listener; a view's position in the list is its page
        // position.
        final List<ImageView> screenshots = new ArrayList<>();

        JSONObject contentJSON = adUnit.getContent();

        try {
            // The loop covers screenshot1 through screenshot5 and skips absent keys, so the list
            // can hold zero to five views without gaps.
            for ( int i = 1; i <= AD_MAX_SCREENSHOTS; i++ ) {
                String key = "screenshot" + i;
                if ( contentJSON.has( key ) ) {
                    screenshots.add( createScreenshotView( adUnit, activity, contentJSON.getString( key ) ) );
                }
            }

            // Icon
            ImageView iconImageView = (ImageView) activity.findViewById( R.id.layout1icon );
            // icon is required: a missing key makes getString throw, which ends in the
            // RuntimeException below.
            loadImage( iconImageView, adUnit, activity, contentJSON.getString( "icon" ) );

            // Category from subtitle
            TextView appCategoryTextView = (TextView) activity.findViewById( R.id.layout1appcategorytext );
            // The subtitle is set exactly as received, with no upper-casing.
            appCategoryTextView.setText( contentJSON.getString( "subtitle" ) );

            // Title
            TextView appTitleTextView = (TextView) activity.findViewById( R.id.layout1apptitletext );
            appTitleTextView.setText( contentJSON.getString( "title" ) );

            // Message/description
            String message = contentJSON.getString( "message" );

            // Messages of up to 50 characters use 18px text and longer ones use 16px; a
            // 20-character message gets 18.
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

            // The HTML wraps the raw message in a body styled as white justified text on a
            // transparent background. Margins are removed, and text selection and the long-press
            // callout are turned off.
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
            // The WebView background is cleared too, letting the screen behind show through.
            webView.setBackgroundColor( Color.TRANSPARENT );

            // Make entire ad touchable?
            if ( isEntirelyClickable( adUnit ) ) {
                ViewGroup containerView = (ViewGroup) activity.findViewById( R.id.layout1container );
                setClickListenerDelayed( containerView, createClickListener( activity, adUnit, placement ), adUnit );
                // Also removes focus in touch mode, clickability and long-click from the WebView.
                disableInteraction( webView );
            }

            // CTA button
            Button actionButton = (Button) activity.findViewById( R.id.layout1calltoactionbutton );
            // Upper-cased with Locale.US so the result does not vary with the device language.
            actionButton.setText( contentJSON.getString( "callToAction" ).toUpperCase( Locale.US ) );
            setClickListenerDelayed( actionButton, createClickListener( activity, adUnit, placement ), adUnit );
        }
        catch ( JSONException e ) {
            // Reached when any required key is missing or is not a string; the pager below is then
            // never set up.
            throw new RuntimeException( "Error while reading content json", e );
        }

        pagerContainer = (PagerContainer) activity.findViewById( R.id.layout1ScreenshotPager );
        final ViewPager pager = pagerContainer.getViewPager();

        // Number of offscreen images cached by viewpager (= all of them)
        pager.setOffscreenPageLimit( screenshots.size() );

        // The page gap in pixels comes from the ba_view_pager_margin dimension resource.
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
                // The pages are the views themselves, so an identity comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem( ViewGroup container, int position ) {
                // Hands back the existing view without adding it to the container; the views are
                // attached by the addView loop below.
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
                // API 11 and later take float alpha. Earlier levels use the int overload, where
                // 153 of 255 equals the 0.6 used above.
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
            // The views are attached here directly, since instantiateItem never adds them.
            pager.addView( iv );
        }

        // Focus the second image when there are at least three, the first one otherwise
        int initialFocus = 0;
        // Three or more screenshots start on page 1, moved without animation; otherwise page 0
        // stays current. With four pages, page 1 is opaque and pages 0, 2 and 3 get 0.6 alpha.
        if ( screenshots.size() >= 3 ) {
            // Move the second image to the middle
            pager.setCurrentItem( 1, false );
            initialFocus = 1;
        }

        // Apply the selection alpha to the initially focused screenshot
        pagerListener.onPageSelected( initialFocus );
    }

    @Override
    public void release( AdActivity activity, Ad unit, String placement ) {
        // The base cleanup recycles the tracked bitmaps and detaches the WebView from its parent
        // before the listener is cleared.
        super.release( activity, unit, placement );

        if ( pagerContainer != null ) {
            pagerContainer.setOnPageChangeListener( null );
        }
    }

    // Create an ImageView to display a screenshot
    private ImageView createScreenshotView( Ad adUnit, Activity activity, String screenshotName ) {
        // Going through loadImage stores the bitmap in the base map, so release recycles it.
        ImageView screenshot = new ImageView( activity );
        loadImage( screenshot, adUnit, activity, screenshotName );
        return screenshot;
    }

    /**
     * Always null. Nothing in this class calls setRating, which is the only caller of getStarView.
     */
    @Override
    protected ImageView getStarView( AdActivity activity, double i ) {
        // Layout 1 does not show stars
        return null;
    }

}
