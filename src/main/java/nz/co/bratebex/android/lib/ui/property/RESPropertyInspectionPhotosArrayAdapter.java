/*
 * Adapts a list of photo file names to grid rows that each show a thumbnail. Each name is resolved
 * against the inspection images folder, loaded at the thumbnail size from RESConstantsBase, and
 * turned upright from its EXIF orientation before it is placed in the row's ImageView.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;

public class RESPropertyInspectionPhotosArrayAdapter extends JSACustomArrayAdapter<String, RESPropertyInspectionPhotosArrayAdapter.Wrapper> {
    public RESPropertyInspectionPhotosArrayAdapter(Activity activity, List<String> objects) {
        super(Wrapper.class, activity, R.layout.property_inspection_photo_row, objects);
    }

    @Override
    protected void updateRow(Wrapper wrapper, String rowItem) {
        // rowItem is a name relative to the inspection images folder, as given by the fragment's
        // list of file_url values.
        String imageFile = JSAFileUtil.buildPath(RESApplicationBase.getInspectionImagesFolder(), rowItem);
        Bitmap image = JSAImageUtil.loadImageFile(imageFile, RESConstantsBase.THUMBNAIL_IMAGE_WIDTH, RESConstantsBase.THUMBNAIL_IMAGE_HEIGHT);

        // If the EXIF data cannot be read or rotation returns null, the unrotated thumbnail is
        // shown; exceptions are swallowed so a single file does not stop the row from being
        // filled.
        try {
            // rotate the image to the correct orientation from the exif data
            ExifInterface exif = new ExifInterface(imageFile);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Bitmap rotatedImage = JSAImageUtil.rotateBitmapExifOrientation(image, orientation);
            if (rotatedImage != null) {
                image = rotatedImage;
            }
        }
        catch (Exception ex) {
        }

        wrapper.mImageView.setImageBitmap(image);
    }

    /**
     * Caches the ImageView found in the property_inspection_photo_row layout so updateRow can set
     * its bitmap.
     */
    public static class Wrapper extends JSACustomRowWrapper{
        private ImageView mImageView;

        public Wrapper(View row) {
            super(row);
            mImageView = (ImageView) row.findViewById(R.id.imageview);
        }
    }
}
