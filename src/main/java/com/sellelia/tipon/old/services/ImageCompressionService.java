/*
 * Compresses one image per start request, on the IntentService worker thread, one intent at a
 * time. When the PICTURE_FROM_CAMERA extra is true, the image bytes come from
 * PreferencesManager.getImageByteArray, together with the USED_ORIENTATION and CAMERA_ID extras.
 * Otherwise the SELECTED_GALLERY_PICTURE extra supplies a path. Either way an ImageCompresser
 * built with the "TipOn/Media/Images/Sent" folder string does the work. The onImageCompressed
 * callback has an empty body.
 */
package com.sellelia.tipon.old.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.sellelia.tipon.old.media.compression.ImageCompresser;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

public class ImageCompressionService extends IntentService implements ImageCompresser.ImageCompresserListener
{
    public static final String CAMERA_ID = "cameraId";
    public static final String USED_ORIENTATION = "usedOrientation";
    public static final String PICTURE_FROM_CAMERA = "pictureFromCamera";
    public static final String SELECTED_GALLERY_PICTURE = "selectedGalleryPicture";

    public static final String TAG = "ImageCompressionService";

    private int NOTIFICATION = 10001;

    public ImageCompressionService()
    {
        // The string given to super names the worker thread.
        super("tipOn");
    }

    public ImageCompressionService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            Bundle bundle = intent.getExtras();

            ImageCompresser imageCompresser = new ImageCompresser("TipOn/Media/Images/Sent");

            // The flag is false when absent, so an intent without it is taken down the gallery
            // path.
            boolean pictureFromCamera = bundle.getBoolean(PICTURE_FROM_CAMERA, false);

            if(pictureFromCamera)
            {
                PreferencesManager preferencesManager = new PreferencesManager();
                // bundle.getInt returns 0 for a missing orientation or camera id.
                imageCompresser.startCompression(preferencesManager.getImageByteArray(),
                        bundle.getInt(USED_ORIENTATION), bundle.getInt(CAMERA_ID));
            }

            else
            {
                imageCompresser.startCompression(bundle.getString(SELECTED_GALLERY_PICTURE));
            }

        }

    }

    @Override
    public void onImageCompressed(boolean error, String imgPath, String nameMedia)
    {

    }

}
