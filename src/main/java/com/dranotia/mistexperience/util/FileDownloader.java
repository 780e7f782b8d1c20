/*
 * Downloads three JSON configuration files (content, scheme and persona) from a base URL into a
 * local directory on a background thread, while an indeterminate, non-cancelable progress dialog
 * is shown. For each file the same URL is opened twice: one stream is parsed only to read its
 * version, and the other is copied to disk. The copy happens only when the remote version differs
 * from the version stored in shared preferences and Utils.versionComparision accepts it. The
 * newVersion and oldVersion fields carry the versions from saveFileInfo back to downloadFile,
 * which then stores the new version. Callers pass the directory path first and the base URL second
 * to execute().
 */
package com.dranotia.mistexperience.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.dranotia.mistexperience.R;
import com.dranotia.mistexperience.model.contentjson.ContentJson;
import com.dranotia.mistexperience.model.personajson.PersonaJson;
import com.dranotia.mistexperience.model.schemejson.SchemeJson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class FileDownloader extends AsyncTask<String, String, Void> {

    private final static String TAG = FileDownloader.class.getSimpleName();
    /**
     * Static, so every instance shares it and each constructor call replaces it; get() yields null
     * once the context has been collected.
     */
    private static WeakReference<Context> contextWeakReference;
    private String dirPath;
    private String contentFile = "content.json";
    private String schemeFile = "scheme.json";
    private String personaFile = "persona.json";
    /**
     * Written by saveFileInfo and read by downloadFile when it stores the version; doInBackground
     * resets both to empty after the three downloads.
     */
    private String newVersion = "";
    private String oldVersion = "";
    private ProgressDialog progressDialog;
    private OnTaskCompletion onTaskCompletion;

    /**
     * Carries no result, so the listener learns only that the task ended, not which files changed.
     */
    public interface OnTaskCompletion {
        void taskStatus();
    }

    public void setOnTaskCompletion(OnTaskCompletion onTaskCompletion){
        this.onTaskCompletion = onTaskCompletion;
    }

    public FileDownloader(Context context) {
        FileDownloader.contextWeakReference = new WeakReference<>(context);
        progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setTitle(contextWeakReference.get().getString(R.string.downloading_config_files));
        progressDialog.setMessage(contextWeakReference.get().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(String... URl) {
        dirPath = URl[0];
        String contentJsonUrl = URl[1] + contentFile;
        String schemeJsonUrl = URl[1] + schemeFile;
        String personaJsonUrl = URl[1] + personaFile;
        String iconUrl = URl[1] + "/icons";
        downloadFile(contentJsonUrl, contentFile);
        downloadFile(schemeJsonUrl, schemeFile);
        downloadFile(personaJsonUrl, personaFile);
        newVersion = "";
        oldVersion = "";
        return null;
    }

    private boolean isFileAlreadyPresent(String filename) {
        File outputFile = new File(filename);
        return outputFile.isFile() && !outputFile.isDirectory();
    }

    //Function to download File
    private boolean downloadFile(String File_url, String fileName) {

        int count;
        InputStream inputStream = null;
        InputStream versionStream = null;
        OutputStream outputStream = null;

        try {
            URL url = new URL(File_url);
            URLConnection connection = url.openConnection();
            connection.connect();
            // Each openStream() call makes its own request, so the version stream and the body
            // stream are two separate downloads of the same resource.
            inputStream = new BufferedInputStream(url.openStream());
            versionStream = new BufferedInputStream(url.openStream());

            // On "updated" the stored version is written only after the body is saved, so a failed
            // write leaves the old version recorded.
            if (checkVersion(versionStream, 1024, fileName).equalsIgnoreCase("updated")) {
                // FileOutputStream replaces any file already at this path, so the old copy is lost
                // even if the copy loop fails partway.
                String FilePath_OutStream = dirPath+ "/" + fileName;
                outputStream = new FileOutputStream(FilePath_OutStream);

                byte[] data = new byte[1024];
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // The preference key is the file name plus "_" plus the invitation name, for
                // example "content.json_gala", so each invitation keeps its own versions.
                String tagName = SharedPrefsUtils.getInvitationName(contextWeakReference.get());
                SharedPrefsUtils.writeString(contextWeakReference.get(), fileName +"_"+ tagName, newVersion);
            } else if (checkVersion(inputStream, 1024, fileName).equalsIgnoreCase("same")) {
                inputStream.close();
                versionStream.close();
                return true;
            } else {
                Log.d(TAG, "Version Not Updated");
                inputStream.close();
                versionStream.close();
                return false;
            }

        return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (versionStream != null) {
                    versionStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The whole stream is read into a string first. If reading fails, jsonStr stays null, Gson
     * turns a null string into a null object, the getVersion call throws a NullPointerException,
     * and saveFileInfo returns "not_updated".
     */
    private String checkVersion(InputStream versionStream, int i, String fileName) {

        String jsonStr = null;
        try {
            jsonStr = inputStreamToString(versionStream);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return saveFileInfo(fileName, jsonStr);
    }

    /**
     * Picks the model class by file name, reads its version into newVersion, and loads the stored
     * version into oldVersion. When nothing is stored, the default_version string resource is used
     * instead. A case-insensitive match gives "same"; otherwise the result of
     * Utils.versionComparision(newVersion, oldVersion) chooses between "updated" and
     * "not_updated". An unknown file name only logs, then compares whatever values the fields
     * already hold.
     */
    private String saveFileInfo(String fileName, String jsonStr) {
        try {
            String tagName = SharedPrefsUtils.getInvitationName(contextWeakReference.get());
            if (fileName.equalsIgnoreCase(contentFile)) {
                JsonResourceManager contentJson = new JsonResourceManager(jsonStr);
                ContentJson versionContentJson = contentJson.convertTo(ContentJson.class);
                newVersion = versionContentJson.getVersion();
                oldVersion = SharedPrefsUtils.readString(contextWeakReference.get(), contentFile +"_"+ tagName) == "" ? contextWeakReference.get().getString(R.string.default_version) : SharedPrefsUtils.readString(contextWeakReference.get(), contentFile +"_"+ tagName);
            } else if (fileName.equalsIgnoreCase(schemeFile)) {
                JsonResourceManager schemeJson = new JsonResourceManager(jsonStr);
                SchemeJson versionSchemeJson = schemeJson.convertTo(SchemeJson.class);
                newVersion = versionSchemeJson.getVersion();
                oldVersion = SharedPrefsUtils.readString(contextWeakReference.get(), schemeFile +"_"+ tagName) == "" ? contextWeakReference.get().getString(R.string.default_version) : SharedPrefsUtils.readString(contextWeakReference.get(), schemeFile +"_"+ tagName);
            } else if (fileName.equals(personaFile)) {
                JsonResourceManager personaJson = new JsonResourceManager(jsonStr);
                PersonaJson versionPersonaJson = personaJson.convertTo(PersonaJson.class);
                newVersion = versionPersonaJson.getVersion();
                oldVersion = SharedPrefsUtils.readString(contextWeakReference.get(), personaFile +"_"+ tagName) == "" ? contextWeakReference.get().getString(R.string.default_version) : SharedPrefsUtils.readString(contextWeakReference.get(), personaFile +"_"+ tagName);
            } else {
                Log.e(TAG, "Invalid File Name");
            }

            if (newVersion.equalsIgnoreCase(oldVersion)) {
                return "same";
            } else {
                if (Utils.versionComparision(newVersion, oldVersion)) {
                    return "updated";
                } else {
                    return "not_updated";
                }
            }
        } catch (JsonSyntaxException | NullPointerException e) {
            Log.e(TAG, e.toString());
            return "not_updated";
        }
    }

    /**
     * Decodes one char at a time as UTF-8. The try-with-resources closes the reader, and that
     * closes the stream passed in, so the caller cannot read that stream again.
     */
    private String inputStreamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        int chr;
        try (Reader reader = new BufferedReader(new InputStreamReader(is, Charset.forName(StandardCharsets.UTF_8.name())))) {
            while ((chr = reader.read()) != -1) {
                sb.append((char) chr);
            }
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(onTaskCompletion != null) {
            onTaskCompletion.taskStatus();
            dismissProgressDialog();
        }
    }

    /**
     * Does nothing when the dialog is already gone, so it can be called more than once.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    }
