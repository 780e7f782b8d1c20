/*
 * Static helpers for app-private storage: they build and create directories under the app's files
 * or cache directory, delete directories, move a file's bytes into the private file area, and read
 * JSON text from a raw resource or from a file. The class keeps no state, and each method stands
 * alone. A path returned by getDirAbsolutePath can be passed as the dirPath of readJsonFile.
 */
package com.dranotia.mistexperience.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtility {

    private final static String TAG = FileUtility.class.getSimpleName();

    // PARENT
    public static void createParentDir(Context context, String dirName)
    {
        File parentDir = new File(context.getFilesDir(), dirName);
        parentDir.mkdirs();
    }

    /**
     * Only builds the path; nothing is created on disk.
     */
    public static String getParentDirPath(Context context, String dirName)
    {
        File parentDir = new File(context.getFilesDir(), dirName);
        return parentDir.getAbsolutePath();
    }


    public static String getParentCacheDirPath(Context context, String dirName)
    {
        File parentDir = new File(context.getCacheDir(), dirName);
        return parentDir.getAbsolutePath();
    }

    // CHILD

    //FILES
    public static void createChildDir(Context context, String childDirName, String parentDirName)
    {
        File parentDir = new File(context.getFilesDir(), parentDirName);
        if(!parentDir.exists()) parentDir.mkdirs();

        File childDir = new File(parentDir, childDirName);
        childDir.mkdir();
    }

    //CACHE
    public static void createCacheChildDir(Context context, String childDirName, String parentDirName)
    {
        File parentDir = new File(context.getCacheDir(), parentDirName);
        if(!parentDir.exists()) parentDir.mkdirs();

        File childDir = new File(parentDir, childDirName);
        childDir.mkdir();
    }

    //FILES
    public static String getDirAbsolutePath(Context context, String parentDirName, String childDirName)
    {
        File parentDir = new File(context.getFilesDir(), parentDirName);
        if(!parentDir.exists()) parentDir.mkdirs();

        File childDir = new File(parentDir, childDirName);
        childDir.mkdir();
        return childDir.getAbsolutePath();
    }

    //CACHE
    public static String getCacheDirAbsolutePath(Context context, String parentDirName, String childDirName)
    {
        File parentDir = new File(context.getCacheDir(), parentDirName);
        if(!parentDir.exists()) parentDir.mkdirs();

        File childDir = new File(parentDir, childDirName);
        childDir.mkdir();
        return childDir.getAbsolutePath();
    }

    /**
     * Works one level deep only. File.delete cannot remove a non-empty subdirectory, so such a
     * child stays, and then the directory itself stays too. A path that is not a directory is left
     * alone.
     */
    public static void delete(String path)
    {
        File dir = new File(path);

        if(dir.isDirectory())
        {
            String[] children = dir.list();

            for(int i=0; i<children.length; i++)
            {
                File file = new File(dir, children[i]);
                boolean deleteStatus = file.delete();
                Log.d(TAG, "delete: "+deleteStatus);
            }

            boolean deleteStatus = dir.delete();
            Log.d(TAG, "delete: "+deleteStatus);
        }
    }

    /**
     * Depth-first: children are removed before their parent because File.delete removes only empty
     * directories. A plain file is deleted directly.
     */
    public static void deleteDirectory(File file)
    {
        if(file.isDirectory()) for(File child : file.listFiles()) deleteDirectory(child);

        boolean deleteStatus = file.delete();
        Log.d(TAG, "deleteDirectory: "+deleteStatus);
    }

    /**
     * The extension becomes a path component, not a suffix: ("img", "png") gives cacheDir/img/png.
     * The file is not created.
     */
    public static File getCacheFile(Context context, String fileName, String extension)
    {
        File cache = new File(context.getCacheDir(), fileName+"/"+extension);
        return cache;
    }

    /**
     * Reads the whole source into memory, writes it through openFileOutput, and then deletes the
     * source. MODE_PRIVATE replaces an existing file of that name. Any exception makes the method
     * return false. A failed delete is only logged, so the method can still return true while the
     * source file remains.
     */
    public static boolean moveCacheFile(Context context, File file, String fileName)
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try
        {
            fis = new FileInputStream(file);
            ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);

            byte[] buffer = new byte[1024];
            int readCount = -1;

            while((readCount = fis.read(buffer)) != -1)
            {
                bs.write(buffer, 0, readCount);
            }

            bs.close();
            fis.close();
            // Setting the stream to null stops the finally block from closing it a second time.
            fis = null;

            fos = context.openFileOutput(fileName, context.MODE_PRIVATE);
            bs.writeTo(fos);

            fos.close();
            fos = null;

            boolean deleteStatus = file.delete();
            Log.d(TAG, "moveCacheFile: "+deleteStatus);

            return true;
        }
        catch (Exception e)
        {
        }
        finally
        {
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                }
            }

            if(fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return false;
    }

    public static void writeToFile(Context context, String destinationDirPath, String destinationFile, String content)
    {
        File file = new File(destinationDirPath, destinationFile);
    }

    /**
     * filePath is a raw resource name, not a path. getIdentifier returns 0 for an unknown name,
     * openRawResource then throws Resources.NotFoundException, and the method returns null.
     */
    public static String readLocalFile(Context context, String filePath)
    {
        try {
            int fileId = context.getResources().getIdentifier(filePath,
                    "raw", context.getPackageName());
            InputStream  inputStream = context.getResources().openRawResource(
                    fileId);
            // The stream is read until its end, so available() does not limit how much gets kept.
            ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int n;
            while((n = inputStream.read(buffer)) != -1)
            {
                bs.write(buffer, 0, n);
                Log.d(TAG, "readLocalFile: "+n);
            }
            inputStream.close();
            String json_str = new String(bs.toByteArray(), StandardCharsets.UTF_8);
            return json_str;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found Exception: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Resource Not Found Exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the file's text decoded as UTF-8, or null if the file is missing or cannot be read.
     */
    public static String readJsonFile(Context context, String dirPath, String fileName) {
        String json_str = null;
        InputStream inputStream = null;
        try  {
            inputStream = new FileInputStream(new File(dirPath+"/"+fileName));
            byte[] buffer = new byte[inputStream.available()];
            // available() is the whole file here, so the read in the loop condition fills the
            // buffer and the second read finds the end of the file.
            while(inputStream.read(buffer)>0)
            {
                int n = inputStream.read(buffer);
                Log.d(TAG, "readJsonFile: "+n);
            }
            inputStream.close();
            json_str = new String(buffer, StandardCharsets.UTF_8);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File Not Found Exception: " + e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        finally {
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            //Catch the IOException generated by inputStream.close(), as well as the
            //possible NullPointerException
            catch (IOException | NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return json_str;
    }
}
