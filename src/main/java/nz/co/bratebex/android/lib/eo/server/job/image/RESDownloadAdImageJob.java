/*
 * Fetches an ad for a named section. It builds a request URL from the model's format string and
 * the screen size, pulls the first link and image URL out of the response, and saves the image in
 * the ad images folder under the MD5 hex of its URL, downloading only if no such file exists. Two
 * static maps shared by all instances record, per section, when an ad was last obtained and which
 * file it used. A repeat request within five minutes returns that file without contacting the
 * server. Each success also registers the file and link with the application model; any unusable
 * response or failed download throws.
 */
package nz.co.bratebex.android.lib.eo.server.job.image;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.download.JSAFileDownloader;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.core.RESServerRequestJob;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;

public final class RESDownloadAdImageJob
extends RESServerRequestJob<File> {

    //----
    // constants
    //----
    private static final long MIN_REREQUEST_DELAY = 300000L;

    //----
    // instance
    //----
    private static Map<String, Long> sSectionRequestTimes = new HashMap<String, Long>();
    /**
     * Both maps are written only on success and always together. A failed request leaves the
     * previous time in place, and the file map holds an entry for every section in the time map.
     */
    private static Map<String, File> sSectionRequestFiles = new HashMap<String, File>();

    //----
    // methods
    //----
    public static final Bundle buildBundle(String section) {
        Bundle bundle = new Bundle();
        // The config goes under "item", the key execute reads back.
        bundle.putSerializable("item", new Config(section));
        return bundle;
    }

    //----
    // download config
    //----
    public static final class Config
    implements RESDownloadImageJob.DownloadConfig {
        private static final long serialVersionUID = -3121625571120606838L;

        /**
         * The section is the config's only identity: equals and hashCode use it alone, so two
         * configs for the same section are equal.
         */
        private String mSection;

        public Config(String section) {
            mSection = section;
        }

        @Override
        public int hashCode() {
            return JSAHashUtil.safeHashCode(mSection);
        }

        @Override
        public boolean equals(Object thatObject) {
            boolean result;
            if (!(thatObject instanceof Config)) {
                result = false;
            } else {
                Config that = (Config) thatObject;
                result = JSAObjectUtil.equals(this.mSection, that.mSection);
            }
            return result;
        }

        @Override
        public RESDownloadImageJob.ImageType getImageType() {
            return RESDownloadImageJob.ImageType.AD_IMAGE;
        }
    }

    //----
    // download executor job
    //----
    @Override
    public File execute(Context theContext, Bundle theBundle, Handler theUiThreadHandler)
    throws Exception {
        // decode config
        Config config = (Config) theBundle.getSerializable("item");
        String section = config.mSection;

        // determine whether we need to load a new image
        File result;
        final long currentTime = System.currentTimeMillis();
        // Example: if the last success was at 1,000,000 ms, a call at 1,200,000 (200 s later)
        // reuses the stored file. A call at 1,300,000 is exactly 300 s later, which satisfies >=
        // and triggers a new request.
        if (!sSectionRequestTimes.containsKey(section)
        || currentTime - sSectionRequestTimes.get(section) >= MIN_REREQUEST_DELAY) {
            // build ad request url
            String randomInt = String.format("%08d", (int) (Math.random() * 1E08));
            String randomEnc = String.format("%08d", (int) (Math.random() * 1E08));
            String urlString = String.format(RESApplicationBase.getApplicationModelBase().getAdhubFormatUrl(),
                                             section,
                                             getAdRequestSize(theContext),
                                             randomInt,
                                             randomEnc);

            // run get request
            HttpResponse httpResponse = get(urlString, true);
            if (httpResponse != null) {
                String response = unzip(httpResponse);

                // extract the link and image url
                Matcher linkMatcher = Pattern.compile("<a.*href=\"(\\S+)\"", Pattern.CASE_INSENSITIVE).matcher(response);
                Matcher imageUrlMatcher = Pattern.compile("<img.*src=\"(\\S+)\"", Pattern.CASE_INSENSITIVE).matcher(response);
                String link = linkMatcher.find() ? linkMatcher.group(1) : null;
                String imageUrl = imageUrlMatcher.find() ? imageUrlMatcher.group(1) : null;

                // if both extracted,
                // then use the cached file or download it
                if (link != null && imageUrl != null) {
                    // The file name is the 32-character hex MD5 of the image URL plus ".jpg". The
                    // same image URL always maps to the same file, even across sections.
                    String hash = new String(Hex.encodeHex(DigestUtils.md5(imageUrl)));
                    String fileName = hash + "." + "jpg";
                    File file = new File(JSAFileUtil.buildPath(RESApplicationBase.getAdImagesFolder(),
                                                               fileName));

                    // check file exists
                    if (file.exists()) {
                        sSectionRequestTimes.put(section, currentTime);
                        sSectionRequestFiles.put(section, file);
                        RESApplicationBase.getApplicationModelBase().addAdImage(section, file);
                        RESApplicationBase.getApplicationModelBase().addAdImageUrl(section, link);

                    } else {
                        // download file
                        JSAFileDownloader fileDownloader = new JSAFileDownloader();
                        fileDownloader.setUsePartFile(true);
                        boolean downloadSuccess = fileDownloader.download(imageUrl, file);

                        // if the download succeeded, cache the loaded file
                        if (downloadSuccess) {
                            sSectionRequestTimes.put(section, currentTime);
                            sSectionRequestFiles.put(section, file);
                            RESApplicationBase.getApplicationModelBase().addAdImage(section, file);
                            RESApplicationBase.getApplicationModelBase().addAdImageUrl(section, link);
                        } else {
                            throw new Exception("error downloading ad image file");
                        }
                    }

                    // result
                    result = file;
                } else {
                    // The raw response is included in the message to show what could not be
                    // parsed.
                    throw new Exception("ad server response invalid: " + response);
                }
            } else {
                // A null response is treated the same as an unparseable one.
                throw new Exception("ad server response invalid");
            }
        } else {
            // Reached only when the section is already in the time map, so its file entry is
            // present too.
            result = sSectionRequestFiles.get(section);
        }

        return result;
    }

    /**
     * Picks a "WIDTHxHEIGHT" string from ADHUB_SIZES, whose rows are read as [width, height].
     * Walking from the last row, it returns the first row whose width is no more than the screen
     * width. With hypothetical rows {320,50},{468,60},{728,90}, a 600-pixel screen gives "468x60".
     */
    private static String getAdRequestSize(Context theContext) {
        String result = null;
        final Integer[][] adSizes = RESConstantsBase.ADHUB_SIZES;
        final int screenWidth = JSADimensionUtil.getDefaultDisplayWidth(theContext);
        // A screen no wider than the first row's width gets that first size; with the rows above,
        // a 300-pixel screen gives "320x50".
        if (screenWidth > adSizes[0][0]) {
            // walk backwards through the sizes until we find a match
            for (int i = adSizes.length - 1; i >= 0; i--) {
                if (screenWidth >= adSizes[i][0]) {
                    result = adSizes[i][0] + "x" + adSizes[i][1];
                    break;
                }
            }
        } else {
            result = adSizes[0][0] + "x" + adSizes[0][1];
        }
        return result;
    }
}
