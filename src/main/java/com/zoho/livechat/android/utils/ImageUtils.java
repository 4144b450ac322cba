/*
 * Finds, decodes, scales and stores the chat screen's images. A bubble is filled from the
 * in-memory LruCache, then from a nonempty file found by localFile, and only then by a download
 * that downmap limits to one request per url. Initialize must run before anything touches
 * fileCache. The display paths decode files through getBitmapFromDimension, which picks a
 * power-of-two sample so large photos are not loaded at full size.
 */
package com.zoho.livechat.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import com.zoho.livechat.android.chatui.ZoomableImageView;
import com.zoho.livechat.android.config.DeviceConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Chat images: the file cache, an in-memory bitmap cache, downloads in flight (url to row id) and
 * the decoding and scaling the chat screen needs.
 */
public enum ImageUtils {
    INSTANCE;

    /**
     * Files of the chat under the app's cache dir; downloaded image copies go to its "temp" dir.
     */
    public static class FileCache {
        private File cacheDir;

        /**
         * Both livechat and livechat/temp are created up front; the mkdirs results are not
         * checked, so a failure shows only when a file is later written.
         */
        FileCache(Context context) {
            cacheDir = new File(context.getCacheDir(), "livechat");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File temp = new File(cacheDir, "temp");
            if (!temp.exists()) {
                temp.mkdirs();
            }
        }

        public File getCacheDir() {
            return cacheDir;
        }

        public File getTempCacheDir() {
            return new File(cacheDir, "temp");
        }

        public File getFile(String name) {
            return new File(cacheDir, name);
        }

        /**
         * Spaces become underscores and .jpg is appended, so "my pic" gives
         * livechat/temp/my_pic.jpg.
         */
        public File getTempFile(String fname) {
            return new File(cacheDir, "temp/" + fname.replace(' ', '_') + ".jpg");
        }
    }

    /**
     * Null until Initialize runs; until then localFile finds nothing, putFileinCache throws and
     * putImageInSdcard returns null.
     */
    public FileCache fileCache;
    /**
     * The budget is one eighth of the heap in KB, and sizeOf also counts KB so the units agree:
     * with a 256 MB heap the cap is 32768 KB, and a 1000x1000 ARGB bitmap (4,000,000 bytes) counts
     * as 3906.
     */
    public LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Maps each url whose download was started here to its row id, or to "" when there is none,
     * since Hashtable takes no null values; a url already present is not requested again.
     */
    public Hashtable<String, String> downmap = new Hashtable<String, String>();

    public void Initialize(Context context) {
        fileCache = new FileCache(context);
    }

    public Bitmap getBitmapFromStream(InputStream in) {
        if (in == null) {
            return null;
        }
        return BitmapFactory.decodeStream(in);
    }

