/*
 * Downloads an image over HTTP on a background thread and decodes it to a Bitmap. Back on the main
 * thread, it writes that Bitmap as PNG into app-private storage under the map name. Start it with
 * executeTask, which passes the constructor's URL as the single task parameter. The static
 * loadBitmap reads such a file back later, without a task.
 */
package com.dranotia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MapImageDownloader extends AsyncTask<String, Void, Bitmap> {
    public final static String TAG = "MapImageDownloader";

	/**
	 * Held weakly so a pending download doesn't keep the Context alive. If it has been collected,
	 * get() gives null and openFileOutput throws inside saveFile, where the catch logs "file not
	 * found" and nothing is written.
	 */
	private WeakReference<Context> contextWeakReference;
    private String mUrl;
    private String mMapName;
	
	public MapImageDownloader(Context context, String url, String mapName) {
		super();
        this.contextWeakReference = new WeakReference<Context>(context);
        this.mUrl = url;
        this.mMapName = mapName;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first parameter is used, and executeTask supplies exactly one.
		return DownloadImageBitmap(params[0]); //params variable is the URL, you can pass multiple parameters if you wish
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Null means the download or decode failed, so no file is written and any earlier one
		// stays.
		if (result != null) {
            saveFile(contextWeakReference.get(), result, mMapName);
	    }
	}
	
	private Bitmap DownloadImageBitmap(String Url){
		HttpURLConnection conn = null;
	    InputStream is = null;
	    try {
	        URL url = new URL(Url);
	        conn = (HttpURLConnection) url.openConnection();
	        conn.connect();
	        is = new BufferedInputStream(conn.getInputStream());
	        // decodeStream returns null for data it can't decode, which reaches onPostExecute like
	        // a failed download. The finally block runs only after decoding has read the stream.
	        return BitmapFactory.decodeStream(is);
	    } catch (MalformedURLException e) {
	        Log.e(TAG, "MalformedURLException while downloading image");
	    } catch (IOException e) {
	        Log.e(TAG, "IOException while downloading image");
	    }
	    finally {
	        if (conn != null) {
	            conn.disconnect();
	        }
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
                    Log.e(TAG, "IOException while downloading image");
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * Returns null when the file is missing or can't be decoded, since every exception is caught
	 * and result stays null.
	 */
	public static Bitmap loadBitmap(Context context, String mapName) {

		Bitmap result = null;
        FileInputStream fis = null;
        try {
        	fis = context.openFileInput(mapName);
        	result = BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            Log.e(TAG, mapName + " file not found");
        } finally {
        	if (fis != null) {
	            try {
	            	fis.close();
	        	} catch (IOException e) {
                    Log.e(TAG, "IOException while loading file");
	        	}
        	}
        }
        return result;
	}
		
	public void saveFile(Context context, Bitmap result, String mapName) {
        FileOutputStream fos = null;
        try {
        	// MODE_PRIVATE replaces any existing file of the same name.
        	fos = context.openFileOutput(mapName, Context.MODE_PRIVATE);
        	// PNG is lossless, so the quality value of 100 is ignored.
        	result.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Log.e(TAG, "file not found");
        } finally {
        	if (fos != null) {
	        	try {
	        		fos.close();
	        	} catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
	        	}
        	}
        }
	}
	
	/**
	 * An AsyncTask runs once; calling this again on the same instance throws
	 * IllegalStateException.
	 */
	public void executeTask() {
		execute(mUrl);
	}
	
}
