/*
 * Glide transformation that turns white and near-white pixels fully transparent, returning a new
 * ARGB_8888 bitmap the same size as the source. Pixels are copied, tested and written back one row
 * at a time. equals, hashCode and updateDiskCacheKey make all instances equivalent, so Glide's
 * memory and disk caches can reuse transformed results.
 */
package com.ixdaren.mobileehr.common;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class WhiteToTransparentBitmapTransformation extends BitmapTransformation {
   /**
    * These bytes form the disk cache key, so changing the ID string stops earlier cached results
    * from matching.
    */
   private static final String ID = "com.ixdaren.mobileehr.common.WhiteToTransparentBitmapTransformation.2";
   private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));
   private static final int VERSION = 2;

   private final String TAG = LogUtil.makeTag(getClass());

   public WhiteToTransparentBitmapTransformation() { }

   @Override
   protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
      if (App.LogToConsole)
         Log.d(TAG, "transform(): outWidth=" + outWidth + ", outHeight=" + outHeight);
      // This check only logs; the output always takes the source's dimensions whatever outWidth
      // and outHeight are.
      if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
         if (App.LogToConsole)
            Log.d(TAG, "transform(): toTransform.getWidth()=" + toTransform.getWidth() + ", toTransform.getHeight()=" + toTransform.getHeight());
      }

      // new ARGB bitmap of the same size to receive the processed pixels
      int width = toTransform.getWidth();
      int height = toTransform.getHeight();
      // ARGB_8888 is needed so the new bitmap has an alpha channel to hold the transparency.
      Bitmap bmpWithTransparency = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

      // One-row buffer of width ints, reused for every row instead of holding all width*height
      // pixels at once.
      int[] pixels = new int[width];

      for (int y = 0; y < height; y++) {
         // strips to save on memory
         toTransform.getPixels(pixels, 0, width, 0, y, width, 1);
         for (int x = 0; x < width; x++) {
            // set white and near-white pixels to transparent
            int pixelColor = pixels[x];

            // -1 is opaque white (0xFFFFFFFF). Otherwise all three channels must be at least 222:
            // (230, 240, 225) becomes 0, fully transparent, while (221, 255, 255) is kept because
            // red is below the threshold.
            if (pixelColor == -1 || ((Color.red(pixelColor) >= 222) && (Color.green(pixelColor) >= 222) && (Color.blue(pixelColor) >= 222)))
               pixels[x] = 0;
         }
         bmpWithTransparency.setPixels(pixels, 0, width, 0, y, width, 1);
      }

      return bmpWithTransparency;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof WhiteToTransparentBitmapTransformation;
   }

   @Override
   public int hashCode() {
      // A fixed constant, consistent with equals treating every instance as equal.
      return -840478495;
   }

   @Override
   public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
      messageDigest.update(ID_BYTES);
   }
}
