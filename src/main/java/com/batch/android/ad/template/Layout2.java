/*
 * Fills the single-creative ad screen from the ad unit's content JSON: close button, icon,
 * creative image, title, optional star rating, call-to-action, and the message rendered as HTML in
 * a WebView that does not respond to touch. The layout ratio, text size and alignment depend on
 * the current orientation and are chosen before any content is read. The base class supplies image
 * loading, delayed click binding and the rating logic, and it calls back into getStarView to find
 * the five star views.
 */
package com.batch.android.ad.template;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdDisplay;
import com.batch.android.view.AutoResizeTextView;
import com.batch.android.view.FixedRatioRelativeLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Layout2 extends AdDisplay
{

    @Override
    public void populate( final AdActivity activity, final Ad adUnit, final String placement ) {
        Button closeButton = (Button) activity.findViewById( R.id.layout2closeButton );
        // Like every click listener here, this one may only attach after tapDelay, capped at 2000
        // ms.
        setClickListenerDelayed( closeButton, createCloseListener( activity, adUnit, placement ), adUnit );

        FixedRatioRelativeLayout mainLayout = (FixedRatioRelativeLayout) activity.findViewById( R.id.layout2container );

        int textSize;
        String textAlign;

        // Portrait takes its text size in pixels from the ba_layout2webviewtextsize_port
        // dimension, used as CSS px below, with a 0.75 HEIGHT ratio and justified text. Landscape
        // uses a fixed 15px, a 0.5 WIDTH ratio and left-aligned text.
        if( activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
            textSize = activity.getResources().getDimensionPixelSize( R.dimen.ba_layout2webviewtextsize_port );
            mainLayout.setRatio( 0.75d );
            mainLayout.setRatioType( FixedRatioRelativeLayout.FixedType.HEIGHT );
            textAlign = "justify";
        }
        else {
            mainLayout.setRatio( 0.5d );
            mainLayout.setRatioType( FixedRatioRelativeLayout.FixedType.WIDTH );
            textSize = 15;
            textAlign = "left";
        }

        JSONObject contentJSON = adUnit.getContent();

        try {
            // Icon
            ImageView iconImageView = (ImageView) activity.findViewById( R.id.layout2icon );
            loadImage( iconImageView, adUnit, activity, contentJSON.getString( "icon" ) );

            // Creative
            ImageView creativeImageView = (ImageView) activity.findViewById( R.id.layout2creativeimageview );
            // The creative comes from the creative1 key. Like icon, title, message and
            // callToAction, it is required, and a missing key ends in the RuntimeException below.
            loadImage( creativeImageView, adUnit, activity, contentJSON.getString( "creative1" ) );

            // Title
            AutoResizeTextView appTitleTextView = (AutoResizeTextView) activity.findViewById( R.id.layout2apptitletext );
            appTitleTextView.setMaxLines( 2 );
            appTitleTextView.setText( contentJSON.getString( "title" ) );

            // The rating is optional: an absent or JSON null value leaves the stars as laid out.
            // For a rating of 3.5, setRating makes stars 1 to 3 full, star 4 half and star 5
            // empty. A non-numeric value makes getDouble throw.
            if ( contentJSON.has( "rating" ) && !contentJSON.isNull( "rating" ) ) {
                setRating( activity, contentJSON.getDouble( "rating" ) );
            }

            // Message
            FrameLayout webViewLayout = (FrameLayout) activity.findViewById( R.id.layout2webviewcontainer );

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

            String libelleHTML = "<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"></head>";
            // The body style uses black text with the alignment and size chosen above. The message
            // is inserted unescaped, so its markup renders.
            libelleHTML += "<body style=\"text-align:" + textAlign + ";color:black;background:transparent;";
            libelleHTML += "font-size:" + textSize + "px;";
            libelleHTML += "margin:0;padding:0;";
            libelleHTML += "-webkit-touch-callout:none;";
            libelleHTML += "-webkit-user-select:none;";
            libelleHTML += "\">";
            libelleHTML += contentJSON.getString( "message" );
            libelleHTML += "</body></html>";

            // Load description
            webView.loadDataWithBaseURL( "", libelleHTML, "text/html", "utf-8", null );
            webView.setBackgroundColor( Color.TRANSPARENT );
            webView.setHorizontalScrollBarEnabled( false );

            // Make entire ad touchable?
            if ( isEntirelyClickable( adUnit ) ) {
                // With globalHitbox true, the whole fixed-ratio container opens the click URL.
                setClickListenerDelayed( mainLayout, createClickListener( activity, adUnit, placement ), adUnit );
                disableInteraction( webView );
            }

            // CTA button
            Button actionButton = (Button) activity.findViewById( R.id.layout2calltoactionbutton );
            actionButton.setText( contentJSON.getString( "callToAction" ).toUpperCase( Locale.US ) );
            // The call-to-action button keeps its own listener whether or not the container is
            // clickable.
            setClickListenerDelayed( actionButton, createClickListener( activity, adUnit, placement ), adUnit );
        }
        catch ( JSONException e ) {
            // Any failed read leaves the rest of populate undone.
            throw new RuntimeException( "Error while reading content json", e );
        }
    }

    @Override
    protected ImageView getStarView( AdActivity activity, double i ) {
        ImageView ret = null;

        // The double index is truncated to int. setRating passes 1 to 5, and any other value
        // returns null.
        switch ( (int) i ) {
            case 1 :
                ret = (ImageView) activity.findViewById( R.id.layout2star1 );
                break;
            case 2:
                ret = (ImageView) activity.findViewById( R.id.layout2star2 );
                break;
            case 3:
                ret = (ImageView) activity.findViewById( R.id.layout2star3 );
                break;
            case 4:
                ret = (ImageView) activity.findViewById( R.id.layout2star4 );
                break;
            case 5:
                ret = (ImageView) activity.findViewById( R.id.layout2star5 );
                break;
        }

        return ret;
    }

}
