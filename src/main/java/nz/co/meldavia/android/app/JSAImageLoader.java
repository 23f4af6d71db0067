package nz.co.meldavia.android.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import nz.co.meldavia.android.background.JSABackgroundJob;

/**
 * Loads images into ImageViews. A load names a job item; a job turns the item into a local file
 * off the UI thread, the file is decoded there too, and the bitmap is set on the UI thread.
 * Each view remembers the item it should show (desired) and the item it shows (applied), so a
 * view that is given another item, or unloaded, drops the bitmap of a load still under way.
 */
public final class JSAImageLoader {

	private JSAImageLoader() {
	}

	/**
	 * Told about the loads of an item into a target; all calls come on the UI thread.
	 *
	 * @param <T> the job item
	 */
	public static interface ImageLoadListener<T> {

		/**
		 * The item was asked for: the target now waits for it.
		 */
		public void onDesiredJobItemSet(T jobItem, Object target);

		/**
		 * The item's bitmap is now on the target.
		 */
		public void onAppliedJobItemSet(T jobItem, Object target);

		/**
		 * The item's bitmap was set on the target; called after onAppliedJobItemSet.
		 */
		public void onBitmapSet(T jobItem, Object target, Bitmap bitmap);

		/**
		 * The item could not be loaded; the target keeps its default image.
		 */
		public void onFailure(T jobItem, Object target);
	}

	/**
	 * An ImageLoadListener that does nothing; override the calls needed.
	 */
	public static class SimpleImageLoadListener<T> implements ImageLoadListener<T> {

		@Override
		public void onDesiredJobItemSet(T jobItem, Object target) {
		}

		@Override
		public void onAppliedJobItemSet(T jobItem, Object target) {
		}

		@Override
		public void onBitmapSet(T jobItem, Object target, Bitmap bitmap) {
		}

		@Override
		public void onFailure(T jobItem, Object target) {
		}
	}

	/**
	 * Decodes a loaded file and sets the bitmap on an ImageView. The desired and applied items are
	 * kept per view, not per handler, so any handler reads them.
	 */
	public static class FileImageViewImageLoadHandler<T> {

		private static final Map<ImageView, Object> sDesiredJobItems = new WeakHashMap<ImageView, Object>();
		private static final Map<ImageView, Object> sAppliedJobItems = new WeakHashMap<ImageView, Object>();

		public FileImageViewImageLoadHandler() {
		}

		/**
		 * @return the item the view waits for or shows, or null
		 */
		@SuppressWarnings("unchecked")
		public T getDesiredJobItem(ImageView imageView) {
			synchronized (sDesiredJobItems) {
				return (T) sDesiredJobItems.get(imageView);
			}
		}

		/**
		 * @return the item whose bitmap the view shows, or null
		 */
		@SuppressWarnings("unchecked")
		public T getAppliedJobItem(ImageView imageView) {
			synchronized (sAppliedJobItems) {
				return (T) sAppliedJobItems.get(imageView);
			}
		}

		void setDesiredJobItem(ImageView imageView, T jobItem) {
			synchronized (sDesiredJobItems) {
				sDesiredJobItems.put(imageView, jobItem);
			}
		}

		void setAppliedJobItem(ImageView imageView, T jobItem) {
			synchronized (sAppliedJobItems) {
				sAppliedJobItems.put(imageView, jobItem);
			}
		}

		/**
		 * Decodes the file; called off the UI thread.
		 *
		 * @return the bitmap, or null when the file is no image
		 */
		public Bitmap getBitmap(T jobItem, File file) throws Exception {
			return BitmapFactory.decodeFile(file.getPath());
		}

		/**
		 * Sets the bitmap on the view; called on the UI thread.
		 *
		 * @param loadTime how many milliseconds the load took, 0 for a bitmap from memory
		 */
		protected void setBitmap(ImageView imageView, Bitmap bitmap, long loadTime) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Cross-fades from the view's current image to the loaded bitmap, for loads slow enough to
	 * have gone to the network.
	 */
	public static class FileCrossFadeImageViewImageLoadHandler<T> extends FileImageViewImageLoadHandler<T> {

		private final long mCacheNetworkDelay;
		private final long mAnimationDelay;

		/**
		 * @param cacheNetworkDelay loads that take up to this many milliseconds count as served
		 *            from the cache and show at once
		 * @param animationDelay how many milliseconds the cross-fade of a slower load lasts; 0
		 *            shows every bitmap at once
		 */
		public FileCrossFadeImageViewImageLoadHandler(long cacheNetworkDelay, long animationDelay) {
			super();
			mCacheNetworkDelay = cacheNetworkDelay;
			mAnimationDelay = animationDelay;
		}

