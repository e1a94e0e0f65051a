package com.batch.android.ad;

import java.io.Serializable;

/**
 * An ad's resource bundle (a zip of its images), known by its URL.
 */
public final class AdResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String url;

    public AdResource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by URL alone, as AdResourceManager names a bundle's folder from its URL.
        return o instanceof AdResource && url.equals(((AdResource) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
