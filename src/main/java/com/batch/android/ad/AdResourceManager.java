package com.batch.android.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.batch.android.ads.Ad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloaded resource bundles, each unzipped into a folder of its own under the app's files dir.
 */
public final class AdResourceManager {

    private static final String RESOURCES_DIR = "com.batch.android.ads";
    private static final String PARTIAL_SUFFIX = ".part";

    private AdResourceManager() {}

    public static boolean isDownloaded(Context context, AdResource resource) {
        // Only the final folder counts; a partial folder has another name until its rename.
        return directory(context, resource).isDirectory();
    }

    /**
     * Unzips a downloaded bundle; it counts as downloaded only once all of it is written. Each
     * download writes a folder of its own, so two of the same bundle do not mix.
     */
    public static void save(Context context, AdResource resource, InputStream zip) throws IOException {
        File target = directory(context, resource);
        // A unique name such as "<hash>.<nanoTime>.part" per download, next to the final folder.
        File partial = new File(target.getPath() + "." + System.nanoTime() + PARTIAL_SUFFIX);
        partial.mkdirs();

        ZipInputStream in = new ZipInputStream(zip);
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        while ((entry = in.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            // Only the entry's last path segment is kept, so the zip's folders are flattened and
            // same-named files overwrite each other.
            try (OutputStream out = new FileOutputStream(new File(partial, new File(entry.getName()).getName()))) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }

        // The rename fails when another download already put the folder in place. This copy is
        // then dropped, and it throws only if no folder exists.
        if (!partial.renameTo(target)) {
            delete(partial);
            if (!target.isDirectory()) {
                throw new IOException("Unable to store resource " + resource.getUrl());
            }
        }
    }

    /** Deletes the bundles that none of the given ads uses. */
    public static void cleanResources(Context context, List<Ad> ads) {
        Set<String> used = new HashSet<String>();
        for (Ad ad : ads) {
            used.add(directory(context, ad.getResource()).getName());
        }

        File[] files = new File(context.getFilesDir(), RESOURCES_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                // Partial folders are kept so a download in progress is not removed under it.
                if (!used.contains(file.getName()) && !file.getName().endsWith(PARTIAL_SUFFIX)) {
                    delete(file);
                }
            }
        }
    }

    /** The image named in the ad's content, from its bundle; null when it is not there. */
    public static Bitmap loadBitmap(Context context, String name, Ad ad) {
        File file = new File(directory(context, ad.getResource()), name);
        // decodeFile may still return null for a file that is not an image.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private static File directory(Context context, AdResource resource) {
        // The folder name is the hex of the URL's String.hashCode; a hash of -1 gives "ffffffff".
        // URLs with equal hashes share one folder.
        return new File(new File(context.getFilesDir(), RESOURCES_DIR), Integer.toHexString(resource.getUrl().hashCode()));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
