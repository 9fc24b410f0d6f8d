/*
 * Stores downloaded images in an images folder under the app cache, one file per URL, named by the
 * URL's MD5 hash. Callers can look up, delete or fetch that file. A download runs as a background
 * task, and a delegate hears about it back on the main thread.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;

public class ImageCaching {
  public interface Delegate {
    void imageCached(String urlString);
  }

  private static File cacheFile(Context context, String url) {
    try {
      byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
      // %032x pads the hash to 32 hex digits, so a digest that starts with zero bytes still gives
      // a name of fixed length.
      return new File(new File(context.getCacheDir(), "images"), String.format("%032x", new BigInteger(1, md5)));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static Uri localURLForURL(Context context, String url, boolean evenIfMissing) {
    File file = cacheFile(context, url);
    // With evenIfMissing the file URI is returned whether or not the file exists; otherwise a
    // missing file gives null.
    return file.exists() || evenIfMissing ? Uri.fromFile(file) : null;
  }

  public static void deleteImage(Context context, String url) {
    cacheFile(context, url).delete();
  }

  /** Downloads the URL in the background; the delegate, if any, hears of it on success. */
  public static void cacheURL(final Context context, final String url, final Delegate delegate) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        File file = cacheFile(context, url);
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
          return true;
        } catch (Exception e) {
          FMApplication.handleSilentException(e);
          // A failed download deletes any partial file, so later lookups don't find a truncated
          // image.
          file.delete();
          return false;
        }
      }

      @Override
      protected void onPostExecute(Boolean cached) {
        // onPostExecute runs on the main thread, so a delegate may update views; it hears nothing
        // when the download failed.
        if (cached && delegate != null)
          delegate.imageCached(url);
      }
    }.execute();
  }
}
