/*
 * Loads images into ImageViews through a file-based loader driven by download configs. Each public
 * method builds the config for one kind of image (ad section, agent photo, agent logo, property
 * photo, contact photo) and passes it to the inherited loadImage. It does nothing when the view or
 * URL is null. The cropping property variant adds a handler that decodes the downloaded file and
 * crops it to a width:height ratio, and it can ask a PersistImageListener whether to fade the
 * image in. isImageLoading compares the config a view wants with the one it last received.
 */
package nz.co.bratebex.android.lib.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nz.co.meldavia.android.app.JSAImageLoader;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadAdImageJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadAgentImageJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadAgentLogoJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadPropertyImageJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadWestpacContactImageJob;

public class RESImageLoader extends JSAImageLoader.FileImageLoader<RESDownloadImageJob.DownloadConfig>
{
	//////////////////////////////
	// constants
	//////////////////////////////
	private static final boolean DEBUG = false;

	//////////////////////////////
	// constructor
	//////////////////////////////
	public RESImageLoader (Context context)
	{
		super (context, RESDownloadImageJob.class);
		// Logging follows the DEBUG constant, so it stays off unless that constant is changed.
		setLogging (DEBUG);
	}

	//////////////////////////////
	// public apis
	//////////////////////////////
	public void loadAdImage (ImageView imageView, String section)
	{
		// Only the view is checked here; a null section is still passed into the config.
		if (imageView != null)
		{
			RESDownloadAdImageJob.Config config = new RESDownloadAdImageJob.Config (section);
			loadImage (config, imageView, false);
		}
	}

	public void loadAgentImage (ImageView imageView, String url)
	{
		loadAgentImage (imageView, url, null);
	}
	public void loadAgentImage (ImageView imageView, String url, JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig> imageLoadListener)
	{
		// If either argument is null the call does nothing, so no listener callback fires for it.
		if (imageView != null && url != null)
		{
			RESDownloadAgentImageJob.Config config = new RESDownloadAgentImageJob.Config (url);
			loadImage (config, imageView, imageLoadListener, false);
		}
	}

	public void loadAgentLogo (ImageView imageView, String url)
	{
		loadAgentLogo (imageView, url, null);
	}
	public void loadAgentLogo (ImageView imageView, String url, JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig> imageLoadListener)
	{
		if (imageView != null && url != null)
		{
			RESDownloadAgentLogoJob.Config config = new RESDownloadAgentLogoJob.Config (url);
			loadImage (config, imageView, imageLoadListener, false);
		}
	}

	public void loadPropertyImage (ImageView imageView, String url, Integer width, Integer height, String logDetails)
	{
		loadPropertyImage (imageView, url, width, height, logDetails, null);
	}
	public void loadPropertyImage (ImageView imageView, String url, Integer width, Integer height, String logDetails, JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig> imageLoadListener)
	{
		if (imageView != null && url != null)
		{
			RESDownloadPropertyImageJob.Config config = new RESDownloadPropertyImageJob.Config (url, width, height, logDetails);
			// Property images pass true for the final flag, where ads, agent images, logos and
			// contact images pass false.
			loadImage (config, imageView, imageLoadListener, true);
		}
	}
	public void loadPropertyImage (ImageView imageView, String url, Integer width, Integer height, String logDetails, JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig> imageLoadListener, long cacheNetworkDelay, long animationDelay)
	{
		if (imageView != null && url != null)
		{
			RESDownloadPropertyImageJob.Config config = new RESDownloadPropertyImageJob.Config(url, width, height, logDetails);
			// Same as the previous overload, except that it also passes both delays to loadImage
			// unchanged.
			loadImage (config, imageView, imageLoadListener, true, cacheNetworkDelay, animationDelay);
		}
	}

	public void loadPropertyImage (ImageView imageView, String url, Integer width, Integer height, int cropRatioWidth, int cropRatioHeight, String logDetails)
	{
		loadPropertyImage (imageView, url, width, height, cropRatioWidth, cropRatioHeight, logDetails, null);
	}
	public void loadPropertyImage (ImageView imageView, String url, Integer width, Integer height, int cropRatioWidth, int cropRatioHeight, String logDetails, JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig> imageLoadListener)
	{
		if (imageView != null && url != null)
		{
			RESDownloadPropertyImageJob.Config config = new RESDownloadPropertyImageJob.Config (url, width, height, cropRatioWidth, cropRatioHeight, logDetails);
			// Fade-in is the default, and only a PersistImageListener can turn it off, for a
			// config it has already recorded as desired or applied.
			boolean fadeIn = true;
			if (imageLoadListener instanceof PersistImageListener)
			{
				// This check runs before loadImage, so this request's own onDesiredJobItemSet
				// cannot mark the config first. For example, the first bind of a URL fades in, and
				// a later bind of the same config after it was recorded appears without fading.
				fadeIn = !((PersistImageListener) imageLoadListener).hasFadedInBefore (config);
			}
			// The crop ratio goes to the handler as well as to the config, because the handler
			// does the actual cropping after decoding.
			CropImageLoadHandler loadHandler = new CropImageLoadHandler (cropRatioWidth, cropRatioHeight, fadeIn);
			loadImage (config, imageView, loadHandler, false, imageLoadListener, false);
		}
	}

