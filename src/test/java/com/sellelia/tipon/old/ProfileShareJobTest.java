package com.sellelia.tipon.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.old.activities.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/** The own profile's photo, taken in the frame with the username and shared. */
@Config(shadows = ProfileShareJobTest.HostCamera.class)
public class ProfileShareJobTest extends TiponTest {

    /** The device's camera: keeps the picture callback that the app hands to takePicture. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        static volatile Camera.PictureCallback jpeg;
        static volatile Camera taken;
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            taken = real;
            HostCamera.jpeg = jpeg;
        }
    }

    @Test
    public void framedPictureShared() throws Exception {
        newUser("shareusr1", "secret1");
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MainActivity main = loginThroughApp("shareusr1", "secret1");
        View profile = GalleryJobsTest.openProfile(main).getView();
        profile.findViewById(R.id.ll_share_profile_button).performClick();

        // The system tells the preview that its surface is ready; the app opens the front camera.
        TextureView preview = profile.findViewById(R.id.camera_preview);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        waitUntil("the front camera's preview", () -> ShadowCamera.getLastOpenedCameraId() == 1);
        settle(300);
        profile.findViewById(R.id.btn_capture_profile).performClick();
        waitUntil("the picture asked for", () -> HostCamera.jpeg != null);

        // The camera delivers its JPEG, landscape as a sensor takes it.
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        HostCamera.jpeg.onPictureTaken(out.toByteArray(), HostCamera.taken);
        settle(300);
        profile.findViewById(R.id.btn_share_profile).performClick();

        Intent[] chooser = new Intent[1];
        waitUntil("the share chooser", () -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            return chooser[0] != null;
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap shared = BitmapFactory.decodeFile(image.getPath());
        assertNotNull(shared);
        Bitmap frame = BitmapFactory.decodeResource(main.getResources(), R.drawable.tipon_frame);
        assertEquals(frame.getWidth() + "x" + frame.getHeight(), shared.getWidth() + "x" + shared.getHeight());
    }
}
