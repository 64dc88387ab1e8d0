/*
 * Glide transformation that center-crops to the target size and then paints the crop through a
 * rounded-rectangle path onto a pooled ARGB bitmap. equals, hashCode and the disk cache key all
 * use radius and corner type, so transforms with different radii are cached apart.
 */
package com.cyrifen.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

/**
 * Center-crops the image, then rounds all four corners by radius px.
 */
public class GlideRoundedCornersTransform extends CenterCrop {

    /**
     * Fixed prefix for the hash and the disk cache key, which ties cached results to this
     * transform.
     */
    private static final String ID = "com.cyrifen.widget.GlideRoundedCornersTransform";

    private final float radius;
    private final CornerType cornerType;

    public enum CornerType { ALL }

    public GlideRoundedCornersTransform(float radius, CornerType cornerType) {
        this.radius = radius;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // CenterCrop scales and crops to outWidth by outHeight; it may return toTransform itself
        // if that already fits.
        Bitmap source = super.transform(pool, toTransform, outWidth, outHeight);
        int width = source.getWidth();
        int height = source.getHeight();
        // Reuses a pooled bitmap of the cropped size instead of allocating a new one.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Alpha is needed so the pixels outside the rounded corners stay transparent.
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps source pixels onto the path; CLAMP only matters at edges, since the path
        // matches the bitmap's size.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // ALL: rounds all four corners by radius.
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
        new Canvas(result).drawPath(path, paint);

        // Only an intermediate crop is returned to the pool. toTransform is still held by Glide
        // and must not be recycled here.
        if (source != toTransform) {
            pool.put(source);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GlideRoundedCornersTransform) {
            GlideRoundedCornersTransform other = (GlideRoundedCornersTransform) o;
            // Radius is compared exactly as a float, so 8f and 8.0001f count as different
            // transforms.
            return radius == other.radius && cornerType == other.cornerType;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(radius, cornerType.ordinal()));
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // radius and cornerType are appended as text, e.g. ID + "8.0ALL", so each radius writes
        // its own cache entry.
        messageDigest.update((ID + radius + cornerType).getBytes(CHARSET));
    }
}
