/*
 * Downloads a listing photo scaled to requested bounds and caches it on disk, with one image-table
 * row per cached file. execute first asks getAcceptableImage for a cached row with the same image
 * url whose file still decodes and meets the minimum size. Only when there is none does it
 * download to a randomly named file, insert a row, and rename the file to "<row id>.jpg".
 * getFileLocationFromDatabaseId ties row ids to file paths for both the lookup and the download,
 * so both must use it.
 */
package nz.co.bratebex.android.lib.eo.server.job.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbImage;
import nz.co.bratebex.android.lib.eo.database.RESDbImage.Image;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob.DownloadConfig;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob.ImageType;

public final class RESDownloadPropertyImageJob extends
        RESServerRequestJob<File> {

    /**
     * The url is required. Width and height are minimum bounds, either of which may be null. The
     * crop ratio is set only by the second constructor.
     */
    public static final class Config implements DownloadConfig {

        private static final long serialVersionUID = 5684652081584970748L;
        private final String mUrl;
        private final String mListingId;
        private final Integer mWidth;
        private final Integer mHeight;
        private final Integer mCropRatioWidth;
        private final Integer mCropRatioHeight;

        /**
         * Leaves the crop ratio null, so this config never equals one built with a crop ratio.
         */
        public Config(
                String a_url,
                Integer a_widthMinimum,
                Integer a_heightMinimum,
                String a_listingId) {

            if (a_url == null) {
                throw new IllegalArgumentException();
            }

            mUrl = a_url;
            mListingId = a_listingId;
            mWidth = a_widthMinimum;
            mHeight = a_heightMinimum;
            mCropRatioWidth = null;
            mCropRatioHeight = null;
        }

        public Config(
                String a_url,
                Integer a_widthMinimum,
                Integer a_heightMinimum,
                int a_cropRatioWidth,
                int a_cropRatioHeight,
                String a_listingId) {

            if (a_url == null) {
                throw new IllegalArgumentException();
            }

            mUrl = a_url;
            mListingId = a_listingId;
            mWidth = a_widthMinimum;
            mHeight = a_heightMinimum;
            mCropRatioWidth = a_cropRatioWidth;
            mCropRatioHeight = a_cropRatioHeight;
        }

        @Override
        public int hashCode() {

            // Sums the hashes of the same six fields that equals compares, which keeps hashCode
            // consistent with equals.
            return JSAHashUtil.safeHashCode(mUrl)
                    + JSAHashUtil.safeHashCode(mListingId)
                    + JSAHashUtil.safeHashCode(mWidth)
                    + JSAHashUtil.safeHashCode(mHeight)
                    + JSAHashUtil.safeHashCode(mCropRatioWidth)
                    + JSAHashUtil.safeHashCode(mCropRatioHeight);
        }

        @Override
        public boolean equals(
                Object a_object) {

            // A null argument fails the instanceof test, so it returns false before any field is
            // read.
            if (!(a_object instanceof Config)) {
                return false;
            }

            if (this == a_object) {
                return true;
            }

            Config config = (Config) a_object;
            return JSAObjectUtil.equals(mUrl, config.mUrl)
                    && JSAObjectUtil.equals(mListingId, config.mListingId)
                    && JSAObjectUtil.equals(mWidth, config.mWidth)
                    && JSAObjectUtil.equals(mHeight, config.mHeight)
                    && JSAObjectUtil.equals(mCropRatioWidth,
                            config.mCropRatioWidth)
                    && JSAObjectUtil.equals(mCropRatioHeight,
                            config.mCropRatioHeight);
        }

        @Override
        public ImageType getImageType() {
            return ImageType.PROPERTY_IMAGE;
        }

    }

    @Override
    public File execute(
            Context a_context,
            Bundle a_bundleParams,
            Handler a_handlerUiThread)
            throws Exception {

        SQLiteDatabase db = RESApplicationBase.getDbHelperBase()
                .getWritableDatabase();

        // The bundle must hold this class's Config under "item", or the cast throws.
        Config config = (Config) a_bundleParams.getSerializable("item");
        String url = config.mUrl;
        String imageId = config.mListingId;
        Integer width = config.mWidth;
        Integer height = config.mHeight;

        // Missing bounds become empty text. For example, width 800 with height null gives "800x",
        // and 800 by 600 gives "800x600".
        String boundsRect = (width == null ? "" : width) + "x"
                + (height == null ? "" : height);

        // For listing id 123, url "abc" and bounds 800x600, the path ends in
        // "listings/123/abc.scale.800x600.jpg".
        String downloadUrl = "http://images16.property-site.example/listings/" + imageId + "/"
                + url + ".scale." + boundsRect + ".jpg";

        // If both were null the bounds text would be just "x". The check runs before any cache
        // lookup or network work.
        if (width == null && height == null) {
            throw new Exception("both width and height cannot be null");
        }

        File downloadFile;

        // The cache is matched on the image url only. The listing id plays no part in the match.
        Image acceptableImage = getAcceptableImage(url, width, height);
        if (acceptableImage != null) {
            downloadFile =
                    new File(getFileLocationFromDatabaseId(acceptableImage.id));
        }
        else {
            // The random name keeps an unfinished download apart from the id-named files that the
            // cache lookup reads.
            downloadFile =
                    new File(JSAFileUtil.buildPath(RESApplicationBase
                            .getPropertyImagesFolder(), UUID.randomUUID() + ".jpg"));
            JSAFileDownloader fileDownloader = new JSAFileDownloader();
            fileDownloader.setUsePartFile(true);
            boolean success =
                    fileDownloader.download(downloadUrl, downloadFile);

            if (!success) {
                throw new Exception("error downloading property image file");
            }

            // The row stores the requested width and height, which may be null. getAcceptableImage
            // fills those from the decoded file later. A row id of -1 is treated as a failed
            // insert.
            int inserted = (int) RESApplicationBase.getDbHelperBase()
                    .getDbImage().insertItemReturningRowId(
                            new Image(url, width, height), db);
            if (inserted == -1) {
                throw new Exception(
                        "error inserting property image into database");
            }

            // If the rename fails, the row stays but has no file at its path. getAcceptableImage
            // then drops it, because the file does not exist.
            if (!downloadFile.renameTo(new File(
                    getFileLocationFromDatabaseId(inserted)))) {
                throw new Exception("error renaming property image file");

            }

            // renameTo leaves the File object's path unchanged, so a new File is built for the
            // id-based path.
            downloadFile =
                    new File(getFileLocationFromDatabaseId(inserted));
        }

        return downloadFile;
    }

    /**
     * Returns a cached row whose file is usable and big enough, or null, which makes execute
     * download a new copy.
     */
    private static Image getAcceptableImage(
            String a_imageUrl,
            Integer a_widthMinimum,
            Integer a_heightMinimum) {

        // With no images folder there are no file paths to check, so the cache is skipped.
        if (RESApplicationBase.getPropertyImagesFolder() == null
                || a_imageUrl == null) {
            return null;
        }

        SQLiteDatabase db = RESApplicationBase.getDbHelperBase()
                .getReadableDatabase();
        List<Image> matching = RESApplicationBase
                .getDbHelperBase()
                .getDbImage()
                .getSelectedItems("image_url", a_imageUrl, db, true);
        if (matching.size() == 0) {
            return null;
        }

        matching = JSAArrayUtil
                .filter(
                        matching,
                        new JSAArrayUtil.FilterFunction<RESDbImage.Image>() {

                            @Override
                            public boolean filter(
                                    Image a_item) {

                                // Drops rows whose file is missing, empty, or cannot be decoded as
                                // an image. The loop below relies on this, because it reads
                                // dimensions without a null check.
                                File file = new File(
                                        getFileLocationFromDatabaseId(a_item.id));
                                if (!file.exists() || file.length() == 0
                                        || JSAImageUtil.getImageDimensions(
                                                file) == null) {
                                    return false;
                                }

                                return true;
                            }
                        });
        if (matching.size() == 0) {
            return null;
        }

        // populate undefined width and height attributes
        for (Image image : matching) {
            File imageFile = new File(getFileLocationFromDatabaseId(image.id));
            JSATuple<Integer, Integer> bounds = JSAImageUtil
                    .getImageDimensions(imageFile);
            // Only stored nulls are replaced, and only on these in-memory objects. Nothing is
            // written back to the database.
            if (image.width == null) {
                image.width = bounds.getA();
            }
            if (image.height == null) {
                image.height = bounds.getB();
            }
        }

        // sort by width
        Collections.sort(matching, new Comparator<Image>() {

            @Override
            public int compare(
                    Image t1,
                    Image t2) {

                // Every width is non-null here because of the fill loop above.
                return JSAIntegerUtil.compareTo(t1.width, t2.width);
            }
        });

        // if arguments provided, find first image that meets criteria
        if (a_widthMinimum != null || a_heightMinimum != null) {
            for (Image image : matching) {
                // Example: cached widths 400, 800 and 1200 with a minimum width of 700. The 400 is
                // skipped, and 800 is returned unless its height is below the height minimum, in
                // which case 1200 is checked.
                if (a_widthMinimum != null && image.width < a_widthMinimum) {
                    continue;
                }
                if (a_heightMinimum != null
                        && image.height < a_heightMinimum) {
                    continue;
                }
                return image;
            }
            // No cached copy is large enough, so the caller downloads a new one.
            return null;
        }

        // otherwise return the largest image
        else {
            // Not reached from execute, which rejects the case where both bounds are null before
            // the lookup.
            return matching.get(matching.size() - 1);
        }
    }

    /**
     * Builds "<property images folder>/<id>.jpg". For example, row 42 maps to "42.jpg" in that
     * folder.
     */
    public static String getFileLocationFromDatabaseId(
            int a_id) {

        return JSAFileUtil.buildPath(RESApplicationBase
                .getPropertyImagesFolder(), a_id + ".jpg");
    }
}
