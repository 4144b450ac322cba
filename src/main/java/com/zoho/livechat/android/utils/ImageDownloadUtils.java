package com.zoho.livechat.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.comm.LiveChatAdapter;
import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.constants.URLConstants;
import com.zoho.livechat.android.provider.ZohoLDContract;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Utility class to download the file from server
 */
public class ImageDownloadUtils extends Thread {

    /**
     * Each instance serves one download: request() stores the parameters and starts this thread.
     */
    private ImageView view;
    private String fsize = "";
    private String uri = "";
    private String fname = "";
    private String chatid, visid, pkid;
    private boolean zoom = false, isimage = false;

    /**
     * To set data for downloading attachments
     *
     * @param view   view
     * @param visid  visid
     * @param chatid chatid
     * @param uri    uri
     * @param fname  fname
     * @param fsize  fsize
     * @param zoom   zoom
     * @param isimg  isimg
     * @param pkid   pkid
     */
    public void request(ImageView view, String visid, String chatid, String uri, String fname, String fsize, boolean zoom, boolean isimg, String pkid) {
        // A null view keeps whatever view was set before.
        if (view != null)
            this.view = view;
        this.chatid = chatid;
        this.visid = visid;
        this.zoom = zoom;
        this.isimage = isimg;
        this.fsize = fsize;
        this.uri = uri;
        this.fname = fname;
        this.pkid = pkid;
        // A Thread can be started only once, so a second request() on the same instance throws
        // IllegalThreadStateException.
        start();
    }