		@Override
		protected void setBitmap(ImageView imageView, Bitmap bitmap, long loadTime) {
			if (mAnimationDelay > 0 && loadTime > mCacheNetworkDelay) {
				Drawable from = imageView.getDrawable();
				if (from == null) {
					from = new ColorDrawable(Color.TRANSPARENT);
				}
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] { from, new BitmapDrawable(imageView.getResources(), bitmap) });
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);
				transition.startTransition((int) mAnimationDelay);
			} else {
				super.setBitmap(imageView, bitmap, loadTime);
			}
		}
	}

	/**
	 * Loads job items into ImageViews through a job that returns the item's file. The job is
	 * created through its public no-argument constructor and run with a bundle that holds the item
	 * under "item". Loads are started and unloaded on the UI thread.
	 *
	 * @param <T> the job item
	 */
	public static class FileImageLoader<T extends Serializable> {

		private static final String TAG = "JSAImageLoader";

		private final Context mContext;
		private final Class<? extends JSABackgroundJob<File>> mJobClass;
		private final Handler mUiThreadHandler;
		/** Bitmaps of the loads that asked to be kept in memory, by item */
		private final LruCache<T, Bitmap> mMemoryCache;
		private final Map<ImageView, Integer> mDefaultImages = new WeakHashMap<ImageView, Integer>();
		/** The load under way for each view */
		private final Map<ImageView, Load> mLoads = new WeakHashMap<ImageView, Load>();
		private boolean mLogging;

		/**
		 * @param context the context the jobs run in
		 * @param jobClass the job that turns an item into a file
		 */
		public FileImageLoader(Context context, Class<? extends JSABackgroundJob<File>> jobClass) {
			mContext = context.getApplicationContext();
			mJobClass = jobClass;
			mUiThreadHandler = new Handler(Looper.getMainLooper());
			mMemoryCache = new LruCache<T, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(T key, Bitmap value) {
					return value.getByteCount();
				}
			};
		}

		/**
		 * @param logging true to log each load
		 */
		public void setLogging(boolean logging) {
			mLogging = logging;
		}

		/**
		 * Sets the image the view shows while it has no loaded bitmap: while loading, after a
		 * failure and once unloaded. It shows at once unless the view shows a loaded bitmap.
		 */
		public void setDefaultImage(ImageView imageView, int drawableRes) {
			mDefaultImages.put(imageView, drawableRes);
			if (new FileImageViewImageLoadHandler<T>().getAppliedJobItem(imageView) == null) {
				imageView.setImageResource(drawableRes);
			}
		}

		/**
		 * Loads the item into the view.
		 *
		 * @param cacheInMemory true to keep the bitmap in memory, so a later load of the item
		 *            shows at once
		 */
		public void loadImage(T jobItem, ImageView imageView, boolean cacheInMemory) {
			loadImage(jobItem, imageView, new FileImageViewImageLoadHandler<T>(), cacheInMemory, null, true);
		}

		/**
		 * Loads the item into the view and tells the listener, which is held weakly.
		 */
		public void loadImage(T jobItem, ImageView imageView, ImageLoadListener<T> listener, boolean cacheInMemory) {
			loadImage(jobItem, imageView, new FileImageViewImageLoadHandler<T>(), cacheInMemory, listener, true);
		}

		/**
		 * Loads the item into the view, cross-fading it in when the load took longer than
		 * cacheNetworkDelay, and tells the listener, which is held weakly.
		 *
		 * @param animationDelay how many milliseconds the cross-fade lasts
		 */
		public void loadImage(T jobItem, ImageView imageView, ImageLoadListener<T> listener, boolean cacheInMemory, long cacheNetworkDelay, long animationDelay) {
			loadImage(jobItem, imageView, new FileCrossFadeImageViewImageLoadHandler<T>(cacheNetworkDelay, animationDelay), cacheInMemory, listener, true);
		}

		/**
		 * Loads the item into the view through the given handler. Asking again for the item the
		 * view already waits for or shows changes nothing but the listener. Otherwise the view
		 * shows the item at once when it is in memory, or else its default image until the load
		 * ends.
		 *
		 * @param listener told about the load; may be null
		 * @param weaklyReferenceListener true to hold the listener weakly, so the caller keeps it
		 */
		public void loadImage(T jobItem, ImageView imageView, FileImageViewImageLoadHandler<T> loadHandler, boolean cacheInMemory, ImageLoadListener<T> listener, boolean weaklyReferenceListener) {
			if (jobItem.equals(loadHandler.getDesiredJobItem(imageView))) {
				Load load = mLoads.get(imageView);
				if (load != null) {
					load.setListener(listener, weaklyReferenceListener);
				}
				return;
			}
			Load load = new Load(jobItem, imageView, loadHandler, cacheInMemory);
			load.setListener(listener, weaklyReferenceListener);
			mLoads.put(imageView, load);
			loadHandler.setDesiredJobItem(imageView, jobItem);
			loadHandler.setAppliedJobItem(imageView, null);
			if (listener != null) {
				listener.onDesiredJobItemSet(jobItem, imageView);
			}
			Bitmap bitmap = cacheInMemory ? mMemoryCache.get(jobItem) : null;
			if (bitmap != null) {
				log("from memory", jobItem);
				load.finish(bitmap, 0L);
			} else {
				showDefaultImage(imageView);
				AsyncTask.THREAD_POOL_EXECUTOR.execute(load);
			}
		}

		/**
		 * Forgets the view's item and any load under way for it, and shows its default image. A row
		 * without an image view (a heading row) passes null: there is nothing to show then.
		 */
		public void unloadTarget(ImageView imageView) {
			mLoads.remove(imageView);
			FileImageViewImageLoadHandler<T> loadHandler = new FileImageViewImageLoadHandler<T>();
			loadHandler.setDesiredJobItem(imageView, null);
			loadHandler.setAppliedJobItem(imageView, null);
			showDefaultImage(imageView);
		}

		private void showDefaultImage(ImageView imageView) {
			Integer drawableRes = mDefaultImages.get(imageView);
			if (drawableRes != null) {
				imageView.setImageResource(drawableRes);
			} else if (imageView != null) {
				imageView.setImageDrawable(null);
			}
		}

		private void log(String message, T jobItem) {
			if (mLogging) {
				Log.d(TAG, message + ": " + jobItem);
			}
		}

		/**
		 * One load of an item into a view: runs the job and decodes off the UI thread, then
		 * finishes on it.
		 */
		private final class Load implements Runnable {

			private final T mJobItem;
			private final ImageView mImageView;
			private final FileImageViewImageLoadHandler<T> mLoadHandler;
			private final boolean mCacheInMemory;
			private final long mStartTime = SystemClock.elapsedRealtime();
			private ImageLoadListener<T> mListener;
			private WeakReference<ImageLoadListener<T>> mWeakListener;

			Load(T jobItem, ImageView imageView, FileImageViewImageLoadHandler<T> loadHandler, boolean cacheInMemory) {
				mJobItem = jobItem;
				mImageView = imageView;
				mLoadHandler = loadHandler;
				mCacheInMemory = cacheInMemory;
			}

			void setListener(ImageLoadListener<T> listener, boolean weaklyReferenceListener) {
				mListener = weaklyReferenceListener ? null : listener;
				mWeakListener = weaklyReferenceListener ? new WeakReference<ImageLoadListener<T>>(listener) : null;
			}

			private ImageLoadListener<T> getListener() {
				return (mWeakListener != null) ? mWeakListener.get() : mListener;
			}

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					Bundle bundle = new Bundle();
					bundle.putSerializable("item", mJobItem);
					File file = JSABackgroundJob.Helper.execute(mJobClass.newInstance(), mContext, bundle, mUiThreadHandler);
					if (file != null) {
						bitmap = mLoadHandler.getBitmap(mJobItem, file);
					}
				} catch (Exception exception) {
					Log.w(TAG, "loading " + mJobItem + " failed", exception);
				}
				final Bitmap loaded = bitmap;
				mUiThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						// A view given another item, or unloaded, no longer waits for this one.
						if (mLoads.get(mImageView) == Load.this) {
							finish(loaded, SystemClock.elapsedRealtime() - mStartTime);
						}
					}
				});
			}

			/**
			 * Sets the bitmap on the view, or with none, fails the load; on the UI thread.
			 */
			void finish(Bitmap bitmap, long loadTime) {
				mLoads.remove(mImageView);
				ImageLoadListener<T> listener = getListener();
				if (bitmap != null) {
					log("loaded", mJobItem);
					if (mCacheInMemory) {
						mMemoryCache.put(mJobItem, bitmap);
					}
					mLoadHandler.setBitmap(mImageView, bitmap, loadTime);
					mLoadHandler.setAppliedJobItem(mImageView, mJobItem);
					if (listener != null) {
						listener.onAppliedJobItemSet(mJobItem, mImageView);
						listener.onBitmapSet(mJobItem, mImageView, bitmap);
					}
				} else {
					log("failed", mJobItem);
					// With no desired item the view is no longer loading, and a later load of
					// the same item tries again.
					mLoadHandler.setDesiredJobItem(mImageView, null);
					if (listener != null) {
						listener.onFailure(mJobItem, mImageView);
					}
				}
			}
		}
	}
}
