/*
 * Fills the third ad layout in an AdActivity from the ad's JSON content. It shows a blurred icon,
 * a title, an optional creative faded to transparent by a gradient, an optional star rating, the
 * upper-cased punchline or subtitle drawn in a touch-blind WebView, and an upper-cased
 * call-to-action button. Close and click listeners are attached through setClickListenerDelayed.
 * When the ad is entirely clickable, the whole container takes the click as well. Portrait or
 * landscape treatment is chosen by which creative view the inflated layout contains, and any
 * JSONException is rethrown as a RuntimeException.
 */
package com.batch.android.ad.template;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.AdActivity;
import com.batch.android.R;
import com.batch.android.ads.Ad;
import com.batch.android.ads.AdDisplay;
import com.batch.android.ad.AdResourceManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Layout3Template extends AdDisplay
{
    private static final int ICON_BLUR_RADIUS = 20;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void populate(AdActivity activity, Ad ad, String originPlacement) throws RuntimeException
    {
        // Wired before any JSON is read, so the close button is attached even when a missing field
        // later makes populate throw.
        setClickListenerDelayed(activity.findViewById(R.id.layout3closeButton), createCloseListener(activity, ad, originPlacement), ad);

        final JSONObject content = ad.getContent();

        try
        {
            ImageView iconImageView = (ImageView) activity.findViewById(R.id.layout3icon);
            // Missing "icon", "title", "callToAction", or "subtitle" (when "punchline" is missing
            // or null) throws JSONException, which is rethrown below as RuntimeException.
            loadBlurredImage(iconImageView, ad, activity, content.getString("icon"), ICON_BLUR_RADIUS);

            TextView appTitle = (TextView) activity.findViewById(R.id.layout3apptitletext);
            appTitle.setText(content.getString("title"));

            if (content.has("creative2") && !content.isNull("creative2"))
            {
                boolean isLandscape = false;
                // The portrait view is tried first; its absence is taken to mean landscape, which
                // also sets the gradient direction. If neither view exists, the creative is
                // skipped.
                ImageView creativeView = (ImageView) activity.findViewById(R.id.layout3creativeportraitbackground);
                if (creativeView == null)
                {
                    creativeView = (ImageView) activity.findViewById(R.id.layout3creativelandscapebackground);
                    isLandscape = true;
                }

                if (creativeView != null)
                {
                    Bitmap creative = AdResourceManager.loadBitmap(activity.getApplicationContext(), content.getString("creative2"), ad);
                    if (creative != null)
                    {
                        // applyGradient draws into a new bitmap, so the loaded source can be
                        // recycled right after and the view keeps only the copy.
                        setBitmap(creativeView, applyGradient(creative, isLandscape));

                        creative.recycle();
                    }
                }
            }

            if (content.has("rating") && !content.isNull("rating"))
            {
                setRating(activity, content.getDouble("rating"));
            }

            String text;
            if (content.has("punchline") && !content.isNull("punchline"))
            {
                text = content.getString("punchline");
            }
            else
            {
                text = content.getString("subtitle");
            }

            // Locale.US keeps upper-casing the same whatever the device locale, for example for
            // the Turkish dotless i.
            text = text.toUpperCase(Locale.US);

            int fontSize;
            // The cut is strictly more than 20 characters, measured after upper-casing. "DOWNLOAD
            // NOW" (12 characters) renders at 60px, and a 25-character punchline at 40px.
            if (text.length() > 20)
            {
                fontSize = 40;
            }
            else
            {
                fontSize = 60;
            }

            FrameLayout webviewContainer = (FrameLayout) activity.findViewById(R.id.layout3webviewcontainer);
            WebView webView = createWebView(activity);

            // Returning true consumes every touch, so the page cannot be scrolled or selected.
            // Together with the focus and enabled settings below, the WebView acts as a static
            // label.
            webView.setOnTouchListener(new View.OnTouchListener()
            {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);

            webView.setFocusable(false);
            webView.setEnabled(false);
            // Text zoom is fixed so the system text-size setting does not rescale the pixel font
            // size chosen above.
            applyTextZoom(webView);
            fadeIn(webView);

            webviewContainer.addView(webView);

            // The text is HTML-escaped before insertion, so characters such as < or & show
            // literally. The page fills the view and centers the text both ways in a table cell,
            // in white with a black shadow, using a font loaded from the app's raw resources.
            String data = "<!DOCTYPE html><html style=\"height:100%;width:100%;padding:0;margin:0;\"><head> <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> <meta charset=\"utf-8\"><style>@font-face{font-family:komika;src:url(\"file:///android_res/raw/ba_komika_font.ttf\") format(\"truetype\");}</style></head><body style=\"height:100%;width:100%;padding:0;margin:0;\"><div style=\"display:table;table-layout: fixed;height:100%;width:100%;padding:0;margin:0;\"><div style=\"display:table-row;height:100%;width:100%;padding:0;margin:0;\"><div style=\"word-wrap:break-word;overflow-wrap:break-word;display:table-cell;height:100%;width:100%;-webkit-font-smoothing:antialiased;-webkit-backface-visibility:hidden;backface-visibility:hidden;text-shadow: 0px 0px 20px black;vertical-align:middle;text-align:center;color:white;background:transparent;font-family:komika;font-size:" + fontSize + "px;margin:0;padding:0px 10px 0px 10px;-webkit-touch-callout:none;-webkit-user-select:none;\">" + TextUtils.htmlEncode(text) + "</div></div></div></div></body></html>";
            webView.loadDataWithBaseURL("", data, "text/html", "utf-8", null);
            // A transparent background lets the layout behind the WebView show through around the
            // text.
            webView.setBackgroundColor(Color.TRANSPARENT);

            // When the whole ad is clickable, the container gets the same click listener as the
            // call-to-action button.
            if (isEntirelyClickable(ad))
            {
                ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout3container);
                setClickListenerDelayed(layout, createClickListener(activity, ad, originPlacement), ad);
                disableInteraction(webView);
            }

            Button button = (Button) activity.findViewById(R.id.layout3calltoactionbutton);
            button.setText(content.getString("callToAction").toUpperCase(Locale.US));
            setClickListenerDelayed(button, createClickListener(activity, ad, originPlacement), ad);
        }
        catch (JSONException e)
        {
            throw new RuntimeException("Error while reading content json", e);
        }
    }

    @Override
    public void release(AdActivity activity, Ad ad, String originPlacement)
    {
        super.release(activity, ad, originPlacement);
    }

    @Override
    protected void setRating(AdActivity activity, double rating)
    {
        // Star i is full when rating >= i, half when rating lies strictly between i - 1 and i, and
        // empty otherwise. For example, rating 3.5 gives stars 1 to 3 full, star 4 half and any
        // later star empty.
        for (double i = 1; i < AD_MAX_RATING; ++i)
        {
            ImageView imageView = getStarView(activity, i);
            if (rating >= i)
                imageView.setImageResource(R.drawable.ba_star_glow_full);
            else if (rating < i && (rating > i - 1))
                imageView.setImageResource(R.drawable.ba_star_glow_half);
            else
                imageView.setImageResource(R.drawable.ba_star_glow_empty);
        }
    }

    @Override
    protected ImageView getStarView(AdActivity activity, double i)
    {
        ImageView view = null;
        // Maps star indices 1 to 5 to their views; any other index gives null.
        switch ((int) i)
        {
            case 1:
                view = (ImageView) activity.findViewById(R.id.layout3star1);
                break;
            case 2:
                view = (ImageView) activity.findViewById(R.id.layout3star2);
                break;
            case 3:
                view = (ImageView) activity.findViewById(R.id.layout3star3);
                break;
            case 4:
                view = (ImageView) activity.findViewById(R.id.layout3star4);
                break;
            case 5:
                view = (ImageView) activity.findViewById(R.id.layout3star5);
                break;
        }
        return view;
    }

    protected Bitmap applyGradient(Bitmap source, boolean isLandscape)
    {
        // The output is a new ARGB_8888 bitmap of the source's size. The source is drawn through a
        // BitmapShader composed with a black-to-transparent LinearGradient in DST_IN mode, so the
        // gradient's alpha acts as a mask. The creative is opaque at the left edge (landscape) or
        // top edge (portrait) and fully transparent from two thirds of the size onward. With
        // integer division, a 100-pixel width fades over x = 0 to 66.
        Bitmap outputBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Shader shader;

        if (isLandscape)
        {
            shader = new LinearGradient(0, 0, (source.getWidth() / 3) * 2, 0, Color.BLACK, Color.TRANSPARENT,
                    Shader.TileMode.CLAMP);
        }
        else
        {
            shader = new LinearGradient(0, 0, 0, (source.getHeight() / 3) * 2, Color.BLACK, Color.TRANSPARENT,
                    Shader.TileMode.CLAMP);
        }

        Shader bitmapShader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(bitmapShader, shader, PorterDuff.Mode.DST_IN);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setShader(composeShader);
        Canvas c = new Canvas(outputBitmap);
        c.drawPaint(p);

        return outputBitmap;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void fadeIn(WebView view)
    {
        // On API 11 and later, the view starts at 10% alpha and animates to full opacity over 500
        // ms after a 200 ms delay. Older versions show it at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            view.setAlpha(0.1f);
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.1f, 1f);
            animator.setDuration(500);
            animator.setStartDelay(200);
            animator.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyTextZoom(WebView view)
    {
        // On API 14 and later, text scaling is pinned to 100%. Older versions fall back to the
        // NORMAL text size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            view.getSettings().setTextZoom(100);
        }
        else
        {
            view.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        }
    }
}
