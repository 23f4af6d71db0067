/*
 * Shows the images of one listing. Callers fill the launching intent with putBundle, and onCreate
 * reads the listing and starting position back and gives them to the images fragment declared in
 * the layout. The up arrow closes the screen.
 */
package nz.co.bratebex.android.lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.ui.property.RESPropertyImagesFragment;

/**
 * FragmentActivity for property images
 */
public final class RESPropertyImagesFragmentActivity extends JSASherlockFragmentActivity { 
    
    /**
     * Keys written by putBundle and read in onCreate; both sides must use the same keys.
     */
    private static final String EXTRA_LISTING = "listing";
    private static final String EXTRA_INDEX = "index";
    
    private RESPropertyImagesFragment mPropertyImagesFragment;
    
    public static void putBundle(Intent intent, RESListing.FullListing listing, int imagePosition) {
        // The listing goes in as a serializable extra, which onCreate reads with
        // getSerializableExtra and casts back.
        intent.putExtra(EXTRA_LISTING, listing);
        intent.putExtra(EXTRA_INDEX, imagePosition);
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.property_images_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment comes from the layout, not from a transaction, so it exists straight after
        // setContentView.
        mPropertyImagesFragment = (RESPropertyImagesFragment) getSupportFragmentManager().findFragmentById(R.id.property_images_fragment);      
        mPropertyImagesFragment.setListing((RESListing.FullListing)getIntent().getSerializableExtra(EXTRA_LISTING));
        // Starts at image 0 when no position was given.
        mPropertyImagesFragment.setListingIndex(getIntent().getIntExtra(EXTRA_INDEX, 0));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(RESApplicationBase.isDebugging()) {
            JSALogUtil.currentMethod();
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
