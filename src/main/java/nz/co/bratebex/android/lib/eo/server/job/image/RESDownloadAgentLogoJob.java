/*
 * Downloads an agent logo for a URL into the agent logo folder, following the same steps as
 * RESDownloadAgentImageJob: look up the image table row for the URL, and return <id>.jpg if it
 * exists and is non-empty. Otherwise insert a row if needed and download the URL with a scaling
 * suffix. Both jobs use the same table and the same image_url lookup, so a URL already recorded by
 * one gets the same id in the other's folder. The lookup here is private to this job.
 */
package nz.co.bratebex.android.lib.eo.server.job.image;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.util.List;

import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.database.RESDbImage;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

public final class RESDownloadAgentLogoJob
extends RESServerRequestJob<File> {

    //----
    // constants
    //----
    private static final int MAX_IMAGE_WIDTH = 250;

    //----
    // download config
    //----
    public static final class Config
    implements RESDownloadImageJob.DownloadConfig {

        private static final long serialVersionUID = -374100040733955575L;

        /**
         * equals and hashCode compare only this URL, so two configs for the same logo are equal.
         */
        private String mUrl;

        public Config(String thumbnailUrl) {
            mUrl = thumbnailUrl;
        }

        @Override
        public int hashCode() {
            return JSAHashUtil.safeHashCode(mUrl);
        }

        @Override
        public boolean equals(Object thatObject) {
            boolean result;
            if (!(thatObject instanceof Config)) {
                result = false;
            } else {
                Config that = (Config) thatObject;
                result = JSAObjectUtil.equals(this.mUrl, that.mUrl);
            }
            return result;
        }

        @Override
        public RESDownloadImageJob.ImageType getImageType() {
            return RESDownloadImageJob.ImageType.AGENT_LOGO;
        }
    }

    @Override
    public File execute(Context theContext, Bundle theBundle, Handler theUiThreadHandler)
    throws Exception {
        final File result;
        SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getWritableDatabase();
        Config config = (Config) theBundle.getSerializable("item");
        String url = config.mUrl;

        // check image is already downloaded
        String existingFileLocation = getFileLocationFromUrl(url);
        // An empty file is treated as absent, and the download below overwrites it at the same
        // location.
        if (existingFileLocation != null
        && new File(existingFileLocation).exists()
        && new File(existingFileLocation).length() != 0) {
            result = new File(existingFileLocation);
        } else {
            // determine width to load
            final int loadWidth = Math.min(MAX_IMAGE_WIDTH, JSADimensionUtil.getDefaultDisplayWidth(theContext) / 2);

            // load thumbnail via url, with request parameters for size
            String requestExtension = ".scale." + loadWidth + "x" + Math.round(loadWidth * 1.2) + ".jpg";

            // add row to database if new
            if (existingFileLocation == null) {
                // The new row is read back to learn its id; a failed download below leaves the row
                // in place, so the next attempt goes straight to downloading.
                RESApplicationBase.getDbHelperBase().getDbImage().insertItem(new RESDbImage.Image(url, loadWidth, null), db);
                existingFileLocation = getFileLocationFromUrl(url);
            }

            // download file
            JSAFileDownloader fileDownloader = new JSAFileDownloader();
            fileDownloader.setUsePartFile(true);
            boolean downloadSuccess = fileDownloader.download(url + requestExtension, new File(existingFileLocation));
            if (!downloadSuccess) {
                throw new Exception("error downloading agent logo");
            }

            // return downloaded file
            result = new File(existingFileLocation);
        }

        return result;
    }

    private static String getFileLocationFromUrl(String url) {
        SQLiteDatabase db = RESApplicationBase.getDbHelperBase().getReadableDatabase();
        List<RESDbImage.Image> existingImages = RESApplicationBase.getDbHelperBase().getDbImage().getSelectedItems("image_url", url, db, true);
        // Returns null when no row matches, which execute takes as the cue to insert one;
        // otherwise the first matching row's id names the file.
        return existingImages == null || existingImages.size() == 0 ? null : JSAFileUtil.buildPath(RESApplicationBase.getAgentLogoFolder(), existingImages.get(0).id + ".jpg");
    }

}
