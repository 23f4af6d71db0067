/*
 * Pages through inspection photos stored as files, one photo per page, with a position/total label
 * and an optional section name as the title. Callers put the file names, starting index and
 * section into the intent with putBundle. onCreate reads them back, installs the pager adapter and
 * keeps the label in step through the page-change listener. Each page decodes its file scaled to
 * fit the screen, using the size recorded in EXIF, then rotates it by the EXIF orientation.
 */
package nz.co.bratebex.android.lib.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nz.co.meldavia.android.sherlock.app.JSASherlockActivity;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;

public final class RESPropertyInspectionImagesActivity extends JSASherlockActivity {
    
    /**
     * Keys written by putBundle and read in onCreate.
     */
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_SECTION = "section";
    
    private TextView mPositionTextView;
    
    private ViewPager mViewPager;
    /**
     * File names relative to the inspection images folder; getCount treats null as no images.
     */
    private List<String> mImages;
    
    public static void putBundle(Intent intent, List<String> images, int imagePosition, String section) {
        // The list is stored as a String array extra, and onCreate turns it back into a list.
        intent.putExtra(EXTRA_IMAGES, JSAArrayUtil.toArray(images, String.class));
        intent.putExtra(EXTRA_INDEX, imagePosition);
        intent.putExtra(EXTRA_SECTION, section);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.property_inspection_images);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        
        mPositionTextView = (TextView) findViewById(R.id.position_textview);
        mImages = JSAArrayUtil.toArrayList(getIntent().getStringArrayExtra(EXTRA_IMAGES));
        int index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SimplePagerAdapter());
        // The start page is set before the listener is attached, so the first label comes from the
        // explicit updateView call at the end of onCreate.
        mViewPager.setCurrentItem(index);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {                
            }
            @Override
            public void onPageSelected(int index) {
                updateView(index);
            }            
        });
        
        String section = getIntent().getStringExtra(EXTRA_SECTION);
        if(section != null) {
            getSupportActionBar().setTitle(section);
        }        
        
        updateView(index);
    }    
    
    @Override
    public void onStart() {
        super.onStart();
        RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_INSPECTION_PHOTOS);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
        }
    }
    
    protected void updateView(int index) {
        // Shows a one-based position; for example, index 2 of 7 images gives "3/7".
        mPositionTextView.setText((index+1) + "/" + mViewPager.getAdapter().getCount());
    }
    
    private class SimplePagerAdapter extends PagerAdapter
    {
    	@Override
    	public int getCount() {
    		return mImages == null ? 0 : mImages.size();
    	}

    	@Override
    	public Object instantiateItem(View collection, int position) {    
    	    // A new row is inflated for every position; no views are reused.
    	    View view = getLayoutInflater().inflate(R.layout.property_inspection_image_row, null, false);
    	    ImageView imageView = (ImageView)view.findViewById(R.id.imageview);
            
            // The full path is built from the inspection images folder and the stored file name.
            String fileName = JSAFileUtil.buildPath(RESApplicationBase.getInspectionImagesFolder(), mImages.get(position));
            // Any failure while reading EXIF or decoding is caught and logged, leaving the page
            // without an image but still adding it to the pager.
            try {                
                ExifInterface exif = new ExifInterface(fileName);
                int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                
                JSATuple<Integer, Integer> dimen = JSADimensionUtil.getDefaultDisplayDimensions(RESPropertyInspectionImagesActivity.this);
                int screenWidth = dimen.getA();
                int screenHeight = dimen.getB();
                
                // Takes the smaller scale so that the whole image fits; for example, a 2000x1500
                // photo on a 480x800 screen gives min(0.24, 0.53) = 0.24 and is loaded at 480x360.
                double ratio = Math.min((double)screenWidth / width, (double)screenHeight / height);   	            
    	        Bitmap bm = JSAImageUtil.loadImageFile(fileName, (int)(width*ratio), (int)(height*ratio));
    	        // Rotation is applied after loading at the reduced size; a missing orientation tag
    	        // reads as 0.
    	        bm = JSAImageUtil.rotateBitmapExifOrientation(bm, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    	        imageView.setImageBitmap(bm);
            }
            catch(Exception e) { JSALogUtil.e("could not load image " + fileName, e, RESPropertyInspectionImagesActivity.class); }
            ((ViewPager) collection).addView(view, 0);
    	    
    	    // The inflated view is returned as the page key, which isViewFromObject matches
    	    // against.
    	    return view;
        }
    	
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void finishUpdate(View container) {
        } 

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returns no state, so the adapter restores nothing when the pager is recreated.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }   
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }        
        
        return result;
    }
}
