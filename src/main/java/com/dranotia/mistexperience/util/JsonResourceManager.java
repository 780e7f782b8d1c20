/*
 * Holds a JSON string, either read from a raw resource or passed in, and turns it into an object
 * of a class the caller chooses, using Gson.
 */
package com.dranotia.mistexperience.util;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class JsonResourceManager {
    private String jsonString;
    private final static String TAG = JsonResourceManager.class.getSimpleName();

    /**
     * readLine drops line breaks, so the lines are joined with nothing between them. A read error
     * is logged, and whatever text was read before it is kept.
     */
    public JsonResourceManager(Resources resources, int jsonFile) {
        InputStream inputStream = resources.openRawResource(jsonFile);
        Writer writer = new StringWriter();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            String line = reader.readLine();
            while (line != null) {
                writer.write(line);
                line = reader.readLine();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Unhandled exception while using JSONResourceReader",e);
        }
        finally
        {
            try {
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG,"Unhandled exception while using JSONResourceReader",e);
            }
        }
        this.jsonString = writer.toString();
    }

    public JsonResourceManager(String jsonString) {
        this.jsonString = jsonString;
    }

    /**
     * Builds a fresh Gson on each call. JSON fields with no matching field in the class are
     * skipped, and a JsonSyntaxException reaches the caller.
     */
    public <T>T convertTo(Class<T> clazz) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(this.jsonString, clazz);
    }
}