    /**
     * To write the image to file
     *
     * @param in in
     * @return File
     * @throws Exception e
     */
    public File writeImageToFile(final InputStream in) throws Exception {
        OutputStream out = null;
        try {
            File cachefile = ImageUtils.INSTANCE.fileCache.getCacheDir();
            File cacheDir = new File(cachefile, "temp");
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            // The image goes to temp/<fname with spaces as underscores>.jpg, and any existing file
            // of that name is replaced.
            File file = resolveInDir(cacheDir, fname.replace(' ', '_') + ".jpg");
            if (!file.exists())
                file.createNewFile();
            else {
                file.delete();
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            copyStream(in, out);
            return file;
        } catch (Exception e) {
            // Wrapped so callers see one checked type; the original exception is kept as the
            // cause.
            throw new Exception(e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
        }
    }

    /**
     * To write that to the file
     *
     * @param in in
     * @throws Exception e
     */
    public void writeAttachtoFile(final InputStream in) throws Exception {
        OutputStream out = null;
        try {
            File cacheDir = ImageUtils.INSTANCE.fileCache.getCacheDir();
            File file = resolveInDir(cacheDir, fname.replace(' ', '_'));
            if (!file.exists())
                file.createNewFile();
            else {
                file.delete();
                file.createNewFile();
            }
            // Content is written under fname with '(' and ')' removed and spaces as underscores.
            // When fname has no parentheses, this is the same file created just above.
            String image = fname.replaceAll("\\(", "");
            image = image.replaceAll("\\)", "");
            File newFile = resolveInDir(cacheDir, image.replace(' ', '_'));
            out = new FileOutputStream(newFile);
            copyStream(in, out);

        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e1) {
                    Log.e(DeviceConfig.getLogName(), e1.getMessage());
                }
        }
    }

    /**
     * Joins name to dir and throws IOException when the canonical result falls outside dir, so
     * names such as "../x" cannot escape the cache; callers let this reach the download error
     * path.
     */
    private static File resolveInDir(final File dir, final String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended so that a base of "/a/cache" does not also accept
        // "/a/cache2/x".
        if (!path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * To copy the stream
     *
     * @param input  input
     * @param output output
     */
    public void copyStream(final InputStream input, final OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int count = -1, index = 1, total = 0;
        boolean isprogressdone = false;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            total += count;
            // Progress runs in 20 steps of fsize/20 bytes, and index advances at most once per
            // read. For example, with fsize 100000 and 4096-byte reads, index becomes 2 once total
            // reaches 5000. The callback fires once per index, and only while total is still at or
            // below fsize*index/20. A non-numeric fsize throws NumberFormatException here, which
            // run() reports as a download error.
            if (index != 1 && total <= Integer.parseInt(fsize) * index / 20 && !isprogressdone) {
                isprogressdone = true;
                LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRMsgDownloading", pkid, index);
            } else if (total >= Integer.parseInt(fsize) * index / 20) {
                index++;
                isprogressdone = false;
            }
        }
        output.flush();

    }

    /**
     * To get decoded bitmap
     *
     * @param f f
     * @return Bitmap
     */
    public Bitmap getDecodedBitmap(final File f) {
        FileInputStream fis = null, fis2 = null;
        try {

            BitmapFactory.Options optz = new BitmapFactory.Options();
            // A bounds-only decode fills optz's size fields without allocating pixels.
            optz.inJustDecodeBounds = true;
            optz.inInputShareable = true;
            optz.inPurgeable = true;
            fis = new FileInputStream(f.getAbsolutePath());
            BitmapFactory
                    .decodeFileDescriptor(fis.getFD(), null, optz);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            opts.inInputShareable = true;
            opts.inPurgeable = true;

            // A fresh stream is opened because the first decode has already read from the first
            // descriptor.
            fis2 = new FileInputStream(f);
            return BitmapFactory
                    .decodeFileDescriptor(fis2.getFD(), null, opts);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file, yields null.
            return null;
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (fis2 != null)
                    fis2.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    @Override
    public void run() {
        {
            InputStream in = null;
            OutputStream out = null;
            HttpsURLConnection urlConnection = null;
            try {
                // The file is fetched by POSTing form fields to the portal's download endpoint,
                // not by a GET on uri.
                String smurl = URLConstants.SERVERURL + "/" + ZohoLiveChat.getPortalname() + "/download.ls";
                URL url = new URL(smurl);
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestProperty("User-Agent", "SalesIQ/1.1(" + DeviceConfig.getProduct().trim() + ";" + DeviceConfig.getOSVersion().trim() + ")");
                urlConnection.setReadTimeout(30000);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                HashMap params = new HashMap<>();
                params.put("fsize", fsize);
                params.put("url", uri);
                params.put("fName", fname);
                params.put("chid", chatid);
                // May be null when no wmsid has been stored.
                params.put("wmsid", DeviceConfig.getPreferences().getString("wmsid", null));
                params.put("visitorid", visid);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length must equal the byte length of the exact body written below.
                urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(SalesIQUtil.getPostDataString(params).getBytes().length));
                out = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(SalesIQUtil.getPostDataString(params));
                writer.flush();
                writer.close();
                in = urlConnection.getInputStream();
                // Only a 200 response is processed. For 4xx and 5xx, getInputStream throws first
                // and the catch reports the error.
                if(urlConnection.getResponseCode() == 200)
                {
                    // There are three paths. An unzoomed image is saved, re-encoded, cached in
                    // memory and announced. A zoomed image is only written to the temp file.
                    // Anything else is an attachment and is reported with the DELIVERED status.
                    if (isimage) {
                        if (!zoom) {
                            File f = writeImageToFile(in);
                            if (f != null && f.exists() && f.length()>0) {
                                Bitmap b = ImageUtils.INSTANCE.getBitmapFromSdcard(f.getAbsolutePath());
                                // This re-encodes the bitmap into the cache as <fname>.jpg.
                                ImageDownloadUtils.this.putImageInSdcard(fname, b);
                                if (b != null && (b.getWidth() < DeviceConfig.getDeviceWidth()) || b.getHeight() < DeviceConfig.getDeviceHeight()) {
                                    if (view != null) {
                                        ImageUtils.INSTANCE.mMemoryCache.put(fname, b);
                                        LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRImageSetBitmap", pkid);
                                    }
                                    // Each handled path removes uri from downmap, so the same uri
                                    // can be requested again.
                                    ImageUtils.INSTANCE.downmap.remove(uri);
                                } else {
                                    File tempf = ImageUtils.INSTANCE.fileCache.getTempFile(fname);
                                    Bitmap bit = ImageUtils.INSTANCE.decodeFile(tempf);
                                    if (view != null) {
                                        ImageUtils.INSTANCE.mMemoryCache.put(fname, bit);
                                        LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRImageSetBitmap", pkid);
                                    }
                                    ImageUtils.INSTANCE.downmap.remove(uri);
                                }
                            }
                        } else {
                            writeImageToFile(in);
                            ImageUtils.INSTANCE.downmap.remove(uri);
                        }
                    } else {
                        writeAttachtoFile(in);
                        LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRMsgDownloading", pkid, ZohoLDContract.MSGSTATUS.DELIVERED.value());
                        ImageUtils.INSTANCE.downmap.remove(uri);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including an invalid file name or a bad fsize, also clears downmap
                // and notifies the listener.
                ImageUtils.INSTANCE.downmap.remove(uri);
                LiveChatAdapter.getDefaultHandler().doCallbackOnData("onPXRDownloadError", pkid);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // The writer was already closed above, so this closes the same stream a second
                // time.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * To put image to the sdcard
     *
     * @param filename filename
     * @param bitmap   bitmap
     * @return path of the saved file, or an empty string on failure
     */
    public String putImageInSdcard(final String filename, final Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // The bitmap is written as JPEG at quality 100, its bounds are read back, and then it
            // is reloaded at those dimensions and written again to the same path.
            File f = ImageUtils.INSTANCE.fileCache.getFile(filename + ".jpg");
            out = new FileOutputStream(f);
            if(bitmap!=null)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inInputShareable = false;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            final int imageHeight = o.outHeight, imageWidth = o.outWidth;
            Bitmap b = ImageUtils.INSTANCE.getBitmapFromDimension(f.getAbsolutePath(), imageWidth, imageHeight);
            // Opening a new stream on the same path truncates the file written above.
            out = new FileOutputStream(f.getAbsolutePath());
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return f.getAbsolutePath();
        } catch (final Exception e) {
            e.printStackTrace();
            // An empty string is returned on any failure, not null.
            return "";
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

}
