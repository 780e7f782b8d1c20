/*
 * Static helpers for on-device files and timestamps. Four methods share the folder Mist/Marvis
 * under the app's internal files directory: one appends a text line, one reads lines back as JSON
 * objects, one reports a file's size in KB and one deletes a file. Two more write and delete log
 * files in a Mist folder on external storage. Errors are logged with the class TAG and turned into
 * null, -1, false or a plain return rather than thrown, and getDateString supplies the current UTC
 * time as text.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Utils {
    private static final String TAG = "Utils";

    static final String PACKET_TIMESTAMP_FILENAME = "packet_timestamp.txt";
    /**
     * Holds tab-separated column titles for a three-column log line.
     */
    static final String TIMESTAMP_HEADER = "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number";

    static final String HASHKEY = "HashKey";

    /**
     * Reads a file line by line, converts every line into a json object and returns them in a json array.
     * The array can be empty.
     * Null is returned if the file does not exist or is not found.
     *
     * @param filename to read the data
     * @return list of json objects extracted from the file with the provided filename
     */
    static JSONArray readJsonLinesFromFile(String filename, Context context) {
        JSONArray jsonArray = null;
        Scanner scanner = null;
        try {
            ContextWrapper cw = new ContextWrapper(context);
            // The path is the app-private files directory plus Mist/Marvis/, the same folder
            // appendStringAsNewLineToFile writes to.
            File sdCard = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/" + filename);
            if (!sdCard.exists()) return jsonArray;

            jsonArray = new JSONArray();

            scanner = new Scanner(sdCard);
            // Each line must be one complete JSON object. A blank or non-object line throws and
            // stops the loop, and the objects parsed so far are still returned because jsonArray
            // is already set.
            while (scanner.hasNextLine()) {
                final String line = scanner.nextLine();
                // process the line
                JSONObject tmpObj = new JSONObject(line);
                jsonArray.put(tmpObj);
            }
        } catch(FileNotFoundException e) {
            // A file removed between the exists check and opening lands here, so an empty array is
            // returned rather than null.
            Log.e(TAG, "File not found.");
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e(TAG, "Error converting string to JSON in file.");
            e.printStackTrace();
        } finally
        {
            // The finally block closes the scanner on every path, including after an early JSON
            // error.
            if(scanner != null) scanner.close();
        }

        return jsonArray;
    }

    /**
     * @param filename Name of the file
     * @param context An {@link android.content.Context} object
     * @return a long value of a file name passed as a param returning with value in KB
     * if no file exists, then it returns -1
     */
    static long getFileSizeInKB(String filename, Context context)
    {
        // -1 is returned for a null or empty name, a missing folder, a missing file or an
        // exception.
        long fileSize = -1;

        if(null == filename || filename.isEmpty()) return fileSize;

        String apiFilePath;

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File sdCard = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/");
            if (!sdCard.exists()) return fileSize;
            apiFilePath = sdCard.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
            return fileSize;
        }

        try {
            File apiFile = new File(apiFilePath + File.separator + filename);
            if (apiFile.exists()) {
                // Integer division truncates: 1500 bytes gives 1 and 1000 bytes gives 0, so 0 does
                // not mean an empty file.
                fileSize = (apiFile.length() / 1024);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while deleting a file.");
            e.printStackTrace();
            fileSize = -1;
        }

        return fileSize;
    }

    /**
     * Appends the text followed by the platform line separator from newLine(), creating
     * Mist/Marvis and the file if needed. A false result means the folder step or the write threw.
     */
    static boolean appendStringAsNewLineToFile(String stringToAppend, String filename, Context context)
    {
        String apiFilePath;

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File sdCard = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/");
            if (!sdCard.exists()) {
                // mkdirs also creates any missing parent folders.
                sdCard.mkdirs();
                apiFilePath = sdCard.getAbsolutePath();
            } else if (sdCard.exists()) {
                apiFilePath = sdCard.getAbsolutePath();
            } else {
                apiFilePath = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while creating folder.");
            e.printStackTrace();
            return false;
        }

        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {
            final File file = new File(apiFilePath + File.separator + filename);

            if (!file.exists()) {
                file.createNewFile();
            }

            // The true flag opens the file in append mode, so earlier lines are kept.
            fileWriter = new FileWriter(file.getAbsoluteFile(), true);
            bufferedWriter = new BufferedWriter(fileWriter);

            bufferedWriter.write(stringToAppend);
            bufferedWriter.newLine();
            bufferedWriter.close();

        } catch (IOException e) {
            Log.e(TAG, "Unable to write to file.");
            e.printStackTrace();
            return false;
        } finally
        {
            // These closes run on every path, so the writers are released even when a write
            // throws.
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while saving file" );
                e.printStackTrace();
            }

            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException while saving file" );
                e.printStackTrace();
            }
        }
        return true;
    }
    
    /**
     * Returns false for a null or empty name, a missing folder or a missing file, and true once
     * the file existed and delete was called.
     */
    static boolean deleteFileWithName(String fileName, Context context)
    {
        if(null == fileName || fileName.isEmpty()) return false;

        String apiFilePath;

        try {
            ContextWrapper cw = new ContextWrapper(context);
            File sdCard = new File(cw.getFilesDir().getAbsolutePath() + "/Mist/Marvis/");
            if (!sdCard.exists()) return false;
            apiFilePath = sdCard.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
            return false;
        }

        try {
            File apiFile = new File(apiFilePath + File.separator + fileName);
            if (apiFile.exists()) {
                apiFile.delete();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while deleting a file.");
            e.printStackTrace();
        }
        return false;
    }
    
    /*
     * FileName, Data to be saved, Headers.
     * A newly created file only gets the header; the message is written to existing files.
     */
    static void saveLogInFile(String filename, String msg, String header) {
    	File sdCard = null;
    	// If the folder step throws, apiFilePath stays empty and the file path below becomes the
    	// separator followed by filename, at the filesystem root.
    	String apiFilePath = "";
        try {
            // Unlike the Mist/Marvis methods, this uses the shared external storage directory, not
            // app-private storage.
            sdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
            if (!sdCard.exists()) {
                sdCard.mkdirs();
                apiFilePath = sdCard.getAbsolutePath();
            } else if (sdCard.exists()) {
                apiFilePath = sdCard.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }
    	
    	BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {
            final File file = new File(apiFilePath + File.separator + filename);

            if (!file.exists()) {
                file.createNewFile();
                
                fileWriter = new FileWriter(file.getAbsoluteFile(), true);
                bufferedWriter = new BufferedWriter(fileWriter);

                bufferedWriter.write(header);
                // A literal "\n" is written here rather than newLine(), so line ends do not follow
                // the platform separator.
                bufferedWriter.write("\n");
            } else {
                fileWriter = new FileWriter(file.getAbsoluteFile(), true);
                bufferedWriter = new BufferedWriter(fileWriter);

                bufferedWriter.write(msg);
                bufferedWriter.write("\n");
            }
            
            bufferedWriter.close();
            fileWriter.close();
 
        } catch (Exception e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {

        	try {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
	        } catch (IOException e) {
	            Log.e(TAG, "IOException while saving file" );
	            e.printStackTrace();
	        }

	        try {
	            if (fileWriter != null) {
	                fileWriter.close();
	            }
	        } catch (IOException e) {
	            Log.e(TAG, "IOException while saving file" );
	            e.printStackTrace();
	        }
        }
	}
    
    /**
     * Removes a file from the external Mist folder. A missing folder leaves apiFilePath empty, so
     * the lookup becomes the separator plus filename, and a missing file is silently ignored.
     */
    static void deleteFile(String filename) {
    	File sdCard = null;
    	String apiFilePath = "";
        try {
            sdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
            if (sdCard.exists()) {
                apiFilePath = sdCard.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while finding folder");
            e.printStackTrace();
        }
        
        try {
            File apiFile = new File(apiFilePath + File.separator + filename);
            if (apiFile.exists()) {
                apiFile.delete();  
            }
        } catch (Exception e) {
            Log.e(TAG, "error while deleting the file");
            e.printStackTrace();
       }

	}
    
    /**
     * Formats the current time as UTC text. The four S letters zero-pad milliseconds to four
     * digits, so 12:30:05 and 45 ms gives "12:30:05.0045Z". A fresh SimpleDateFormat on each call
     * keeps that class, which is not thread-safe, from being shared.
     */
    static String getDateString(){
	   	String dateNow;
	   	Date date = new Date();
	   	TimeZone tz = TimeZone.getTimeZone("UTC");
       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US); // Quoted "Z" to indicate UTC, no timezone offset
       sdf.setTimeZone(tz);
       dateNow = sdf.format(date);
       return dateNow;
	}
}
