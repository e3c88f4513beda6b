package com.ixdaren.mobileehr.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The rules photos and documents rest on: file names from URLs, thumbnail scaling, camera rotation. */
@RunWith(RobolectricTestRunner.class)
public class PhotoRulesTest {

    private static String files() {
        return "https://localhost:" + URLHelper.getHttpPort() + "/files/";
    }

    @Test
    public void filenamesAndURLs() {
        assertEquals("1001-7.png", URLHelper.getFilenameFromURL("https://h:1/files/1001-7.png?v=2#top"));
        assertEquals("1001-7.png", URLHelper.getFilenameFromURL("1001-7.png"));
        assertNull(URLHelper.getFilenameFromURL(null));
        // Only images count as thumbnails.
        assertEquals("a.JPG", URLHelper.getImageFilenameFromURL("https://h/files/a.JPG"));
        assertEquals("", URLHelper.getImageFilenameFromURL("https://h/files/a.pdf"));
        assertEquals("", URLHelper.getImageFilenameFromURL(null));
        // Stored references become https file URLs on this server; anything else gives "".
        assertEquals("https://h/files/a.png", URLHelper.fixImageURL("http://h/files/a.png"));
        assertEquals(files() + "a.png", URLHelper.fixImageURL(" images/a.png "));
        assertEquals(files() + "a.png", URLHelper.fixImageURL(URLHelper.fixImageURL("a.png")));
        assertEquals("", URLHelper.fixImageURL("not an image.png"));
        assertEquals(files() + "doc.pdf", URLHelper.fixPDFURLString("folder/doc.pdf"));
        assertEquals("", URLHelper.fixPDFURLString("JVBERi0xLjQK"));
        assertEquals("", URLHelper.fixPDFURLString(""));
    }

    @Test
    public void photosAreDecodedAtThePowerOfTwoThatKeepsTheRequestedSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertSize(800, 600, ImageUtil.decodeBitmapFromFile(file, 320, 320));
        assertSize(200, 150, ImageUtil.decodeBitmapFromFile(file, 200, 150));
        assertSize(1600, 1200, ImageUtil.decodeBitmapFromFile(file, 2000, 2000));
    }

    /** Sizes tell turned from not turned (the legacy graphics shadow does not move pixels). */
    @Test
    public void photosAreTurnedByTheCameraThatTookThemAndTheDeviceRotation() {
        // No camera info: left as taken.
        Bitmap photo = photo();
        assertSame(photo, ImageUtil.transformImageIfNeeded(photo, null, false));

        // Back camera mounted at 90 degrees, device upright: turned a quarter.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        assertSize(20, 40, ImageUtil.transformImageIfNeeded(photo(), null, false));
        // The front camera (the client photo) is mirrored and turned a quarter.
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        assertSize(20, 40, ImageUtil.transformImageIfNeeded(photo(), null, true));

        // Device turned a quarter: the back camera's photo is already upright.
        Display display = ((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        photo = photo();
        assertSame(photo, ImageUtil.transformImageIfNeeded(photo, null, false));
    }

    private static Bitmap photo() {
        return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
