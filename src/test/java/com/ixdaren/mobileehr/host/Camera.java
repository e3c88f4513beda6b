package com.ixdaren.mobileehr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * A camera app as a device has one: it answers ACTION_IMAGE_CAPTURE by writing a JPEG photo into
 * the EXTRA_OUTPUT URI and returning RESULT_OK. It holds no app logic.
 */
public final class Camera {

    private static final ComponentName CAMERA = new ComponentName("org.example.camera", "org.example.camera.CaptureActivity");

    private Camera() { }

    /** Installs the camera app and runs the app's FileProvider, through which the camera writes. */
    public static void install() throws Exception {
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(CAMERA);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(CAMERA, filter);
        // A fresh app process has no cached FileProvider paths; tests of one class share the JVM.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ProviderInfo info = Host.app().getPackageManager().resolveContentProvider(
                Host.app().getPackageName() + ".fileprovider", PackageManager.GET_META_DATA);
        // As the manifest declares it; Robolectric's package manager leaves the flag out.
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** Takes a width x height photo for the capture request the activity made and returns it. */
    public static void answer(Activity activity, int width, int height) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()))
            throw new AssertionError("no image capture was requested");
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(30, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        canvas.drawRect(0, 0, width / 2f, height / 4f, paint);
        try (OutputStream out = Host.app().getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }
}