    /**
     * The bitmap scaled to w x h and cut to a circle, as a PNG stream; null without a bitmap.
     */
    public InputStream getRoundedShape(Bitmap source, int w, int h) {
        if (source == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, w, h, true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle, with a radius of half the shorter side, is the mask; SRC_IN then
        // keeps bitmap pixels only inside it. For 100x60 the circle has radius 30 and centre
        // (50,30).
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, paint);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG keeps the transparent corners, which JPEG would fill.
        out.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * A round badge with the first letter of dname, for a sender without a photo.
     */
    public Bitmap getDefaultBitmap(String dname, int w, int h) {
        // The bitmap is at least 1x1 because createBitmap rejects a zero size; the circle and text
        // still use the given w and h.
        Bitmap out = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#1A3C8C"));
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, paint);
        // Takes the first character of the trimmed name, upper-cased, so "  ann" gives "A"; a null
        // or blank name gives "?".
        String letter = dname != null && dname.trim().length() > 0 ? dname.trim().substring(0, 1).toUpperCase() : "?";
        paint.setColor(Color.WHITE);
        paint.setTextSize(h / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        paint.getTextBounds(letter, 0, letter.length(), bounds);
        canvas.drawText(letter, w / 2f, h / 2f + bounds.height() / 2f, paint);
        return out;
    }

    public String getDimensions(int w, int h) {
        return w + "x" + h;
    }

    /**
     * Shows an image bubble: from memory, from the cached file, or else downloads it once (the
     * download reports back through the default handler).
     */
    public void DisplayImage(String visid, String chatid, String url, String fname, String size, ImageView view, String pkid,
            boolean isimg, int width) {
        // Without a file name there is no cache key, so the view is left as it is.
        if (fname == null) {
            return;
        }
        Bitmap cached = mMemoryCache.get(fname);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        File local = localFile(fname);
        if (local != null) {
            // The bubble width serves as both target sides, so the sample keeps both sides at
            // least that size.
            Bitmap b = getBitmapFromDimension(local.getAbsolutePath(), width, width);
            if (b != null) {
                mMemoryCache.put(fname, b);
                view.setImageBitmap(b);
                return;
            }
        }
        // While a url's download is in flight, repeat calls start nothing and the view keeps what
        // it already shows.
        if (url != null && !downmap.containsKey(url)) {
            downmap.put(url, pkid != null ? pkid : "");
            new ImageDownloadUtils().request(view, visid, chatid, url, fname, size, false, isimg, pkid);
        }
    }

    private File localFile(String fname) {
        if (fileCache == null) {
            return null;
        }
        // Tried in order: fname as a path, the cache dir, the cache dir with .jpg, then the temp
        // copy; a zero-byte file counts as absent.
        File[] candidates = {new File(fname), fileCache.getFile(fname), fileCache.getFile(fname + ".jpg"), fileCache.getTempFile(fname)};
        for (File f : candidates) {
            if (f.isFile() && f.length() > 0) {
                return f;
            }
        }
        return null;
    }

    /**
     * Operator photos are not fetched: the sender's initial badge stands for them.
     */
    public void DisplayPhoto(String dname, String photoid, ImageView view, int w, int h) {
        // Photo id 7 for "Ann" gives the key "photo_7_Ann"; the badge is cached at the size first
        // asked for, so a later call with another w and h gets the old size.
        String key = "photo_" + photoid + "_" + dname;
        Bitmap b = mMemoryCache.get(key);
        if (b == null) {
            b = getDefaultBitmap(dname, w, h);
            mMemoryCache.put(key, b);
        }
        view.setImageBitmap(b);
    }

    public void updatePhoto(String dname, ImageView view, String photoid, int w, int h) {
        // Dropping the key makes DisplayPhoto draw the badge again at the new size.
        mMemoryCache.remove("photo_" + photoid + "_" + dname);
        DisplayPhoto(dname, photoid, view, w, h);
    }

    /**
     * The full-screen image: a local file is decoded at screen size, a remote one is downloaded.
     */
    public void DisplayZoomedImage(boolean isLocal, String visid, String chatid, String url, String fname, String size,
            ZoomableImageView view, String pkid) {
        // The decoded image is not put in the memory cache, so each opening decodes the file again
        // at screen size.
        File local = fname != null ? localFile(fname) : null;
        if (local != null) {
            Bitmap b = getBitmapFromDimension(local.getAbsolutePath(), DeviceConfig.getDeviceWidth(), DeviceConfig.getDeviceHeight());
            if (b != null) {
                view.setImageBitmap(b);
                return;
            }
        }
        // A local image that cannot be decoded is never downloaded.
        if (!isLocal && url != null && !downmap.containsKey(url)) {
            downmap.put(url, pkid != null ? pkid : "");
            new ImageDownloadUtils().request(view, visid, chatid, url, fname, size, true, true, pkid);
        }
    }

    /**
     * An image larger than the screen is scaled down into the cache; the smaller file is returned.
     */
    public File checkImageDimension(File f, String name) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding reads the size without allocating pixels; an undecodable file
        // leaves sizes of -1, which pass the check and return f.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        int maxw = Math.max(DeviceConfig.getDeviceWidth(), 1), maxh = Math.max(DeviceConfig.getDeviceHeight(), 1);
        if (o.outWidth <= maxw && o.outHeight <= maxh) {
            return f;
        }
        // The sample keeps the image at least screen size, so 4000x3000 on a 1080x1920 screen
        // stays at sample 1 (3000/2 is under 1920) and is only re-encoded as JPEG.
        Bitmap b = getBitmapFromDimension(f.getAbsolutePath(), maxw, maxh);
        if (b == null) {
            return f;
        }
        // Spaces become underscores; a file of the same name already in the cache dir is
        // overwritten.
        File out = fileCache.getFile(name.replace(' ', '_'));
        try {
            FileOutputStream fos = new FileOutputStream(out);
            b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return f;
        }
    }

    /**
     * Copies the stream into a new cache file and returns its path.
     */
    public String putFileinCache(InputStream in, String type, long size) {
        // The extension is the MIME subtype, so "image/png" gives png; a null type or one without
        // a slash gives bin.
        String ext = type != null && type.indexOf('/') >= 0 ? type.substring(type.indexOf('/') + 1) : "bin";
        File f = fileCache.getFile("File_" + System.currentTimeMillis() + "." + ext);
        try {
            OutputStream out = new FileOutputStream(f);
            byte[] buf = new byte[4096];
            int n;
            // The stream is read to its end; the caller keeps ownership of in, which is not closed
            // here.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap, turned by rotation degrees, as a new JPEG in the cache; returns its path.
     */
    public String putImageInSdcard(String type, Bitmap bitmap, int rotation) {
        try {
            if (rotation != 0) {
                Matrix m = new Matrix();
                m.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            }
            File f = fileCache.getFile("IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getImageRotation(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            ExifInterface exif = new ExifInterface(in);
            in.close();
            // Only the three pure rotations map to degrees; flipped or transposed orientations and
            // any read failure give 0.
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public Bitmap getBitmapFromSdcard(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public Bitmap decodeFile(File f) {
        return getBitmapFromDimension(f.getAbsolutePath(), DeviceConfig.getDeviceWidth(), DeviceConfig.getDeviceHeight());
    }

    /**
     * Decodes path at the smallest power-of-two sample that keeps it at least w x h.
     */
    public Bitmap getBitmapFromDimension(String path, int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        int sample = 1;
        if (w > 0 && h > 0) {
            // Doubles the sample while halving once more still leaves both sides at least w x h.
            // For 4000x3000 at 500x500 it stops at 4 (1000x750), since 8 would give 375 rows. A
            // zero or negative target keeps sample 1.
            while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) {
                sample *= 2;
            }
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o2);
    }
}
