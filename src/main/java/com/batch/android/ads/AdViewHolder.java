/*
 * Maps an ad's type string to the layout resource to inflate and the template that fills it.
 * layout1 and layout1_legacy share ba_adunit1 but differ in display. Each call builds a new
 * template object.
 */
package com.batch.android.ads;

import com.batch.android.R;
import com.batch.android.ad.template.Layout1;
import com.batch.android.ad.template.Layout1Legacy;
import com.batch.android.ad.template.Layout2;
import com.batch.android.ad.template.Layout3Template;

/**
 * The layout and the template that show an ad of a given type.
 */
public final class AdViewHolder {

    private final int contentView;
    private final AdDisplay display;

    private AdViewHolder(int contentView, AdDisplay display) {
        this.contentView = contentView;
        this.display = display;
    }

    /**
     * An unknown type throws IllegalArgumentException, and a null type throws when the switch
     * runs.
     */
    public static AdViewHolder fromType(String type) {
        switch (type) {
            case "layout1":
                return new AdViewHolder(R.layout.ba_adunit1, new Layout1());
            case "layout1_legacy":
                return new AdViewHolder(R.layout.ba_adunit1, new Layout1Legacy());
            case "layout2":
                return new AdViewHolder(R.layout.ba_adunit2, new Layout2());
            case "layout3":
                return new AdViewHolder(R.layout.ba_adunit3, new Layout3Template());
            default:
                throw new IllegalArgumentException("Unknown ad type " + type);
        }
    }

    public int getContentView() {
        return contentView;
    }

    public AdDisplay getDisplay() {
        return display;
    }
}
