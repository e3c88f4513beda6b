package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class ImageUtil {

    private static final String TAG = LogUtil.makeTag(ImageUtil.class);

    /**
     * Get a Bitmap generated from the named image file with dimensions down-sized to match specified width and height requirements.
     * imageName can be filename only or filename with extension.
     *
     * @param imageName The image filename with or without an extension.
     * @param reqWidth  The required width.
     * @param reqHeight The required height.
     * @return The bitmap created from the image file.
     */
    public static Bitmap getBitmapFromFile(String imageName, int reqWidth, int reqHeight) {

        return getBitmapFromFile(imageName, reqWidth, reqHeight, true);
    }

    /**
     * Get a Bitmap generated from the named image file.
     * imageName can be filename only or filename with extension.
     *
     * @param imageName The image filename with or without an extension.
     * @return The bitmap created from the image file.
     */
    public static Bitmap getBitmapFromFile(String imageName) {

        // Passing 0×0 is harmless here because downsample=false skips the sample-size calculation
        // entirely.
        return getBitmapFromFile(imageName, 0, 0, false);
    }

    private static Bitmap getBitmapFromFile(String imageName, int reqWidth, int reqHeight, boolean downsample) {

        if (App.LogToConsole) Log.d(TAG, "getBitmapFromFile(): imageName=" + imageName);

        if (TextUtils.isEmpty(imageName)) {
            LogUtil.logError(TAG, "getBitmapFromFile(): Error - imageName is empty");
            // An empty name yields the missing-image icon rather than null; the same icon is
            // returned when the file does not exist.
            return BitmapFactory.decodeResource(App.AppContext.getResources(), R.drawable.ic_missing_icon_black_24dp);
        }

        File imageFile = FileUtil.getFileByFilename(imageName);

        return getBitmapFromFile(imageFile, reqWidth, reqHeight, downsample);
    }

    /**
     * Get a Bitmap generated from the specified file, optionally down-sized to match specified width and height requirements.
     *
     * @param file       The file object for the image file.
     * @param reqWidth   The required width.
     * @param reqHeight  The required height.
     * @param downsample Whether to down-size the image to the required width and height.
     * @return The bitmap created from the image file or a missing-image icon if the file could not be found.
     */
    public static Bitmap getBitmapFromFile(File file, int reqWidth, int reqHeight, boolean downsample) {

        if (file.exists()) {

            if (downsample) {
                return decodeBitmapFromFile(file, reqWidth, reqHeight);
            } else {
                return decodeBitmapFromFile(file);
            }

        } else {
            LogUtil.logError(TAG, "Error - file " + file.getName() + " does not exist at " + file.getPath());
            return BitmapFactory.decodeResource(App.AppContext.getResources(), R.drawable.ic_missing_icon_black_24dp);
        }
    }

    /**
     * Get a bitmap loaded and significantly downsized from a single file.
     * This function optimizes the sample size of the resulting Bitmap to be as small as possible while still meeting the specified height and width.
     *
     * @param file
     * @param reqWidth  The width required for the resulting bitmap.
     * @param reqHeight The height required for the resulting bitmap.
     * @return Bitmap The bitmap loaded from the file and resized.
     */
    public static Bitmap decodeBitmapFromFile(File file, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns null and only fills outWidth and
        // outHeight, so no pixel memory is allocated for the probe.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Must be cleared, or the second decode would also return null with no pixels.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Get a bitmap loaded from a single file without downsizing.
     *
     * @param file
     * @return Bitmap The bitmap loaded from the file.
     */
    private static Bitmap decodeBitmapFromFile(File file) {

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        if (App.LogToConsole && bitmap != null)
            Log.d(TAG, "decodeBitmapFromFile(): bitmap width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());

        return bitmap;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // If the bounds decode could not read the image, outWidth and outHeight are -1, so this
        // test fails and the sample size stays 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Get a bitmap downsized to specified dimensions.
     *
     * @param resourceId The resource containing the bitmap.
     * @param reqWidth   The width required for the resulting bitmap.
     * @param reqHeight  The height required for the resulting bitmap.
     * @return Bitmap The bitmap resized.
     */
    public static Bitmap decodeBitmapFromResource(int resourceId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(App.AppContext.getResources(), resourceId, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // RGB_565 requests 2 bytes per pixel and no alpha channel, half the memory of the
        // ARGB_8888 requested for files.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(App.AppContext.getResources(), resourceId, options);
    }

    /**
     * Some devices return images with inconsistent orientations.
     * This function transforms the given bitmap image based on information saved in EXIF, or, if none is found,
     * on the camera info and the current rotation of the device.
     *
     * @param bitmap         - The bitmap to transform.
     * @param sourceFile     - The source file for the bitmap.  Its EXIF data is checked if none could be obtained from the bitmap.
     * @param useFrontCamera - Whether the front camera was used, when the orientation has to be derived from the camera info.
     * @return Transformed bitmap to display in correct orientation, or the original bitmap if no transforms are needed.
     */
    public static Bitmap transformImageIfNeeded(Bitmap bitmap, File sourceFile, boolean useFrontCamera) {

        if (App.LogToConsole) Log.d(TAG, "transformImageIfNeeded()");

        // Calculate what change to orientation needs to be applied to the image.
        int orientationChangeNeeded = getOrientationChangeNeeded(bitmap, sourceFile, useFrontCamera);

        Bitmap transformedBitmap;

        // Perform transform of image if needed.
        if (orientationChangeNeeded == ExifInterface.ORIENTATION_NORMAL || orientationChangeNeeded == ExifInterface.ORIENTATION_UNDEFINED) {
            transformedBitmap = bitmap; // No change necessary.
        } else {
            transformedBitmap = transformImage(bitmap, orientationChangeNeeded);
        }

        return transformedBitmap;
    }

    /**
     * Caclculate what change to orientation needs to be applied to the image.
     *
     * @param bitmap     - The bitmap to transform.
     * @param sourceFile - The source file for the bitmap if it was read from file
     *                   instead of from a bitmap created from system camera application.
     * @param useFrontCamera - If the value is obtained from the camera info instead of from EXIF data,
     *                       then we need to use this paarmeter to know which camera was used.  If unknown, then just pass false.
     * @return One of the orientation attribute values from ExifInterface.
     */
    private static int getOrientationChangeNeeded(Bitmap bitmap, File sourceFile, boolean useFrontCamera) {

        if (App.LogToConsole) Log.d(TAG, "getOrientationChangeNeeded()");

        // Get ExifInterface for image.
        ExifInterface exif = getExifInterface(bitmap, sourceFile);

        // Get orientation from EXIF.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        if (exif != null) {
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            if (App.LogToConsole)
                Log.d(TAG, "getOrientationChangeNeeded(): orientation from exif = " + orientation);
        }

        // If not obtained from EXIF, check additional sources.
        if (orientation == ExifInterface.ORIENTATION_UNDEFINED) {
            orientation = getOrientationChangeNeededFromCameraInfo(useFrontCamera);
        }

        return orientation;
    }

    /**
     * Get ExifInterface object for a bitmap or, failing that, for its source file.
     * The bitmap must not be null.
     *
     * @param bitmap
     * @param sourceFile
     * @return ExifInterface, or null if none could be created.
     */
    private static ExifInterface getExifInterface(Bitmap bitmap, File sourceFile) {

        if (App.LogToConsole) Log.d(TAG, "getExifInterface()");

        ExifInterface exif = null;
        // The buffer holds a raw pixel copy of rowBytes × height bytes; a 4000×3000 ARGB_8888
        // bitmap has 16000 row bytes, so 48,000,000 bytes are allocated here.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(buffer);
        byte[] array = buffer.array();
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        try {
            exif = new ExifInterface(bais);
        } catch (IOException e) {
            LogUtil.logException(TAG, "getExifInterface(): ERROR - Failed to create ExifInterface for bitmap", e);
        }

        // No orientation could be read from the bitmap, so try loading it from the file.
        if ((exif == null || exif.getAttribute(ExifInterface.TAG_ORIENTATION) == null) && sourceFile != null && sourceFile.exists()) {
            try {
                exif = new ExifInterface(sourceFile.getPath());
            } catch (IOException e) {
                LogUtil.logException(TAG, "getExifInterface(): ERROR - Failed to create ExifInterface for sourceFile " + sourceFile.getPath(), e);
            }
        }

        return exif;
    }

    /**
     * Determine the orientation change needed from the CameraInfo of the requested camera (front or back)
     * and the current rotation of the device.
     *
     * @return One of the orientation attribute values from ExifInterface.
     */
    private static int getOrientationChangeNeededFromCameraInfo(boolean useFrontCamera) {

        if (App.LogToConsole) Log.d(TAG, "getOrientationChangeNeededFromCameraInfo()");

        // Check camera info.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.CameraInfo currentCameraInfo = null;
        for (int cameraId = 0; cameraId < Camera.getNumberOfCameras(); cameraId++) {
            Camera.getCameraInfo(cameraId, cameraInfo); // Get data for this camera into cameraInfo
            LogUtil.logInformation(TAG, "getOrientationChangeNeededFromCameraInfo(): cameraId=" + cameraId +
                    ", facing=" + cameraInfo.facing + " (" + ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? "Back" : "Front") + ")" +
                    ", orientation=" + cameraInfo.orientation);
            // The first camera seen is kept as a fallback. Any later camera facing the requested
            // way replaces it, so the last matching camera wins; with no match at all, the first
            // camera's info is used.
            if (currentCameraInfo == null
                    || (useFrontCamera && (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
                    || (!useFrontCamera && (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK))) {
                // cameraInfo is overwritten on every pass of the loop, so the chosen values are
                // copied into a separate object rather than keeping a reference.
                currentCameraInfo = new Camera.CameraInfo();
                currentCameraInfo.facing = cameraInfo.facing;
                currentCameraInfo.orientation = cameraInfo.orientation;
            }
        }

        // Reached only when the device reports no cameras.
        if (currentCameraInfo == null) {
            LogUtil.logWarning(TAG, "getOrientationChangeNeededFromCameraInfo(): Warning - Could not get CameraInfo.");
            return ExifInterface.ORIENTATION_UNDEFINED;
        }

        int deviceGraphicsRotation = DeviceUtil.getRotation(); // deviceGraphicsRotation represents the device orientation.

        if (App.LogToConsole)
            Log.d(TAG, "getOrientationChangeNeededFromCameraInfo(): deviceGraphicsRotation=" + deviceGraphicsRotation + ", cameraInfo.orientation=" + currentCameraInfo.orientation);

        // The numbers assigned below are the EXIF orientation values that transformImage switches
        // on (1 normal, 2 flip horizontal, 3 rotate 180, 4 flip vertical, 5 transpose, 6 rotate
        // 90, 8 rotate 270). Any new value needs a case there or it is ignored. Sensor
        // orientations other than 90 and 270, and rotations outside 0–3, leave 1.
        int orientation = ExifInterface.ORIENTATION_NORMAL; // Return 1 if no change necessary.

            // For the front camera both branches give the same results (0→5, 1→2, 2→5, 3→4); only
            // the back camera depends on the sensor orientation.
            if (currentCameraInfo.orientation == 90) {

                if (deviceGraphicsRotation == 0 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 5; // Flip horizontal and rotate 90 degrees
                } else if (deviceGraphicsRotation == 0 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 6; // Rotate 90 degrees CW
                } else if (deviceGraphicsRotation == 1 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 2; // Flip horizontal
                } else if (deviceGraphicsRotation == 1 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 1; // No change
                } else if (deviceGraphicsRotation == 3 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 4; // Rotate 180 degrees and flip horizontal
                } else if (deviceGraphicsRotation == 3 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 3; // Rotate 180 degrees
                } else if (deviceGraphicsRotation == 2 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 5; // Flip horizontal and rotate 90 degrees
                } else if (deviceGraphicsRotation == 2 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 6; // Rotate 90 degrees CW
                }
            } else if (currentCameraInfo.orientation == 270) {

                if (deviceGraphicsRotation == 0 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 5; // Flip horizontal and rotate 90 degrees
                } else if (deviceGraphicsRotation == 0 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 8; // Rotate -90 degrees
                } else if (deviceGraphicsRotation == 1 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 2; // Flip horizontal
                } else if (deviceGraphicsRotation == 1 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 3; // Rotate 180 degrees
                } else if (deviceGraphicsRotation == 3 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 4; // Rotate 180 degrees and flip horizontal
                } else if (deviceGraphicsRotation == 3 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 1; // No change
                } else if (deviceGraphicsRotation == 2 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    orientation = 5; // Flip horizontal and rotate 90 degrees
                } else if (deviceGraphicsRotation == 2 && currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    orientation = 8; // Rotate -90 degrees
                }

        }

        if (App.LogToConsole)
            Log.d(TAG, "getOrientationChangeNeededFromCameraInfo(): orientationChange=" + orientation);

        return orientation;
    }

    /**
     * Used for transforming and returned image object if it is not in the correct orientation.
     * Some devices return images in the wrong orientation, so the image is transformed to be in the right orientation.
     *
     * @param source            - The source bitmap to transform.
     * @param orientationChangeNeeded  - The value of the ExifInterface orientation attribute indicating what transform is needed.
     * @return The transformed bitmap, or null if out of memory.
     */
    private static Bitmap transformImage(Bitmap source, int orientationChangeNeeded) {

        if (App.LogToConsole)
            Log.d(TAG, "transformImage(): orientationChange=" + orientationChangeNeeded);

        Matrix matrix = new Matrix();

        switch (orientationChangeNeeded) {
            case ExifInterface.ORIENTATION_NORMAL: // 1
                return source;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // 2 Flip Horizontal
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180: // 3
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: // 4
                matrix.setRotate(180);
                // setRotate replaces the matrix and postScale applies after it, so this is rotate
                // 180 then mirror, which equals a vertical flip. Swapping set and post, or the
                // call order, changes the result for the combined cases.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE: // 5 - Flip horizontal and rotate 90 CW
                // Mirror first, then rotate 90 clockwise.
                matrix.setScale(-1, 1);
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90: // 6 - Rotate 90 CW
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE: // 7 - Rotate -90 and flip horizontal
                // Rotate -90 first, then mirror.
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270: // 8 - Rotate -90 degrees
                matrix.setRotate(-90);
                break;
            default:
                return source; // ORIENTATION_UNDEFINED
        }

        // Recreate bitmap transformed with multiplying with the matrix above.
        Bitmap transformed;
        try {
            // No filtering is needed because 90 and 180 degree rotations and mirrors map pixels
            // one to one.
            transformed = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
            // The source is recycled only after the new bitmap exists. If createBitmap throws, the
            // source is left intact but null is returned.
            source.recycle();
        } catch (OutOfMemoryError ex) {
            LogUtil.logError(TAG, "transformImage(): ERROR - Out of memory error - " + ex.toString());
            ex.printStackTrace();
            transformed = null;
        }

        return transformed;
    }

    /**
     * Convert a bitmap in memory to PNG format.
     *
     * @param bitmap to convert.
     * @return bitmap in PNG format.
     * @throws IOException
     */
    public static Bitmap convertBitmapToPNG(Bitmap bitmap) throws IOException {

        Bitmap pngBitmap;
        FileOutputStream fos = null;
        boolean result = false;
        File file = null;

        try {
            file = FileUtil.getTempFile();
            fos = new FileOutputStream(file);
            // The quality argument is ignored for PNG, which is lossless.
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            // Closed before decoding so the bytes are on disk; the second close in finally is then
            // a no-op.
            fos.close();
            // On failure the input bitmap is not recycled, and the temp file is still deleted in
            // finally.
            if (!result) throw new MEHRException("Failed to convert image to PNG");
            pngBitmap = BitmapFactory.decodeFile(file.getPath());
            // The input is recycled only after the PNG copy is decoded, so callers must switch to
            // the returned bitmap.
            bitmap.recycle();
        } finally {
            if (fos != null) fos.close();
            // The temp file is deleted on every path, success or exception.
            if (file != null && file.exists()) FileUtil.deleteFile(file);
        }

        return pngBitmap;
    }

    /**
     * Get the angle required to rotate the latest image in the internal MediaStore.
     *
     * @return The angle required or -999 if the angle could not be retrieved.
     */
    public static float getAngleToRotateImageFromLatestImage(Context context) {

        if (App.LogToConsole) Log.d(TAG, "getAngleToRotateImageFromLatestImage()");

        // Get the angle of the latest image.
        Uri uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        return getAngleToRotateImageFromUri(uri, context);
    }

    /**
     * Get the angle required to rotate the latest image at the given MediaStore uri.
     *
     * @return The angle required or -999 if the angle could not be retrieved.
     */
    public static float getAngleToRotateImageFromUri(Uri uri, Context context) {

        if (App.LogToConsole) Log.d(TAG, "getAngleToRotateImageFromUri(): uri=" + uri.toString());

        Cursor cursor = null;
        // -999 is the not-found value. It is returned when the cursor is null, has no columns or
        // no rows, or the query throws.
        float angle = -999.0F;
        String dateTaken = null;

        try {

            String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_TAKEN };
            // Sorting by _ID descending puts the highest-ID row first, which is what "latest"
            // means here; only that row is read.
            cursor = context.getContentResolver().query(uri, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");

            if (cursor == null) {
                LogUtil.logError(TAG, "getAngleToRotateImageFromUri(): Error - Could not obtain cursor to query MediaStore.");
            } else if (cursor.getColumnCount() == 0) {
                LogUtil.logError(TAG, "getAngleToRotateImageFromUri(): Error - MediaStore query returned no columns.");
            }
            else if (cursor.moveToFirst()) {
                angle = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                String dateTakenStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                dateTaken = dateTakenStr;
                try {
                    // DATE_TAKEN is read as epoch milliseconds, and empty or "-1" values are left
                    // as the raw string. It feeds only the debug log, so a parse failure is logged
                    // and the angle already read is still returned.
                    if (!TextUtils.isEmpty(dateTakenStr) && !dateTakenStr.equals("-1")) {
                        Date date = new Date(Long.parseLong(dateTakenStr));
                        dateTaken = date.toString();
                    }
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "ERROR - DATE_TAKEN from EXIF of photo contained invalid date value: " + dateTakenStr, ex);
                }
            }

        } catch (SecurityException securityException) {

            LogUtil.logWarning(TAG, "getAngleToRotateImageFromUri(): Warning - Unable to get orientation of latest image - no permission to read external storage.  " + securityException.toString());

        } catch (Exception ex) {

            LogUtil.logException(TAG, "Error attempting to get image orientation from latest image in external storage.", ex);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (App.LogToConsole)
            Log.d(TAG, "getAngleToRotateImageFromUri(): angleToRotate = " + angle + ", dateTaken = " + dateTaken);

        return angle;
    }

    /**
     * Change any white colors in the bitmap to transparent.
     * If using this, make sure to call setHasAlpha(true);  ex. .setHasAlpha(true);
     *
     * @param src - The image to convert
     * @return The converted bitmap, or the source bitmap if the conversion failed.
     */
    public static Bitmap changeWhiteColorsTransparent(Bitmap src) {

        if (App.LogToConsole) Log.d(TAG, "changeWhiteColorsTransparent()");

        if (src == null) {
            LogUtil.logError(TAG, "changeWhiteColorsTransparent(): Error - bitmap argument is null");
            // A null source returns null.
            return src;
        }

        Bitmap dest;

        try {

            // Copied so the source is never modified and the result is mutable with an alpha
            // channel whatever the source config. On any exception the untouched source is
            // returned.
            dest = src.copy(Bitmap.Config.ARGB_8888, true);

            if (App.LogToConsole)
                Log.d(TAG, "changeWhiteColorsTransparent(): Copied source bitmap to create a mutable bitmap.  Config=" + dest.getConfig() + ", isMutable=" + dest.isMutable());

            int imgHeight = dest.getHeight();
            int imgWidth = dest.getWidth();

            // Loop through image one row at a time, retrieving all of the pixel data into a single array.
            int[] row = new int[imgWidth];
            for (int y = 0; y < imgHeight; y++) {

                // Get pixel data for row.
                dest.getPixels(row, 0, imgWidth, 0, y, imgWidth, 1);

                // Iterate through row data and replace colors that are at or above the white threshold and set them to transparent.
                for (int x = 0; x < imgWidth; ++x) {
                    int color = row[x];
                    // The threshold ignores alpha and already covers Color.WHITE (255 ≥ 222).
                    // Example: (224,224,224) becomes transparent, while (230,230,221) is kept
                    // because blue is below 222.
                    if (color == Color.WHITE || (Color.red(color) >= 222 && Color.green(color) >= 222 && Color.blue(color) >= 222)) {
                        row[x] = Color.TRANSPARENT;
                    }
                }

                dest.setPixels(row, 0, imgWidth, 0, y, imgWidth, 1);
            }

        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error attempting to change white color to transparent in bitmap.", ex);
            return src;
        }

        return dest;
    }
}