	public void loadWestpacContactImage (ImageView imageView, String url)
	{
		if (imageView != null && url != null)
		{
			RESDownloadWestpacContactImageJob.Config config = new RESDownloadWestpacContactImageJob.Config(url);
			loadImage (config, imageView, false);
		}
    }

    //////////////////////////////
    // public helpers
    //////////////////////////////
	public static boolean isImageLoading (ImageView imageView)
	{
		boolean isLoading = false;
		if (imageView == null)
		{
			// A null view throws IllegalArgumentException rather than returning false.
			throw new IllegalArgumentException ();
		}
		// The new handler serves only as an accessor for the desired and applied job items of the
		// view.
		JSAImageLoader.FileImageViewImageLoadHandler<RESDownloadImageJob.DownloadConfig> loadHandler = new JSAImageLoader.FileImageViewImageLoadHandler<RESDownloadImageJob.DownloadConfig> ();
		RESDownloadImageJob.DownloadConfig desiredItem = loadHandler.getDesiredJobItem (imageView);
		if (desiredItem != null)
		{
			RESDownloadImageJob.DownloadConfig appliedItem = loadHandler.getAppliedJobItem (imageView);
			// Loading means a desired item exists and differs from the applied one. Desired A with
			// applied null or B gives true, desired null gives false, and desired equal to applied
			// gives false.
			if (!JSAObjectUtil.equals (desiredItem, appliedItem))
			{
				isLoading = true;
			}
		}
		return isLoading;
	}

	//////////////////////////////
	// inner class
	//////////////////////////////
	public static final class PersistImageListener implements JSAImageLoader.ImageLoadListener<RESDownloadImageJob.DownloadConfig>
	{
		/**
		 * The synchronized wrapper serialises the add, remove and contains calls that reach this
		 * set from the callbacks and from hasFadedInBefore. Membership uses the config's equals
		 * and hashCode.
		 */
		private final Set<RESDownloadImageJob.DownloadConfig> mFadeOnceOnlyImages = Collections.synchronizedSet(new HashSet<RESDownloadImageJob.DownloadConfig>());
    	@Override
    	public void onBitmapSet (RESDownloadImageJob.DownloadConfig jobItem, Object target, Bitmap bitmapSet)
    	{
    	}
    	@Override
    	public void onDesiredJobItemSet (RESDownloadImageJob.DownloadConfig jobItem, Object target)
    	{
    		// A config counts as seen as soon as it is desired, before its bitmap arrives.
    		mFadeOnceOnlyImages.add (jobItem);
    	}
    	@Override
    	public void onAppliedJobItemSet (RESDownloadImageJob.DownloadConfig jobItem, Object target)
    	{
    		mFadeOnceOnlyImages.add (jobItem);
    	}
    	@Override
    	public void onFailure (RESDownloadImageJob.DownloadConfig jobItem, Object target)
    	{
    		// A failed load removes the config, so the next attempt for it fades in again.
    		mFadeOnceOnlyImages.remove (jobItem);
    	}

		public boolean hasFadedInBefore (RESDownloadImageJob.DownloadConfig jobItem)
		{
			return mFadeOnceOnlyImages.contains (jobItem);
		}
	}

	//////////////////////////////
	// inner class
	//////////////////////////////
	private static final class CropImageLoadHandler extends JSAImageLoader.FileCrossFadeImageViewImageLoadHandler<RESDownloadImageJob.DownloadConfig>
	{
		private final int mCropRatioWidth;
		private final int mCropRatioHeight;

		/**
		 * Defaults fadeIn to true.
		 */
		private CropImageLoadHandler (int cropRatioWidth, int cropRatioHeight)
		{
			this (cropRatioWidth, cropRatioHeight, true);
		}
		private CropImageLoadHandler (int cropRatioWidth, int cropRatioHeight, boolean fadeIn)
		{
			// With fadeIn false both timing arguments to the cross-fade parent are zero; with it
			// true they are 100 and 600.
			super (fadeIn ? 100L : 0L, fadeIn ? 600L : 0L);
			mCropRatioWidth = cropRatioWidth;
			mCropRatioHeight = cropRatioHeight;
		}

		@Override
		public Bitmap getBitmap (RESDownloadImageJob.DownloadConfig jobItem, File file) throws Exception
		{
			// The parent decodes the file first, and the crop works on that decoded bitmap. For
			// example, a 4:3 ratio gives a bitmap whose width and height are in the proportion
			// 4:3.
			Bitmap bitmap = super.getBitmap (jobItem, file);
			bitmap = JSABitmapUtil.cropBitmapToRatio (bitmap, mCropRatioWidth, mCropRatioHeight);
			return bitmap;
		}
	}
}
