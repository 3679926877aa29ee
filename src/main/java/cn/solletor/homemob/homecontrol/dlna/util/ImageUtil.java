/*
 * Builds, stores and reads back image thumbnails with the Android bitmap APIs. A video frame from
 * getThumbnailForVideo can be written by saveBitmapWithFilePathSuffix to the path
 * getSaveVideoFilePath gives. decodeThumbnail loads a still image scaled down by a power of two.
 * The methods share no state and may be called in any order.
 */
package cn.solletor.homemob.homecontrol.dlna.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thumbnails of the phone's videos and images: made, saved in the app folder, decoded.
 */
public class ImageUtil {

    static final String THUMBNAIL_DIR = "thumbnails";

    /**
     * Where the thumbnail of a video is kept: {@code <app folder>/thumbnails/<itemId>.jpg}. The name comes
     * from the item id alone (unique and URL-safe, as it becomes part of the thumbnail's URL).
     */
    public static String getSaveVideoFilePath(String videoPath, String itemId) {
        File dir = new File(FileUtil.createSDCardDir(false), THUMBNAIL_DIR);
        return new File(dir, itemId + ".jpg").getAbsolutePath();
    }

    /** A frame of the video, or null if none can be read. */
    public static Bitmap getThumbnailForVideo(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /** Saves the bitmap as PNG if the path ends in ".png", else as JPEG, making the folder if needed. */
    public static void saveBitmapWithFilePathSuffix(Bitmap bitmap, String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The check ignores case, so "a.PNG" is written as PNG, while "a.webp" or a name without a
        // suffix is written as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 applies to JPEG only, since PNG is lossless and ignores it. The finally
            // block closes the stream even when compress reports failure.
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("cannot write " + path);
            }
        } finally {
            out.close();
        }
    }

    /** The image file decoded at a reduced size, at least {@code size} pixels on its shorter side, or null. */
    public static Bitmap decodeThumbnail(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header into outWidth and outHeight and allocates no
        // pixels. Both stay non-positive when the file cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved shorter side still reaches size. For 4000x3000 with
        // size 400 the test sees 1500, then 750, then stops at 375, giving sample 4 and about
        // 1000x750.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
