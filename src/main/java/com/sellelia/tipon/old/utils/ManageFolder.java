/*
 * Manages the app's media folders on external storage and names and saves its media files.
 * checkPermissionsAndTryUse gates makeDirApp on the storage permissions, and makeDirApp creates
 * the folder tree under a top-level "TipOn" folder. The generator methods build the file names
 * that SaveImage writes into those folders. A separate pair of methods stores and reads a text
 * value in the app's private file storage.
 */
package com.sellelia.tipon.old.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.permissions.PermissionsHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class ManageFolder {

    public final static String cacheDir = "/data/data/com.sellelia.tipon/cache/";
    public static final int STORAGE_PERMISSION_REQUEST = 127;

    /**
     * Both permissions must already be granted for the folders to be created. Otherwise they are
     * requested under STORAGE_PERMISSION_REQUEST.
     */
    public static String[] requiredPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Returns whether the permissions were already granted. On false a permission request is in
     * flight, and the caller has to retry after the result arrives with request code 127.
     */
    public static boolean checkPermissionsAndTryUse(Activity context) {
        PermissionsHandler permissionsHandler = new PermissionsHandler(context);
        boolean hasPermission = permissionsHandler.checkPermissionsGranted(requiredPermissions);
        if(hasPermission)
            makeDirApp();
        else
            permissionsHandler.askForPermissions(context, requiredPermissions, STORAGE_PERMISSION_REQUEST);

        return hasPermission;
    }

    private static final String folder = "TipOn";
    public static final String PROFILE = folder+"/Profile Pictures";

    public static final String OTHER = folder+"/Media/Other";

    public static final String SENT_IMAGES = folder+"/Media/Images/Sent";
    public static final String SENT_VIDEOS = folder+"/Media/Videos/Sent";
    public static final String SENT_AUDIOS = folder+"/Media/Audios/Sent";

    public static final String IMAGES = folder+"/Media/Images";
    public static final String AUDIOS = folder+"/Media/Audios";
    public static final String VIDEOS = folder+"/Media/Videos";
    public static final String THUMBNAIL_VIDEOS = VIDEOS+"/Thumbnail";

    public static final String PROFILE_IMAGES= IMAGES+"/Profile";
    public static final String PROFILE_VIDEOS= VIDEOS+"/Profile";
    public static final String BROADCASTING_IMAGES=folder+"/Media/Broadcasting";
    public static final String NOMEDIA=".nomedia";


    /**
     * A scratch variable reused for every folder and file in makeDirApp; it holds only the last
     * path handled.
     */
    private static File directory;
    public static final String rootPath = Environment.getExternalStorageDirectory() + File.separator;

    /**
     * The first two folders use mkdir, which cannot create missing parents, so "TipOn" must be
     * made before "Profile Pictures". The rest use mkdirs. Most folders get an empty ".nomedia"
     * file, which tells Android's media scanner to skip them; OTHER does not. createNewFile
     * returns false instead of throwing when the file already exists, so calling this again is
     * harmless.
     */
    public static void makeDirApp() {
        directory = new File(rootPath+folder);
        directory.mkdir();

        directory = new File(rootPath+PROFILE);
        directory.mkdir();

        try{
            directory = new File(rootPath+PROFILE+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        directory = new File(rootPath+OTHER);
        directory.mkdirs();

        directory = new File(rootPath+SENT_IMAGES);
        directory.mkdirs();
        try{
            directory = new File(rootPath+SENT_IMAGES+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        directory = new File(rootPath+SENT_VIDEOS);
        directory.mkdirs();
        try{
            directory = new File(rootPath+SENT_VIDEOS+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        directory = new File(rootPath+SENT_AUDIOS);
        directory.mkdirs();
        try{
            directory = new File(rootPath+SENT_AUDIOS+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        directory = new File(rootPath+THUMBNAIL_VIDEOS);
        directory.mkdirs();
        try{
            directory = new File(rootPath+THUMBNAIL_VIDEOS+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        directory = new File(rootPath+BROADCASTING_IMAGES);
        directory.mkdirs();
        try{
            directory = new File(rootPath+BROADCASTING_IMAGES+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        directory = new File(rootPath+PROFILE_IMAGES);
        directory.mkdirs();
        try{
            directory = new File(rootPath+PROFILE_IMAGES+"/"+NOMEDIA);
            directory.createNewFile();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final String SAVE_IMAGE="IMG";
    public static final String SAVE_AUDIO="AUDIO";
    public static final String SAVE_VIDEO="VIDEO";

    /**
     * Writes the bitmap as a JPEG at quality 100 and returns a two-element array: {"1", absolute
     * path} on success, or {"0", ""} if anything throws, for example when pathFolder does not
     * exist. Exceptions are swallowed, and the finally block closes the stream again on every
     * path.
     */
    public static String[] SaveImage(Bitmap bitmap, String pathFolder, String filename)
    {
        String absolutePath = "";
        File file = new File(pathFolder, filename);
        String[] result = {"0", ""};
        FileOutputStream fOut = null;
        try
        {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            absolutePath = file.getAbsolutePath();
            result[0] = "1";
            result[1] = absolutePath;

        }
        catch (Exception e)
        {
        }
        finally
        {
            if (fOut != null) {
                try {
                    fOut.close();
                }
                catch (IOException e) {
                }
            }
        }

        return result;
    }
    /**
     * Produces names like "IMG-TIPON-<current millis>.jpg". The extension is always ".jpg",
     * whatever prefix is passed.
     */
    public static String generator(String extencion){
        StringBuilder sb = new StringBuilder();
        sb.append(extencion);
        sb.append("-TIPON-");
        long unixTime = System.currentTimeMillis();
        sb.append(unixTime);
        sb.append(".jpg");
        return sb.toString();
    }

    /**
     * Types 2–3 map to IMG with ".jpg", 4–5 to VIDEO with ".mp4", and 6–7 to AUDIO, also with
     * ".mp4". For example, type 6 with id "42" gives "AUDIO-TIPON-42.mp4". Any other type gives
     * "-TIPON-42" with no prefix and no extension.
     */
    public static String generator(int type,String id)
    {
        StringBuilder sb = new StringBuilder();

        switch (type){
            case 2:
            case 3:
                sb.append(SAVE_IMAGE);
                break;
            case 4:
            case 5:
                sb.append(SAVE_VIDEO);
                break;
            case 6:
            case 7:
                sb.append(SAVE_AUDIO);
                break;
        }

        sb.append("-");
        sb.append("TIPON-");
        sb.append(id);

        switch (type){
            case 2:
            case 3:
                sb.append(".jpg");
                break;
            case 4:
            case 5:
                sb.append(".mp4");
                break;
            case 6:
            case 7:
                sb.append(".mp4");
                break;
        }
        return sb.toString();
    }

    /**
     * Example: uid "7" with unique true gives "TIPON-MY-PIC7-THUMBNAIL.jpg", and with false gives
     * "TIPON-MY-PIC7.jpg".
     */
    public static String myProfileFileNameGenerator(String myUid, boolean unique)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TIPON-MY-PIC");
        sb.append(myUid);
        if(unique)
            sb.append("-THUMBNAIL");
        sb.append(".jpg");
        return sb.toString();
    }

    private static final String testFile = "tipOnTesting.txt";

    /**
     * openFileOutput in private mode writes to the app's internal files directory and replaces any
     * earlier content. Returns true only when the write succeeded.
     */
    public static boolean writeServerKeyInCache (String serverKey)
    {
        boolean result = false;
        File sFile = new File(cacheDir, testFile);
        try {
            OutputStream outputStream = null;
            outputStream = GlobalApplication.getInstance().openFileOutput (testFile, Context.MODE_PRIVATE);
            result = writeAllText (outputStream, serverKey);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when the file does not exist or reading fails. Otherwise it returns the stored
     * text with a newline after each line, so "abc" is read back as "abc\n".
     */
    public static String readServerKeyInCache ()
    {
        String result = null;
        File sFile = new File(cacheDir, testFile);
        try {
            InputStream inputStream = null;
            inputStream = GlobalApplication.getInstance().openFileInput (testFile);
            result = readAllText (inputStream);
        }
        catch (Exception ex) {
        }

        return result;
    }

    /**
     * Closing the buffered writer flushes it and also closes the underlying stream, so callers
     * must not reuse outputStream.
     */
    private static boolean writeAllText (OutputStream outputStream, String dataToWrite)
    {
        boolean result = false;

        OutputStreamWriter outputWriter = new OutputStreamWriter (outputStream);
        BufferedWriter bw = new BufferedWriter (outputWriter);
        try {
            bw.write (dataToWrite);
            result = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally
        {
            try {
                bw.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Because each line is followed by '\n', the result always ends with a newline unless the
     * input is empty, in which case it is "".
     */
    private static String readAllText (InputStream inputStream)
    {
        String readData = null;
        InputStreamReader inputreader = new InputStreamReader (inputStream);
        BufferedReader buffreader = new BufferedReader (inputreader);
        String line;
        StringBuilder text = new StringBuilder ();
        try
        {
            while (( line = buffreader.readLine ()) != null)
            {
                text.append (line);
                text.append ('\n');
            }
            readData = text.toString ();
        }
        catch (IOException e)
        {
            readData = null;
        }
        finally
        {
            try {
                buffreader.close();
            }
            catch (IOException e) {
            }
        }
        return readData;
    }

}
