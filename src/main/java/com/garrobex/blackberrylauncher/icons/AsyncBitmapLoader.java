/*
 * Loads bitmaps off the UI thread into IconHolder views, with an ImageCache checked first and a
 * placeholder shown while work runs. loadBitmap tries the cache, then installs an AsyncDrawable
 * that weakly links the holder to its BitmapWorkerTask. The task checks that link again through
 * getAttachedView, so a holder rebound to other data never receives a stale result. Cache
 * maintenance runs as ControlTask commands. Workers only read-lock cacheLock while close
 * write-locks it, so the cache cannot be closed while a worker is inside it, and every loadBitmap
 * call restarts an idle timer that trims the cache.
 */
package com.garrobex.blackberrylauncher.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;

import com.garrobex.blackberrylauncher.items.IconRequest;
import com.garrobex.blackberrylauncher.viewable.ViewableAdapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AsyncBitmapLoader {
    protected Resources resources;
    protected ImageCache.CacheParams cacheParams;
    /**
     * Assigned only here, so delivered icons always cross-fade.
     */
    private boolean fadeIn = true;
    /**
     * Must be set before any cache miss in loadBitmap, which scales it; AppIconLoader sets it in
     * its constructor.
     */
    private Bitmap placeholder;
    protected ImageCache cache;
    /**
     * Read-locked around each worker's cache read and write, and write-locked only by close, so
     * cache is not nulled while a worker uses it.
     */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    private Runnable idleRunnable = null;
    /**
     * Idle interval before a trim: 300000 ms, i.e. five minutes after the last loadBitmap call.
     */
    private static int idleDelayMs = 300000;
    /**
     * The no-argument Handler binds to the looper of the thread constructing the loader, and
     * idleRunnable is posted to it.
     */
    private Handler handler = new Handler();

    protected AsyncBitmapLoader(Context context) {
        resources = context.getResources();
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        /**
         * Weak so a pending task does not keep a scrolled-away holder reachable.
         */
        private final WeakReference<ViewableAdapter.IconHolder> imageViewRef;
        private Object data;

        public BitmapWorkerTask(Object data, ViewableAdapter.IconHolder imageView) {
            this.data = data;
            imageViewRef = new WeakReference<ViewableAdapter.IconHolder>(imageView);
        }

        /**
         * Returns the holder only while its current drawable still points back to this task; a
         * holder rebound to other data carries a different AsyncDrawable and yields null.
         */
        private ViewableAdapter.IconHolder getAttachedView() {
            final ViewableAdapter.IconHolder imageView = imageViewRef.get();
            final BitmapWorkerTask bitmapWorkerTask = getTask(imageView);
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }

        protected BitmapDrawable loadInBackground(Void... params) {
            final String dataString = data.toString();
            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseLock) {
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // Check here for cancel, cache, and to make sure the view still exists and is attached
            if (cache != null && !isCancelled() && getAttachedView() != null && !stopped) {
                cacheLock.readLock().lock();
                try {
                    if (cache != null) {
                        bitmap = cache.getBitmap(dataString);
                    }
                } finally {
                    cacheLock.readLock().unlock();
                }
            }
            // Decodes only on a cache miss, and again only for live, attached work.
            if (bitmap == null && !isCancelled() && getAttachedView() != null && !stopped) {
                bitmap = decodeBitmap(data);
            }
            // If the bitmap was processed add to the cache
            BitmapDrawable drawable = null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(resources, bitmap);
                // A read lock is enough here: it only has to keep close from running at the same
                // time, not exclude other workers.
                cacheLock.readLock().lock();
                try {
                    if (cache != null) {
                        cache.putDrawable(dataString, drawable);
                    }
                } finally {
                    cacheLock.readLock().unlock();
                }
            }

            return drawable;
        }

        /**
         * Runs on the UI thread after cancellation; notifyAll releases a worker that is still
         * waiting in the pause loop.
         */
        protected void onCancelledResult(BitmapDrawable drawable) {
            super.onCancelled(drawable);
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Runs on the UI thread. The drawable is already in the cache, so even when it is dropped
         * here a later loadBitmap for the same key hits the cache.
         */
        protected void deliverResult(BitmapDrawable drawable) {
            // Once complete, see if ImageView is still around and set bitmap.
            if (isCancelled() || stopped) {
                drawable = null;
            }

            final ViewableAdapter.IconHolder imageView = getAttachedView();
            if (drawable != null && imageView != null) {
                fadeInDrawable(imageView, drawable);
            }
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            onCancelledResult(drawable);
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            deliverResult(drawable);
        }
    }

    /**
     * Called on a worker thread; returning null means nothing is cached or shown.
     */
    protected abstract Bitmap decodeBitmap(final Object data);

    protected void flushCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    public void setPlaceholder(Bitmap placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * A cache hit sets the drawable at once; on a miss a task starts only when cancelPotentialWork
     * reports that the holder is not already loading equal data.
     */
    public void loadBitmap(Object data, ViewableAdapter.IconHolder imageView) {
        // Null data returns before the idle timer is restarted.
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;
        if (cache != null) {
            // Keyed by data.toString(), so requests with equal strings share one cache entry.
            value = cache.getDrawable(data.toString());
        }
        if (value != null) {
            imageView.setIconDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
            // On a miss, data must be an IconRequest for this cast.
            final IconRequest request = (IconRequest) data;
            // Example: the 1x1 placeholder and a 96x96 request give a 96x96 placeholder bitmap
            // inside the AsyncDrawable.
            final Bitmap placeHolderScaled =
                    Bitmap.createScaledBitmap(placeholder, request.width, request.height, false);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeHolderScaled, task);
            imageView.setIconDrawable(asyncDrawable);

            // The thread pool executor lets several icons decode in parallel instead of queuing on
            // AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Trim the cache once no new load has been requested for a while.
        if (idleRunnable != null) {
            // Removing the pending trim before reposting keeps a single trim queued, timed from
            // the latest call.
            handler.removeCallbacks(idleRunnable);
        } else idleRunnable = new Runnable() {
            @Override
            public void run() {
                ControlTask task = new ControlTask();
                task.execute(TRIM);
            }
        };
        handler.postDelayed(idleRunnable, idleDelayMs);
    }

    protected void trimCache() {
        if (cache != null) {
            cache.trim();
        }
    }

    /**
     * With fadeIn on, the holder receives the placeholder through onIconLoaded, then gets a 200 ms
     * transition from transparent to the loaded bitmap.
     */
    private void fadeInDrawable(ViewableAdapter.IconHolder imageView, Drawable drawable) {
        if (fadeIn) {
            // Transition drawable with a transparent drawable and the final drawable
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[]{
                            new ColorDrawable(Color.TRANSPARENT),
                            drawable
                    });
            // Set background to loading bitmap
            imageView.onIconLoaded(new BitmapDrawable(resources, placeholder));
            imageView.setIconDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setIconDrawable(drawable);
        }
    }

    /**
     * Placeholder drawable that also carries a weak link to the task loading into its holder;
     * getTask reads this link back.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapTaskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapTaskRef = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapTask() {
            return bitmapTaskRef.get();
        }
    }

    private static BitmapWorkerTask getTask(ViewableAdapter.IconHolder imageView) {
        BitmapWorkerTask task = null;
        if (imageView != null) {
            final Drawable drawable = imageView.getIconDrawable();
            if (drawable instanceof AsyncDrawable) {
                task = ((AsyncDrawable) drawable).getBitmapTask();
            }
        }
        return task;
    }

    /**
     * Returns true when the caller should start a new task: either the holder has no task, or it
     * has a task for other data, which is then cancelled with interruption. Returns false when
     * equal data is already loading, for example when the same request is bound again.
     */
    public static boolean cancelPotentialWork(Object data, ViewableAdapter.IconHolder imageView) {
        boolean cancel = true;
        final BitmapWorkerTask bitmapWorkerTask = getTask(imageView);

        if (bitmapWorkerTask != null) {
            Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                cancel = false; // The same work is already in progress
            }
        }

        return cancel;
    }

    /**
     * Read by workers and deliverResult to abandon work and drop results.
     */
    private boolean stopped = false;
    protected boolean paused = false;
    private final Object pauseLock = new Object();

    /**
     * Runs one command, ids[0], on a background thread; extra ids are ignored. Commands go through
     * execute, so on AsyncTask's default serial executor they run one after another in submission
     * order.
     */
    protected class ControlTask extends AsyncTask<Integer, Void, Void> {
        protected Void runCommand(Integer... ids) {
            int id = ids[0];
            // Ids other than these five fall through and do nothing.
            switch (id) {
                case FLUSH:
                    flushCache();
                    break;
                case TRIM:
                    trimCache();
                    break;
                case STOP:
                    onStop();
                    break;
                case PAUSE:
                    onPause();
                    break;
                case CLOSE:
                    close();
                    break;
            }

            return null;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            return runCommand(params);
        }
    }

    protected void onStop() {
        if (cache != null) {
            cache.stop();
        }
    }

    protected void onPause() {
        if (cache != null) {
            cache.pause();
        }
    }

    /**
     * The write lock waits for any worker holding the read lock. Once cache is null, later loads
     * neither read from nor write to a cache.
     */
    protected void close() {
        cacheLock.writeLock().lock();
        try {
            if (cache != null) {
                cache.close();
                cache = null;
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    public void pause() {
        ControlTask task = new ControlTask();
        task.execute(PAUSE);
    }

    /**
     * After CLOSE runs, every loadBitmap call decodes again, because the cache is gone.
     */
    public void destroy() {
        ControlTask task = new ControlTask();
        task.execute(CLOSE);
    }

    /**
     * Command ids handled by runCommand; only FLUSH is visible to subclasses, which AppIconLoader
     * uses after swapping its cache.
     */
    protected static final int FLUSH = 0x0000001;
    private static final int TRIM = 0x0000004;
    private static final int CLOSE = 0x0000003;
    private static final int STOP = 0x0000000;
    private static final int PAUSE = 0x0000002;
}
