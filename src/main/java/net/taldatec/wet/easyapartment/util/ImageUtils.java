package net.taldatec.wet.easyapartment.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
    private static final int MAX_SIZE = 1024;

    /**
     * 把图片缩小、转正后另存为 JPEG (放在临时目录, 即应用的 cache 目录), 返回新文件的路径; 读不出图片时返回原路径
     */
    public static String bitmap2File(String path, String fileName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This first decode reads only the dimensions and allocates no pixels.
        BitmapFactory.decodeFile(path, opts);
        // Integer division: a long side of 4032 gives 3, and anything up to 2047 gives 1, which is
        // full size. The decoder rounds the sample size down to a power of two, so the result can
        // exceed MAX_SIZE.
        opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / MAX_SIZE);
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            // A file that cannot be decoded gives back the input path unchanged.
            return path;
        }
        bitmap = rotaingImageView(readPictureDegree(path), bitmap);
        // A fileName already used in the temp directory gets a nanoTime prefix.
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        if (file.exists()) {
            // 同一毫秒内连续转换的几张图片不互相覆盖
            file = new File(file.getParent(), System.nanoTime() + "_" + fileName);
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Always written as JPEG at quality 80, whatever the source format.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure the original path is returned.
            return path;
        }
        return file.getAbsolutePath();
    }

    /**
     * 读取图片 EXIF 中的旋转角度
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as normal. Flipped or transposed orientations also fall to
            // default, so no rotation is applied.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 旋转图片
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        // An angle of 0 returns the same bitmap. Any other angle returns a new rotated bitmap.
        if (angle == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
