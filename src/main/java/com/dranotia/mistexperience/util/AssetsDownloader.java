/*
 * Runs as an AsyncTask: doInBackground builds an icon URL from a base and an asset kind, fetches
 * it over HTTP and decodes a Bitmap, and onPostExecute passes that bitmap and the kind to a
 * registered listener on the main thread. A listener must be set with onImageDownloadComplete
 * before the task finishes, or the result is dropped.
 */
package com.dranotia.mistexperience.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads the icon image of the named or discovered assets as a bitmap.
 */
public class AssetsDownloader  extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = AssetsDownloader.class.getSimpleName();
    private String imageURL = "";
    private String assetName = "";
    private OnAssestDownloadComplete onAssestDownloadComplete;

    public void onImageDownloadComplete(OnAssestDownloadComplete iAssetDownloadComplete) {
        this.onAssestDownloadComplete = iAssetDownloadComplete;
    }

    @Override
    protected Bitmap doInBackground(String... strings) {
        // Needs at least two arguments, and strings[0] must end with a separator: base "B/" with
        // "named" gives B/icons/named/named.png.
        String iconsUrl = strings[0] + AppConstants.ICONS;
        if (strings[1].equals(AppConstants.NAMED)) {
            imageURL = iconsUrl + "/" + AppConstants.NAMED;
            imageURL += "/" +AppConstants.NAMED_ASSET_FILE_NAME;
            assetName = AppConstants.NAMED;
        } else if (strings[1].equals(AppConstants.DISCOVERED)) {
            imageURL = iconsUrl + "/" + AppConstants.DISCOVERED;
            imageURL += "/" + AppConstants.DISCOVERED_ASSET_FILE_NAME;
            assetName = AppConstants.DISCOVERED;
        }

        // For any kind other than named or discovered, neither branch runs, so imageURL and
        // assetName keep their prior values.
        try {
            URL url = new URL(imageURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            InputStream input = new BufferedInputStream(connection.getInputStream());
            // Returns null when the bytes cannot be decoded, which the listener receives just like
            // a failed download.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            return bitmap;
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        super.onPostExecute(bm);
        if (onAssestDownloadComplete != null) {
            onAssestDownloadComplete.taskComplete(bm, assetName);
        }
    }

    public interface OnAssestDownloadComplete {
        /**
         * fileName receives the asset kind, named or discovered, not the png file name.
         */
        void taskComplete(Bitmap bitmap, String fileName);
    }
}
