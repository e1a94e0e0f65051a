package com.batch.android.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serialized objects kept by key, one file each, in the app's files dir.
 */
public final class SharedStorage {

    private final File directory;

    private SharedStorage(Context context) {
        // Every instance resolves the same directory, so instances share what is stored.
        directory = new File(context.getFilesDir(), "com.batch.android.storage");
    }

    /**
     * Builds a new object on each call; instances share data only through the files.
     */
    public static SharedStorage getInstance(Context context) {
        return new SharedStorage(context);
    }

    /** Returns false when the object could not be written. */
    public boolean persist(String key, Serializable value) {
        // Run on every write since the directory may not exist yet; if it cannot be made, opening
        // the file below throws an IOException.
        directory.mkdirs();
        // The key is used as the file name, so it must be a valid one; an earlier value under that
        // key is overwritten.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(directory, key)))) {
            out.writeObject(value);
            return true;
        } catch (IOException e) {
            Logger.error("Error while persisting " + key, e);
            return false;
        }
    }

    /** Returns null when nothing is stored under key. */
    public Object read(String key) throws IOException, ClassNotFoundException {
        File file = new File(directory, key);
        if (!file.exists()) {
            return null;
        }
        // An unreadable file or a stored class that no longer loads throws rather than returning
        // null.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }
}
