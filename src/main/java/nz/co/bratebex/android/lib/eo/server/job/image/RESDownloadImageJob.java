/*
 * Picks and runs the download job for one kind of image. The caller stores a DownloadConfig in the
 * bundle under "item". execute reads that config's ImageType, creates a fresh instance of the
 * mapped job class by reflection, and runs it with the same context, bundle and handler, so the
 * delegate reads its own config from the same key. Any exception is logged and turned into a null
 * result.
 */
package nz.co.bratebex.android.lib.eo.server.job.image;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.Serializable;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

public final class RESDownloadImageJob extends RESServerRequestJob<File> {

    /**
     * Serializable so it can travel in a Bundle under "item". Each implementation names the
     * ImageType whose job knows how to handle it.
     */
    public interface DownloadConfig extends Serializable {
        ImageType getImageType();
    }

    /**
     * Maps each image kind to the job class that performs its download.
     */
    public enum ImageType {

        AD_IMAGE(RESDownloadAdImageJob.class),

        AGENT_IMAGE(RESDownloadAgentImageJob.class),

        AGENT_LOGO(RESDownloadAgentLogoJob.class),

        PROPERTY_IMAGE(RESDownloadPropertyImageJob.class),

        WESTPAC_CONTACT_IMAGE(RESDownloadWestpacContactImageJob.class);

        private final Class<? extends JSABackgroundJob<File>> mJobClass;

        private ImageType(
                Class<? extends JSABackgroundJob<File>> jobClass) {
            mJobClass = jobClass;
        }

        public Class<? extends JSABackgroundJob<File>> getJobClass() {
            return mJobClass;
        }
    }

    @Override
    public File execute(
            Context a_context,
            Bundle a_bundleParams,
            Handler a_handlerUiThread)
            throws Exception {

        // A missing "item" entry gives null here, so the next line throws.
        DownloadConfig defaultConfig = (DownloadConfig) a_bundleParams
                .getSerializable("item");

        ImageType imageType = defaultConfig.getImageType();
        // Class.newInstance needs an accessible no-argument constructor, and it builds a new job
        // on every call.
        JSABackgroundJob<File> job = (JSABackgroundJob<File>) imageType.getJobClass()
                .newInstance();

        return JSABackgroundJob.Helper.execute(job, a_context, a_bundleParams,
                a_handlerUiThread);
    }

    @Override
    public File handleException(
            Context a_context,
            Bundle a_bundleParams,
            Exception a_exception,
            Handler a_handlerUiThread) {

        // Every failure is logged and reported to the caller as a null file.
        JSALogUtil.e("error in " + this.getClass().getSimpleName(), a_exception);

        return null;
    }
}
