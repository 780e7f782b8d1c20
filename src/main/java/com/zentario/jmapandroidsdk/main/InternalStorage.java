package com.zentario.jmapandroidsdk.main;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class abstracts all interactions with internal storage.
 */
public class InternalStorage {

    // Name of cache directory.
    private static final String JMAP_CACHE_DIR = "jcache";

    /**
     * Checks whether or not the supplied filename exists in filesystem.
     *
     * @param filename The file to check.
     * @return The existence of the file.
     */
    public static boolean fileExists(Context context, String filename) {
        // Every cache file lives in the app-private "jcache" directory; getDir creates it if it is
        // missing.
        File cacheDir = context.getDir(JMAP_CACHE_DIR, Context.MODE_PRIVATE);
        File file = new File(cacheDir, filename);
        return file.exists();
    }

    /**
     * Saves the supplied data to cacheFile.
     *
     * @param context  The context variable.
     * @param filename The file to save to.
     * @param data     The data to save.
     * @return The result of the operation.
     */
    public static boolean saveFile(Context context, String filename, String data) {
        // Returns false on any I/O failure. Exceptions are printed, not thrown.
        boolean saveResult = false;
        try {
            File cacheDir = context.getDir(JMAP_CACHE_DIR, Context.MODE_PRIVATE);
            File file = new File(cacheDir, filename);
            // Replaces any existing file of the same name.
            FileOutputStream outputStream = new FileOutputStream(file);
            // Encoded with the platform default charset, the same one readFile decodes with.
            outputStream.write(data.getBytes());
            outputStream.flush();
            outputStream.close();
            saveResult = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saveResult;
    }

    /**
     * Reads the specified filename and returns the output as a string.
     *
     * @param context  The context variable.
     * @param filename The file to read.
     * @return The output of the file as a string.
     */
    public static String readFile(Context context, String filename) throws IOException {
        File cacheDir = context.getDir(JMAP_CACHE_DIR, Context.MODE_PRIVATE);
        File file = new File(cacheDir, filename);

        // Throws FileNotFoundException for a missing file; fileExists can be checked first.
        FileInputStream fis = new FileInputStream(file);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line breaks, so "a\nb" is read back as "ab".
        while ((line = bufferedReader.readLine()) != null) {
            sb.append(line);
        }
        fis.close();
        return sb.toString();
    }

    /**
     * Deletes all cached files of the given venue.
     *
     * @param context The context variable.
     * @param venueId The ID of the venue whose files are deleted.
     */
    public static boolean deleteFileByVenueId(Context context, int venueId) throws IOException {
        boolean clearResult = false;

        File cacheDir = context.getDir(JMAP_CACHE_DIR, Context.MODE_PRIVATE);
        if (cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                // Matches any file name that contains "venue_<id>" not followed by another digit,
                // e.g. "venue_42" for venueId 42.
                if (file.getName().matches(".*venue_" + venueId + "(\\D.*)?")) {
                    file.delete();
                    // True once any name matches; the result of delete itself is not checked.
                    clearResult = true;
                }
            }
        } else {
            throw new IllegalStateException("No cache directory found.");
        }
        return clearResult;
    }

    /**
     * Clears all files in the cache directory.
     *
     * @param context The context variable.
     */
    public static boolean deleteAllFiles(Context context) throws IOException {
        boolean clearResult = false;

        File cacheDir = context.getDir(JMAP_CACHE_DIR, Context.MODE_PRIVATE);
        if (cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            for (File file : files) {
                file.delete();
                // Returns false when the directory is empty, true when there was at least one
                // file.
                clearResult = true;
            }
        } else {
            throw new IllegalStateException("No cache directory found.");
        }

        return clearResult;
    }
}
