/*
 * Hosts the refine fragment and reports back to the activity that launched it. The fragment's
 * Refine button and the back key both finish with ACTIVITY_RESULT_REFINED, while the up button
 * finishes without setting a result. Price and floor-area pickers are shown as range dialogs with
 * their own ids, and onDialogEvent uses those ids to pass a confirmed range back to the fragment.
 */
package nz.co.bratebex.android.lib.ui;

import android.os.Bundle;
import android.view.MenuItem;

import java.io.Serializable;
import java.util.List;

import nz.co.meldavia.android.sherlock.app.JSASherlockFragmentActivity;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.ui.search.RESRefineOptionsBase;
import nz.co.bratebex.android.lib.ui.searchrefine.RESSearchRefineFragment;

/**
 * Allows a user to refine their search options and updates the model with these options
 */
public final class RESSearchRefineFragmentActivity
			extends JSASherlockFragmentActivity
			implements RESSearchRefineFragment.FragmentListener,
			JSADialog.DialogFragmentEventListener {
	/**
	 * Returned by both Refine and back; the map activity fetches listings again when it receives
	 * it.
	 */
	public static final int ACTIVITY_RESULT_REFINED = 1;

	/**
	 * Dialog ids that onDialogEvent uses to tell the price picker from the floor-area picker.
	 */
	private static final int FRAGMENT_DIALOG_ID_PRICE = 1;
	private static final int FRAGMENT_DIALOG_ID_FLOOR_AREA = 2;

	private RESSearchRefineFragment mRefineFragment;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search_refine_layout);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The fragment comes from the layout, so it exists once setContentView returns;
        // registering the listener here lets it call back into this activity.
        mRefineFragment = (RESSearchRefineFragment) getSupportFragmentManager().findFragmentById(R.id.refine_fragment);
        mRefineFragment.setFragmentListener(this);
	}
	
	/**
	 * Handles when the activity starts or is brought to the foreground
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Logs the current method only when debugging is on.
		if (RESApplicationBase.isDebugging()) { JSALogUtil.currentMethod(); }
	}
	
	/**
	 * Fragment listener method
	 * Called when the 'Refine' button is clicked
	 */
	@Override
	public void onRefineClick() {
		// Finish activity with the result 'refined'
		setResult(ACTIVITY_RESULT_REFINED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Finish activity with the result 'refined'
		setResult(ACTIVITY_RESULT_REFINED);
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		super.onBackPressed();
	}
	
	@Override
	public void onUpdatePrice(List<JSATuple<String, String>> priceFrom, List<JSATuple<String, String>> priceTo,
			int selectedSaleFrom, int selectedSaleTo) {
		// - Show a price picker
		RESRefineOptionsBase.RangeDialogFragment dialog = RESRefineOptionsBase.RangeDialogFragment.create(this, R.string.price,
				priceFrom, priceTo, selectedSaleFrom, selectedSaleTo);
		
		dialog.setId(FRAGMENT_DIALOG_ID_PRICE);
		dialog.show(this);
	}

	@Override
	public void onUpdateFloorArea(List<JSATuple<String, String>> priceFrom, List<JSATuple<String, String>> priceTo,
			int selectedFloorAreaFrom, int selectedFloorAreaTo) {
		// - Show a floor area picker
		RESRefineOptionsBase.RangeDialogFragment dialog = RESRefineOptionsBase.RangeDialogFragment.create(this, R.string.floor_area,
				priceFrom, priceTo, selectedFloorAreaFrom, selectedFloorAreaTo);
		
		dialog.setId(FRAGMENT_DIALOG_ID_FLOOR_AREA);
		dialog.show(this);
	}
	
	@Override
	public void onDialogEvent(int dialogId, Serializable dialogData, JSADialog.DialogEvent dialogEvent) {
		// Cancel events are ignored, and any id other than the price id is treated as the
		// floor-area dialog.
		if (!dialogEvent.getType().equals("cancel") && mRefineFragment != null) {
			RESRefineOptionsBase.RangeDialog rangeDialog = (RESRefineOptionsBase.RangeDialog) dialogEvent.getDialog();
			
			if (dialogId == FRAGMENT_DIALOG_ID_PRICE) {
				// - Update the UI
				mRefineFragment.onPriceUpdated(rangeDialog);
			} else {
				// - Update the UI
				mRefineFragment.onFloorAreaUpdated(rangeDialog);
			}
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
        case android.R.id.home:
        	// Up finishes without setResult, so the caller gets the default cancelled result and
        	// does not fetch again.
        	finish();
	   		break;
	   	
        default:
	        result = super.onOptionsItemSelected(item);
        	break;
	    }
        
        return result;
	}
}
