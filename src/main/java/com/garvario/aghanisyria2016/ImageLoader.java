/*
 * Decodes a resource in two passes. The first pass reads only the dimensions; the second decodes
 * the pixels at a power-of-two sample size, chosen so that the longer side fits within the longer
 * screen side.
 */
package com.garvario.aghanisyria2016;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a drawable resource into an ImageView as a bitmap, halving its size until it fits the
 * screen, so a large background image does not exhaust memory.
 */
final class ImageLoader
{
    static void loadImage(ImageView view, Resources resources, int drawableId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        int maxSize = Math.max(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);
        int sampleSize = 1;
        // Example: a 4000x3000 image on a 1920x1080 screen gives 4000/1 and 4000/2, both over
        // 1920, then 4000/4=1000 fits, so sampleSize ends at 4. A zero screen size skips the loop
        // and decodes at full size.
        while ((maxSize > 0) && (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSize))
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
        // A failed decode leaves the view's current image in place.
        if (bitmap != null)
            view.setImageBitmap(bitmap);
    }
}
