/*
 * Downloads a contact image from a full URL and caches it in the contact images folder. The file
 * name is the MD5 hex of the URL, so the same URL always maps to the same file. If that file
 * already exists, execute returns it without any network call. Otherwise it downloads to that path
 * and throws when the download fails.
 */
package nz.co.bratebex.android.lib.eo.server.job.image;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob.DownloadConfig;
import nz.co.bratebex.android.lib.eo.server.job.image.RESDownloadImageJob.ImageType;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class RESDownloadWestpacContactImageJob extends
        RESServerRequestJob<File> {

    public static final class Config implements DownloadConfig {

        private static final long serialVersionUID = 1013765386148339367L;

        private String mUrl;

        public Config(
                String a_url) {

            mUrl = a_url;
        }

        @Override
        public int hashCode() {

            // Hash and equality depend only on the URL, matching the file-naming rule in execute.
            return JSAHashUtil.safeHashCode(mUrl);
        }

        @Override
        public boolean equals(
                Object a_object) {

            if (!(a_object instanceof Config)) {
                return false;
            }

            Config config = (Config) a_object;
            return JSAObjectUtil.equals(mUrl, config.mUrl);
        }

        @Override
        public ImageType getImageType() {
            return ImageType.WESTPAC_CONTACT_IMAGE;
        }
    }

    @Override
    public File execute(
            Context a_context,
            Bundle a_bundleParams,
            Handler a_handlerUiThread)
            throws Exception {

        Config config = (Config) a_bundleParams.getSerializable("item");
        String url = config.mUrl;
        // commons-codec turns the 16-byte MD5 digest into 32 lowercase hex characters, which form
        // the cache file name.
        String imageHash =
                new String(Hex.encodeHex(DigestUtils.md5(url)));

        File file = new File(JSAFileUtil.buildPath(
                RESApplicationBase.getContactImagesFolder(), imageHash + ".jpg"));
        // Only existence is checked. Any file already at this path is returned as it is.
        if (!file.exists()) {
            JSAFileDownloader downloader = new JSAFileDownloader();
            downloader.setUsePartFile(true);
            boolean success = downloader.download(url, file);
            if (!success) {
                throw new Exception(
                        "error downloading westpac contact image file");
            }
        }

        return file;
    }

}
