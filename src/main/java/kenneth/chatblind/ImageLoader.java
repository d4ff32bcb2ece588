/*
 * Loads images from URLs into ImageViews, shows them with rounded corners, and caches decoded
 * bitmaps under a key that drops the trailing "&s=" parameter. display checks a two-level cache
 * first: a hard map of at most ten recently used bitmaps, whose evicted entries move to a map of
 * soft references the garbage collector may clear. On a miss, startLoad downloads according to the
 * static load mode. In CORRECT mode a placeholder drawable ties each view to its pending task, so
 * a reused view cancels an old request and ignores stale results. Every display call also pushes
 * back a ten-minute timer that empties both caches.
 */
package kenneth.chatblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageLoader {

    public enum LoadMode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
    }

    /**
     * Access-ordered LinkedHashMap (third argument true), so the eldest entry is the least
     * recently read or written one. Once a put makes the size 11, that entry is copied into
     * softCache and dropped, which caps this map at 10. Access is guarded by synchronizing on the
     * map in cacheBitmap and getCachedBitmap.
     */
    private static final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > 10) {
                softCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    /**
     * Second level of the cache: these bitmaps can be reclaimed under memory pressure, after which
     * get returns null and getCachedBitmap drops the entry. It is concurrent so the unsynchronized
     * lookup in getCachedBitmap can run alongside evictions made under the memoryCache lock.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>(5);

    /**
     * Downloads one bitmap off the main thread. The view and progress bar are held weakly so a
     * pending download does not keep them in memory.
     */
    static class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private final WeakReference<ImageView> imageRef;
        private final WeakReference<ProgressBar> progressRef;

        public ImageDownloadTask(ImageView imageView, ProgressBar progressBar) {
            imageRef = new WeakReference<>(imageView);
            progressRef = new WeakReference<>(progressBar);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The url is recorded so shouldStartLoad can compare it with a new request and
            // onPostExecute can derive the cache key; it stays null until the background step
            // starts.
            url = params[0];
            return downloadBitmap(params[0]);
        }

        @Override
        protected void onPreExecute() {
            ImageView imageView = imageRef.get();
            ProgressBar progressBar = progressRef.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            getDownloadTask(imageView);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ProgressBar progressBar = progressRef.get();
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // A cancelled task's bitmap is discarded, so it is neither cached nor shown.
            if (isCancelled()) {
                bitmap = null;
                Log.e("PostExecute : ", "Canceled.");
            }
            if (bitmap != null) {
                // Cached under the stripped key, matching the lookup in display.
                cacheBitmap(cacheKey(url), bitmap);
                if (imageRef != null) {
                    ImageView imageView = imageRef.get();
                    // In CORRECT mode the view's current DownloadedDrawable names the task that
                    // owns the view. If another task replaced it, the view now shows an ordinary
                    // bitmap, or the view was collected, the lookup does not return this task and
                    // the result is dropped. In the other modes the bitmap is applied regardless.
                    ImageDownloadTask bitmapDownloaderTask = getDownloadTask(imageView);
                    if (bitmapDownloaderTask == null) {
                        Log.e("IMG", "Task is null, ");
                    }
                    // Change bitmap only if this process is still associated with it
                    if ((this != bitmapDownloaderTask) && (loadMode == LoadMode.CORRECT)) {
                        if (loadMode != LoadMode.CORRECT) {
                            Log.e("PostExecute : ", "mode is not correct");
                        }
                        return;
                    }
                    if (imageView != null) {
                        imageView.setImageBitmap(toRoundedBitmap(bitmap));
                    }
                }//imageRef

            }
        }// PostExecute()

    }

    /**
     * Placeholder set on a view while its download runs; getDownloadTask reads the task back from
     * it. The weak reference lets a finished task be collected even if the view still holds the
     * placeholder.
     */
    static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference<ImageDownloadTask> taskRef;

        public DownloadedDrawable(ImageDownloadTask task, Context ctx) {
            super();
            taskRef = new WeakReference<>(task);
        }

        public ImageDownloadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Wraps the HTTP stream for BitmapFactory so skip(n) stops short only at end of stream. When
     * the wrapped stream skips 0 bytes, one byte is read instead, and a -1 result ends the loop.
     */
    static class SkipSafeInputStream extends FilterInputStream {
        public SkipSafeInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalSkipped = 0L;
            // Example: n = 100, in.skip returns 60 and then 0. read() returns a byte, which counts
            // as 1 for 61 in total, and the loop then asks for the remaining 39.
            while (totalSkipped < n) {
                long skipped = in.skip(n - totalSkipped);
                if (skipped == 0L) {
                    if (read() < 0)
                        break; //EOF
                    skipped = 1;
                }
                totalSkipped += skipped;
            }
            return totalSkipped;
        }
    }

    /**
     * Static, so one mode applies to every ImageLoader and to downloadBitmap; it is changed only
     * through setLoadMode.
     */
    private static LoadMode loadMode = LoadMode.CORRECT;
    /**
     * Created with no Looper argument, so it posts to the thread that constructs this ImageLoader,
     * and that thread must have a Looper.
     */
    private final Handler handler = new Handler();
    private final Runnable clearRunnable = () -> runClearCache();

    /**
     * Returns a new ARGB_8888 copy of source with 12-pixel corner radii. An opaque rounded
     * rectangle is drawn on a transparent canvas, then the source is drawn with SRC_IN, which
     * keeps source pixels only where the rectangle is and leaves the corners transparent.
     */
    public static Bitmap toRoundedBitmap(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect original = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF roundedRect = new RectF(original);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(roundedRect, 12.0f, 12.0f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, original, original, paint);
        return output;
    }

    /**
     * Null bitmaps, as returned by a failed download, are not stored. The put may move the oldest
     * entry into softCache through removeEldestEntry.
     */
    private static void cacheBitmap(String url, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (memoryCache) {
                memoryCache.put(url, bitmap);
            }
        }
    }

    /** The url without its session token, which changes from request to request. */
    private static String cacheKey(String url) {
        // Example: "img?id=7&s=abc" yields "img?id=7", and a url without "&s=" is its own key.
        // Because of lastIndexOf, only the final occurrence and everything after it are cut.
        int token = url.lastIndexOf("&s=");
        return token < 0 ? url : url.substring(0, token);
    }

    /**
     * Returns false when the view's pending task already has the same cache key, so repeated
     * display calls that differ only in the session token do not restart it. Otherwise any pending
     * task is cancelled and true is returned, including one that has not yet recorded its url. A
     * view without a DownloadedDrawable has no pending task, so the answer is true.
     */
    private static boolean shouldStartLoad(String url, ImageView imageView) {
        String currentUrl;
        ImageDownloadTask imageDownloadTask = getDownloadTask(imageView);
        if (imageDownloadTask != null) {
            currentUrl = imageDownloadTask.url;
            if (currentUrl != null) {
                currentUrl = cacheKey(currentUrl);
                String newUrl = cacheKey(url);
                if (currentUrl.equals(newUrl)) {
                    return false;
                }
            }
            imageDownloadTask.cancel(true);
        }
        return true;
    }

    /**
     * Blocking GET that decodes the body. It returns null for a non-200 status, a missing entity,
     * a decode that runs out of memory, or any exception. The outer finally closes the client on
     * every path.
     */
    static Bitmap downloadBitmap(String url) {
        final HttpClient client;
        // NO_ASYNC_TASK runs on the caller's thread and uses a plain DefaultHttpClient; the other
        // modes use AndroidHttpClient from the background task.
        if (loadMode == LoadMode.NO_ASYNC_TASK)
            client = new DefaultHttpClient();
        else
            client = AndroidHttpClient.newInstance("Android");

        final HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    return BitmapFactory.decodeStream(new SkipSafeInputStream(inputStream));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } finally {
                    // The inner finally runs first, so the stream is closed and the entity
                    // consumed before the client is shut down.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting releases the request's connection, and the method falls through to return
            // null.
            getRequest.abort();
        } catch (IllegalStateException e) {
            getRequest.abort();
        } catch (Exception e) {
            getRequest.abort();
        } finally {
            if (client instanceof AndroidHttpClient) {
                ((AndroidHttpClient) client).close();
            } else {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Every branch dereferences imageView, so it must be non-null. A null url just clears the
     * view. In CORRECT mode the placeholder is installed before execute so getDownloadTask finds
     * the task from the first callback on. The 300-pixel minimum height reserves space while
     * loading. NO_ASYNC_TASK downloads and decodes on the calling thread.
     */
    private void startLoad(String url, ImageView imageView, ProgressBar progressBar) {
        if (url != null) {
            if (shouldStartLoad(url, imageView)) {
                switch (loadMode) {
                    case CORRECT:
                        final ImageDownloadTask task = new ImageDownloadTask(imageView, progressBar);
                        final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task, imageView.getContext());
                        imageView.setImageDrawable(downloadedDrawable);
                        imageView.setMinimumHeight(300);
                        task.execute(url);
                        break;
                    case NO_DOWNLOADED_DRAWABLE:
                        imageView.setMinimumHeight(300);
                        (new ImageDownloadTask(imageView, progressBar)).execute(url);
                        break;
                    case NO_ASYNC_TASK:
                        final Bitmap bitmap = downloadBitmap(url);
                        cacheBitmap(url, bitmap);
                        imageView.setImageBitmap(bitmap);
                        break;
                }
            }
        } else {
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Returns null when the view is null, shows any other drawable, or its task has been
     * collected.
     */
    private static ImageDownloadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                return ((DownloadedDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * A hit in the hard map is removed and put back, so it becomes the newest entry and is evicted
     * last. A soft hit is returned without being promoted back into the hard map. A cleared soft
     * reference is removed so dead entries do not accumulate.
     */
    private Bitmap getCachedBitmap(String url) {
        synchronized (memoryCache) {
            final Bitmap bitmap = memoryCache.get(url);
            if (bitmap != null) {
                memoryCache.remove(url);
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }
        SoftReference<Bitmap> bitmapReference = softCache.get(url);
        if (bitmapReference != null) {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null)
                return bitmap;
            else
                softCache.remove(url);
        }
        return null;
    }

    private void runClearCache() {
        clearCache();
    }

    /**
     * Restarts a 600000 ms (ten-minute) countdown on each display call, so the caches are emptied
     * only after ten minutes without a display.
     */
    private void scheduleClear() {
        handler.removeCallbacks(clearRunnable);
        handler.postDelayed(clearRunnable, 600000);
    }

    public void clearCache() {
        memoryCache.clear();
        softCache.clear();
    }

    /**
     * Uses the stripped key, so the same image requested with a different session token is served
     * from the cache. On a hit, shouldStartLoad is called only to cancel a pending task for
     * another image. Replacing the drawable also unlinks the view from any task, so in CORRECT
     * mode a later result cannot overwrite the cached bitmap.
     */
    public void display(String url, ImageView imageView, ProgressBar progressBar) {
        scheduleClear();

        Bitmap bm = url == null ? null : getCachedBitmap(cacheKey(url));
        if (bm == null) {
            startLoad(url, imageView, progressBar);
        } else {
            shouldStartLoad(url, imageView);
            imageView.setImageBitmap(toRoundedBitmap(bm));
        }
    }

    /**
     * Because loadMode is static, this switches every loader; the caches are emptied so nothing
     * loaded under the previous mode is served.
     */
    public void setLoadMode(LoadMode mode) {
        loadMode = mode;
        clearCache();
    }
}
