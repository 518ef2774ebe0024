/*
 * Wraps Android runtime-permission work: requesting a set of permissions, checking whether any of
 * them needs a rationale, checking the current grant state, reading a request result and opening
 * the app's settings page. The denied list is state shared by grantAllPermissions and
 * onRequestPermissionsResult. The first refills it from the result arrays, and the second copies
 * it out, clears it and reports it. Call onRequestPermissionsResult from the Activity's result
 * callback, passing the same id that was given to askForPermissions.
 */
package com.sellelia.tipon.old.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionsHandler
{
    private Context context;
    /**
     * Holds each permission whose result was not granted; it is refilled on every
     * grantAllPermissions call and emptied after being reported.
     */
    private ArrayList<String> denied = new ArrayList<String>();
    private boolean alwaysRationale = false;

    public interface PermissionResultTrigger
    {
        void onGrantedPermissions();
    }

    public interface PermissionListener
    {
        void onAllPermissionsGranted(String[] permissions);
        void onPermissionDenied(String[] permissions);
    }

    public PermissionsHandler(Context context)
    {
        this.context = context;
    }

    public void askForPermissions(Activity activity, String[] permissions, int permReqId)
    {
        ActivityCompat.requestPermissions(activity, permissions, permReqId);

    }

    /**
     * Checks every permission and returns true if at least one should show a rationale; an empty
     * array gives false.
     */
    public boolean shouldAskPermissionsInRationale(Activity onActivity, String[] permissions)
    {
        boolean returnFlag = false;

        for(String permission : permissions)
        {

            if(ActivityCompat.shouldShowRequestPermissionRationale(onActivity, permission))
            {
                returnFlag = true;
            }

        }
        return returnFlag;
    }

    public void onRequestPermissionsResult(int requestCode, int permReqId, String[] permissions,
                                           int[] grantResults, PermissionListener permissionListener)
    {
        // Results carrying any other request code are ignored, and the listener is not called.
        if (requestCode == permReqId)
        {
            boolean grantedAll = grantAllPermissions(permissions, grantResults);

            if(grantedAll)
            {
                permissionListener.onAllPermissionsGranted(permissions);
            }

            else
            {
                // The array is built before the list is cleared, so the listener still receives
                // the denied names.
                String[] deniedArray = new String[denied.size()];
                denied.toArray(deniedArray);
                denied.clear();
                permissionListener.onPermissionDenied(deniedArray);
            }

        }
    }

    /**
     * Treats permissions and grantResults as parallel arrays. For example, {CAMERA, RECORD_AUDIO}
     * with {GRANTED, DENIED} counts 1 of 2, returns false and leaves RECORD_AUDIO in denied. An
     * empty grantResults returns true because 0 equals 0.
     */
    public boolean grantAllPermissions(String[] permissions, int[] grantResults)
    {
        denied.clear();
        int grantedCount = 0;
        for (int i = 0; i < grantResults.length; i++)
        {
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
                grantedCount++;

            else
                denied.add(permissions[i]);

        }

        if(grantedCount == grantResults.length)
            return true;

        return false;
    }

    /**
     * Returns false at the first permission not granted; an empty array returns true.
     */
    public boolean checkPermissionsGranted(String[] permissions)
    {
        for (String permission : permissions)
        {
            int permissionStatus = ActivityCompat.checkSelfPermission(context, permission);

            if (permissionStatus != PackageManager.PERMISSION_GRANTED)
                return false;

        }

        return true;

    }

    public static void launchSettingsIntent(Context context, String packageName)
    {

        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI opens the details screen of that one app.
        intent.setData(Uri.fromParts("package", packageName, null));
        context.startActivity(intent);

    }

}
