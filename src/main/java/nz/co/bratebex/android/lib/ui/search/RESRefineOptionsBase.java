/*
 * Builds a vertical panel of search-refinement rows and keeps each row's text in step with the
 * model's current listings and map-listings requests. On attach, the panel inflates its layout
 * once, wraps each row it finds in a RowType subclass and refreshes them all. Picking a value in a
 * row writes it into both requests, while every row reads its displayed state back from the
 * map-listings request only. Most rows edit through a single- or multi-choice AlertDialog. The
 * price and floor-area rows instead hand label/value arrays and start positions to an
 * OptionsListener, and a finished RangeDialog can then be applied through onPriceUpdated or
 * onFloorAreaUpdated. Subclasses supply the price array names and may change the floor-area array
 * names and the price title per listing type.
 */
package nz.co.bratebex.android.lib.ui.search;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.widget.compat.JSANumberPickerCompat;
import nz.co.meldavia.android.widget.dialog.JSADialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESListingTypeResource;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;

public abstract class RESRefineOptionsBase extends LinearLayout {
	/**
	 * Carries the range choices through the fragment's argument bundle, so the RangeDialog is
	 * rebuilt from them in onCreateDialogInternal rather than from fields of the fragment.
	 */
	public static class RangeDialogFragment extends JSADialog.DialogFragment<JSADialog.DefaultDialogConfigurator> {
		private static final String FROM_PRICES = "from_prices";
		private static final String TO_PRICES = "to_prices";
		private static final String FROM_INDEX = "from_index";
		private static final String TO_INDEX = "to_index";
		
		/**
		 * Both lists are cast to Serializable before storing, so callers must pass a Serializable
		 * list such as ArrayList; any other list fails here with a ClassCastException. fromIndex
		 * and toIndex are positions in fromPrices and toPrices and become the pickers' starting
		 * values.
		 */
		public static RangeDialogFragment create(Context context, int titleId, List<JSATuple<String, String>> fromPrices,
		                                         List<JSATuple<String, String>> toPrices, int fromIndex, int toIndex) {
			RangeDialogFragment newRangeDialogFragment = new RangeDialogFragment();
			newRangeDialogFragment.putArgumentSerializable(FROM_PRICES, (Serializable)fromPrices);
			newRangeDialogFragment.putArgumentSerializable(TO_PRICES, (Serializable)toPrices);
			newRangeDialogFragment.putArgumentInt(FROM_INDEX, fromIndex);
			newRangeDialogFragment.putArgumentInt(TO_INDEX, toIndex);
			newRangeDialogFragment.putArgumentTitle(context, titleId);
			return newRangeDialogFragment;
		}
		
		@Override
		public JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
			// Reads back the four values under the same keys create() stored them with; getInt
			// gives 0 if an index key is absent.
			Bundle arguments = getArguments();
			@SuppressWarnings("unchecked")
			List<JSATuple<String, String>> fromPrices = (List<JSATuple<String, String>>)arguments.getSerializable(FROM_PRICES);
			@SuppressWarnings("unchecked")
			List<JSATuple<String, String>> toPrices = (List<JSATuple<String, String>>)arguments.getSerializable(TO_PRICES);
			int fromIndex = arguments.getInt(FROM_INDEX);
			int toIndex = arguments.getInt(TO_INDEX);
			
			return new RangeDialog(getActivity(), fromPrices, toPrices, fromIndex, toIndex);
		}
	}

	/**
	 * Shows two number pickers whose displayed values are the labels (first tuple items) of the
	 * from and to lists. Callers read the chosen positions back with getFromValue and getToValue
	 * and map them to values themselves, as onPriceUpdated and onFloorAreaUpdated do.
	 */
	public static class RangeDialog extends JSADialog implements JSANumberPickerCompat.OnValueChangeListener, JSANumberPickerCompat.OnScrollListener {
		private final List<String> mFromTitles;
		private final List<String> mToTitles;
		private final int mFromIndex;
		private final int mToIndex;
		
		private JSANumberPickerCompat mFromNumberPicker;
		private JSANumberPickerCompat mToNumberPicker;

		public RangeDialog(Context context, List<JSATuple<String, String>> fromPrices, List<JSATuple<String, String>> toPrices,
		                   int fromIndex, int toIndex) {
			super(context);

			// Only the labels are kept and the second tuple items are dropped, so the dialog
			// itself never sees the underlying numbers.
			mFromTitles = JSAArrayUtil.map(fromPrices, new JSAFilterUtil.FirstTupleItemMapFunction());
			mToTitles = JSAArrayUtil.map(toPrices, new JSAFilterUtil.FirstTupleItemMapFunction());
			mFromIndex = fromIndex;
			mToIndex = toIndex;
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			View rangeDialogView = layoutInflater.inflate(R.layout.price_dialog, null);
			
			mFromNumberPicker = (JSANumberPickerCompat)rangeDialogView.findViewById(R.id.price_from_numberpicker);
			mToNumberPicker = (JSANumberPickerCompat)rangeDialogView.findViewById(R.id.price_to_numberpicker);

			// Displayed values are given in list order, so picker position n shows label n of its
			// list.
			mFromNumberPicker.setDisplayedValues(JSAArrayUtil.toArray(mFromTitles, String.class));
			mToNumberPicker.setDisplayedValues(JSAArrayUtil.toArray(mToTitles, String.class));
			
			// With wrapping off, scrolling stops at the first and last labels instead of rolling
			// over.
			mFromNumberPicker.setWrapSelectorWheel(false);
			mToNumberPicker.setWrapSelectorWheel(false);
			
			// Listeners are registered only after the starting positions are set, so these two
			// calls run no cross-correction.
			mFromNumberPicker.setValue(mFromIndex);
			mToNumberPicker.setValue(mToIndex);
			
			mFromNumberPicker.setOnValueChangedListener(this);
			mToNumberPicker.setOnValueChangedListener(this);

			mFromNumberPicker.setOnScrollListener(this);
			mToNumberPicker.setOnScrollListener(this);

			setView(rangeDialogView);
			
			super.onCreate(savedInstanceState);
		}

		// scroll state 0: the other picker is idle
		@Override
		public void onValueChange(JSANumberPickerCompat picker, int oldVal, int newVal) {
			// When one picker's value changes, the other is corrected only while it is idle, so
			// two pickers moving at once do not keep resetting each other. The check is retried on
			// each scroll-state change below.
			if (picker == mFromNumberPicker && mToNumberPicker.getScrollState() == 0)
				updateToValue(newVal);
			else if (picker == mToNumberPicker && mFromNumberPicker.getScrollState() == 0)
				updateFromValue(newVal);
		}

		@Override
		public void onScrollStateChange(JSANumberPickerCompat picker, int scrollState) {
			// Runs on every scroll-state transition of either picker, including when it settles.
			// It repeats the same check with the picker's current value, which catches changes
			// skipped in onValueChange while the other picker was moving.
			if (picker == mFromNumberPicker && mToNumberPicker.getScrollState() == 0)
				updateToValue(mFromNumberPicker.getValue());
			else if (picker == mToNumberPicker && mFromNumberPicker.getScrollState() == 0)
				updateFromValue(mToNumberPicker.getValue());
		}

		/**
		 * Resets the from picker to its minimum when it sits more than one position above the to
		 * picker. With to at 2, a from of 4 gives 3 > 2 and is reset, while a from of 3 gives 2 >
		 * 2 and is kept, so from may exceed to by exactly one position.
		 */
		private void updateFromValue(int toValue) {
			int fromValue = mFromNumberPicker.getValue();
			if (fromValue - 1 > toValue) {
				mFromNumberPicker.setValue(mFromNumberPicker.getMinValue());
			}
		}
		
		/**
		 * Mirror of updateFromValue: the to picker jumps to its maximum when it is more than one
		 * position below from. With from at 5, a to of 3 (3 < 4) jumps to the maximum, while a to
		 * of 4 is kept.
		 */
		private void updateToValue(int fromValue) {
			int toValue = mToNumberPicker.getValue();
			if (toValue < fromValue - 1) {
				mToNumberPicker.setValue(mToNumberPicker.getMaxValue());
			}
		}
		
		/**
		 * Both getters return picker positions, not values, and need onCreate to have run, since
		 * the pickers are null until then.
		 */
		public int getFromValue() { return mFromNumberPicker.getValue(); }
		public int getToValue() { return mToNumberPicker.getValue(); }
	}
	
	/**
	 * Guards inflate so the layout is added to this panel only once, even if the panel is attached
	 * to a window again.
	 */
	private boolean mInflated;
	/**
	 * Stays false until the row wrappers have been built; updateView does nothing before then.
	 */
	private boolean mViewsInitialised;

	/**
	 * Each row field stays null when its row id is not in the inflated layout.
	 */
	private PropertyTypeRowType mPropertyTypeRowType;
	private PropertyTypeMultipleRowType mPropertyTypeMultipleRowType;
	private NumberOfBedroomsRowType mNumberOfBedroomsRowType;
	private FloorAreaRowType mFloorAreaRowType;
	private PriceRowType mPriceRowType;
	private OpenHomesRowType mOpenHomesRowType;
	private ListedAfterRowType mListedAfterRowType;
	
	/**
	 * Receives the price and floor-area range requests; while null, clicking those two rows does
	 * nothing.
	 */
	private OptionsListener mOptionsListener;
	
	/**
	 * onUpdatePrice and onUpdateFloorArea receive (label, value) tuple lists plus the starting
	 * positions for the from and to sides.
	 */
	public interface OptionsListener {
		void onUpdatePrice(List<JSATuple<String, String>> fromPrices, List<JSATuple<String, String>> toPrices, int fromIndex, int toIndex);
		void onUpdateFloorArea(List<JSATuple<String, String>> fromAreas, List<JSATuple<String, String>> toAreas, int fromIndex, int toIndex);
		void onPriceUpdated(RangeDialog priceDialog);
		void onFloorAreaUpdated(RangeDialog priceDialog);
	}
	
	/**
	 * The constructors only fix the vertical orientation; no child views exist until the panel is
	 * first attached to a window.
	 */
	public RESRefineOptionsBase(Context context) {
		super(context);
		
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public RESRefineOptionsBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void setOptionsListener(OptionsListener optionsListener) {
		mOptionsListener = optionsListener;
	}
	
	/**
	 * Each attach rebuilds the row wrappers from the current layout and refreshes them; updateView
	 * runs once inside initialiseViews and again here.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		initialiseViews();
		updateView();
	}
	
	/**
	 * New row wrappers are made on every call, replacing earlier ones and re-registering each
	 * row's click listener. Rows are matched by id anywhere in this panel's view tree.
	 */
	private void initialiseViews() {
		if (!mInflated)
			inflate();

		View propertyTypeRowTypeView = findViewById(R.id.property_type_row);
		View propertyTypeMultipleRowTypeView = findViewById(R.id.property_type_multiple_row);
		View numberOfBedroomsRowTypeView = findViewById(R.id.number_of_bedrooms_row);
		View floorAreaRowTypeView = findViewById(R.id.floor_area_row);
		View priceRowTypeView = findViewById(R.id.price_row);
		View openHomesRowTypeView = findViewById(R.id.open_homes_row);
		View listedAfterRowTypeView = findViewById(R.id.listed_after_row);

		if (propertyTypeRowTypeView != null)
			mPropertyTypeRowType = new PropertyTypeRowType(getContext(), propertyTypeRowTypeView, getContext().getString(R.string.property_type));
		if (propertyTypeMultipleRowTypeView != null)
			mPropertyTypeMultipleRowType = new PropertyTypeMultipleRowType(getContext(), propertyTypeMultipleRowTypeView, getContext().getString(R.string.property_types));
		if (numberOfBedroomsRowTypeView != null)
			mNumberOfBedroomsRowType = new NumberOfBedroomsRowType(getContext(), numberOfBedroomsRowTypeView, getContext().getString(R.string.number_of_bedrooms));
		if (floorAreaRowTypeView != null)
			mFloorAreaRowType = new FloorAreaRowType(getContext(), floorAreaRowTypeView, getContext().getString(R.string.floor_area));
		if (priceRowTypeView != null)
			mPriceRowType = new PriceRowType(getContext(), priceRowTypeView, getPriceTitle(RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId()));
		if (openHomesRowTypeView != null)
			mOpenHomesRowType = new OpenHomesRowType(getContext(), openHomesRowTypeView, getContext().getString(R.string.open_homes));
		if (listedAfterRowTypeView != null)
			mListedAfterRowType = new ListedAfterRowType(getContext(), listedAfterRowTypeView, getContext().getString(R.string.listed_in_the_last));
		
		// Set before the updateView call so that the refresh actually runs.
		mViewsInitialised = true;
		
		updateView();
	}
	
	/**
	 * The default ignores listingTypeId and always uses R.string.price.
	 */
	protected String getPriceTitle(int listingTypeId) {
		return getContext().getString(R.string.price);
	}
	
	/**
	 * Can be called before attach, but it does nothing until initialiseViews has run. Each row
	 * re-reads its state from the map-listings request. The price and listed-after rows are
	 * updated without a null check, so the layout must contain price_row and listed_after_row.
	 */
	public void updateView() {	
		if (mViewsInitialised) {
			if (mPropertyTypeRowType != null) mPropertyTypeRowType.update();
			if (mPropertyTypeMultipleRowType != null) mPropertyTypeMultipleRowType.update();
			if (mNumberOfBedroomsRowType != null) mNumberOfBedroomsRowType.update();
			if (mFloorAreaRowType != null) mFloorAreaRowType.update();
			mPriceRowType.update();
			if (mOpenHomesRowType != null) mOpenHomesRowType.update();
			mListedAfterRowType.update();
			
			// Both property-type rows are hidden when the model has no cached listing type,
			// because their items and labels come from that listing type's sub types.
			boolean propertyTypesAvailable = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType() != null;
			if (mPropertyTypeRowType != null) mPropertyTypeRowType.getView().setVisibility(propertyTypesAvailable ? View.VISIBLE : View.GONE);
			if (mPropertyTypeMultipleRowType != null) mPropertyTypeMultipleRowType.getView().setVisibility(propertyTypesAvailable ? View.VISIBLE : View.GONE);
		}
	}
	


	/**
	 * Inflates search_refine_options with this panel as the parent, adding the layout's views as
	 * its children.
	 */
	private void inflate() {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
			   (Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.search_refine_options, this);
		
		mInflated = true;
	}

	/**
	 * Both request getters fetch from the model on every call, so rows always act on whichever
	 * request the model holds at that moment rather than on a copy kept here.
	 */
	private RESMapListingResource.MapListingsRequest getMapListingsRequest() {
		RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
		return model.getCurrentBaseMapListingsRequest();
	}
	
	private RESListingResource.ListingsRequest getListingsRequest() {
		RESApplicationModelBase model = RESApplicationBase.getApplicationModelBase();
		return model.getCurrentBaseListingsRequest();
	}
	
	/**
	 * Default names for the floor-area arrays, used for every listing type; subclasses may
	 * override them to vary by listingTypeId.
	 */
	protected String getFloorAreaResourceNameFrom(int listingTypeId) {
		return "floor_area_from";
	}
	
	protected String getFloorAreaResourceNameTo(int listingTypeId) {
		return "floor_area_to";
	}
	
	/**
	 * Applies a finished price RangeDialog. Each picker position is mapped to the second item (the
	 * value) of the matching tuple in R.xml.internal_arrays and parsed as an int. For example, a
	 * from position of 2 stores the parsed value of the third from-tuple as the minimum price.
	 * Both requests always get a number, so a first entry is stored as whatever value that tuple
	 * holds. A non-numeric value throws NumberFormatException.
	 */
	public void onPriceUpdated(RangeDialog priceDialog) {
		int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();
		
		// -- From
		int fromIndex = priceDialog.getFromValue();
		// The lists are re-read from resources for the current listing type, so they must be the
		// same lists the dialog was opened with for the positions to line up.
		String priceFromResourceName = getPriceResourceNameFrom(listingTypeId);

		List<JSATuple<String, String>> priceFrom = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.internal_arrays, priceFromResourceName);
		List<String> priceFromValues = JSAArrayUtil.map(priceFrom, new JSAFilterUtil.SecondTupleItemMapFunction());

		// The minimum is written to both requests so the list and map searches use the same
		// filter.
		getListingsRequest().setPriceMin(Integer.parseInt(priceFromValues.get(fromIndex)));
		getMapListingsRequest().setPriceMin(Integer.parseInt(priceFromValues.get(fromIndex)));
		
		// -- To
		int toIndex = priceDialog.getToValue();
		String priceToResourceName = getPriceResourceNameTo(listingTypeId);

		List<JSATuple<String, String>> priceTo = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.internal_arrays, priceToResourceName);
		List<String> priceToValues = JSAArrayUtil.map(priceTo, new JSAFilterUtil.SecondTupleItemMapFunction());

		getListingsRequest().setPriceMax(Integer.parseInt(priceToValues.get(toIndex)));
		getMapListingsRequest().setPriceMax(Integer.parseInt(priceToValues.get(toIndex)));

		// Refreshes every row so the price row shows the new range.
		updateView();
	}
	
	/**
	 * Follows the same steps as onPriceUpdated, but for floor area. It reads its arrays from
	 * R.xml.arrays under the names from getFloorAreaResourceNameFrom and
	 * getFloorAreaResourceNameTo.
	 */
	public void onFloorAreaUpdated(RangeDialog priceDialog) {
		int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();

		// -- From
		int fromIndex = priceDialog.getFromValue();
		String floorAreaFromResourceName = getFloorAreaResourceNameFrom(listingTypeId);

		List<JSATuple<String, String>> floorAreaFrom = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, floorAreaFromResourceName);
		List<String> floorAreaFromValues = JSAArrayUtil.map(floorAreaFrom, new JSAFilterUtil.SecondTupleItemMapFunction());

		getListingsRequest().setFloorAreaMin(Integer.parseInt(floorAreaFromValues.get(fromIndex)));
		getMapListingsRequest().setFloorAreaMin(Integer.parseInt(floorAreaFromValues.get(fromIndex)));

		// -- To
		int toIndex = priceDialog.getToValue();
		String floorAreaToResourceName = getFloorAreaResourceNameTo(listingTypeId);

		List<JSATuple<String, String>> floorAreaTo = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, floorAreaToResourceName);
		List<String> floorAreaToValues = JSAArrayUtil.map(floorAreaTo, new JSAFilterUtil.SecondTupleItemMapFunction());

		getListingsRequest().setFloorAreaMax(Integer.parseInt(floorAreaToValues.get(toIndex)));
		getMapListingsRequest().setFloorAreaMax(Integer.parseInt(floorAreaToValues.get(toIndex)));

		updateView();
	}
	
	/**
	 * Each subclass names the price arrays in R.xml.internal_arrays to use for a listing type.
	 * These names drive the price row's display and dialog as well as onPriceUpdated.
	 */
	protected abstract String getPriceResourceNameFrom(int listingTypeId);
	protected abstract String getPriceResourceNameTo(int listingTypeId);
	
	/**
	 * Binds one row view: its R.id.label child shows the title, and its R.id.text child holds the
	 * current value, which is both shown and read back as the selection. A click on the row calls
	 * onRowClick.
	 */
	public static abstract class RowType {
		protected final Context mContext;
		protected final String mTitle;
		protected final View mView;
		protected final TextView mTextView;
		protected final TextView mTitleTextView;
		
		/**
		 * The view must contain both R.id.text and R.id.label; the title is set here once and
		 * never updated.
		 */
		protected RowType(Context context, View view, String title) {
			mContext = context;
			mTitle = title;
			mView = view;
			mTextView = (TextView)mView.findViewById(R.id.text);
			mTitleTextView = (TextView)view.findViewById(R.id.label);
			mTitleTextView.setText(mTitle);
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick();
				}
			});
		}
		
		/**
		 * Default editor: a single-choice AlertDialog over getRowTypeItems, pre-checking the item
		 * whose text equals the row's current text. When the text is not in the list, indexOf
		 * gives -1 and no item starts checked. Subclasses using this default must override
		 * getRowTypeItems, since the base version returns null.
		 */
		protected void onRowClick() {
			final List<String> itemList = getRowTypeItems();
			String[] items = JSAArrayUtil.toArray(itemList, String.class);
			int itemIndex = itemList.indexOf(getValue());
			new android.app.AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setSingleChoiceItems(items, itemIndex, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) { 
						// The items are fetched again at selection time, and the chosen text is
						// set before onRowValueSelected gets the index, so subclasses receive the
						// position the user picked.
						List<String> items = getRowTypeItems();
	                    setValue(items.get(which)); 
				        onRowValueSelected(which);
	                    dialog.dismiss(); 
	                }
	            })
	            .show();
		}
		
		/**
		 * Hook to redraw the row from the requests; the base version does nothing.
		 */
		protected void update() {			
		}
		
		protected List<String> getRowTypeItems() { return null; }
		protected void onRowValueSelected(int index) { }
		
		/**
		 * The row's value is the text on screen, so the single-choice preselection depends on
		 * update having written text that matches one of the items.
		 */
		public String getValue() {
			return mTextView.getText().toString();
		}
		
		public void setValue(String value) {
			mTextView.setText(value);
		}
		
		public View getView() { return mView; }
	}
	
	/**
	 * Single sub-type filter: item 0 is the Any entry, and item i is sub type i-1 of the cached
	 * listing type.
	 */
	private class PropertyTypeRowType extends RowType {
		protected PropertyTypeRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected List<String> getRowTypeItems() {
			List<String> propertyTypes = null;
			
			RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
			if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				// The Any entry is prepended to the mapped list, so that list must accept add at
				// index 0.
				propertyTypes = JSAArrayUtil.map(subTypes, new ListingTypeSubTypeToNameMapFunction());
				propertyTypes.add(0, getContext().getString(R.string.any));
			}
			
			return propertyTypes;
		}
		
		@Override
		protected void onRowValueSelected(int index) {
			RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
			if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				// Index shift for the Any entry: with sub types [A id 7, B id 9], the items are
				// [Any, A, B]. Index 0 clears the filter to null, and index 2 stores id 9.
				getListingsRequest().setListingSubTypeId(index == 0 ? null : subTypes.get(index - 1).id);
				getMapListingsRequest().setListingSubTypeId(index == 0 ? null : subTypes.get(index - 1).id);
			}
		}
		
		@Override
		protected void update() {
			// The shown text is the name of the stored sub-type id. A null id, or an id not among
			// the current sub types, shows Any. Nothing changes when no listing type is cached.
			Integer listingSubTypeId = getMapListingsRequest().getListingSubTypeId();
				
			RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
			if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				List<Integer> listingSubTypeIds = JSAArrayUtil.map(subTypes, new ListingTypeSubTypeToIdMapFunction());
				List<String> listingSubTypeNames = JSAArrayUtil.map(subTypes, new ListingTypeSubTypeToNameMapFunction());
				
				int listingSubTypeIndex = listingSubTypeId != null ? listingSubTypeIds.indexOf(listingSubTypeId) : -1;
				setValue(listingSubTypeIndex != -1 ? listingSubTypeNames.get(listingSubTypeIndex) : getContext().getString(R.string.any));
			}
		}
	}
	
	/**
	 * Multi-select sub-type filter that stores a list of sub-type ids instead of a single id. It
	 * has no Any entry, and an empty selection displays as Any.
	 */
	private class PropertyTypeMultipleRowType extends RowType {
		protected PropertyTypeMultipleRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected void onRowClick() {
			final List<String> itemList = getRowTypeItems();
			String[] items = JSAArrayUtil.toArray(itemList, String.class);
			
			// initial holds the checked state on opening, while changed records only the items the
			// user toggled, leaving null for untouched ones.
			final boolean[] initial = getSelectedRows();                              
	        final Boolean[] changed = new Boolean[initial.length];                      

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setMultiChoiceItems(items, initial, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						changed[which] = isChecked;
					}
				});
            
            // Only OK applies the choice; dismissing the dialog any other way leaves the requests
            // unchanged. Each item takes its toggled state when present and its initial state
            // otherwise: initial [true, false, false] with item 2 checked gives changed [null,
            // null, true] and newValues [true, false, true].
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean[] newValues = new boolean[initial.length];
					
					for (int i = 0; i < newValues.length; i++) {
						newValues[i] = changed[i] == null ? initial[i] : changed[i];
					}
					
					onRowValuesSelected(newValues);
				}
            });
            
            builder.show();
		}
		
		@Override
		protected List<String> getRowTypeItems() {
			List<String> propertyTypes = null;
			
			RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
			if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				propertyTypes = JSAArrayUtil.map(subTypes, new ListingTypeSubTypeToNameMapFunction());
			}
			
			return propertyTypes;
		}
		
		/**
		 * One flag per sub type, true when its id is in the map request's id list. All flags are
		 * false when that list is null, and the whole array is null when no listing type is
		 * cached.
		 */
		protected boolean[] getSelectedRows() {
			boolean[] selectedRows = null;
			
			RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
			if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				selectedRows = new boolean[subTypes.size()];
				
				List<Integer> listingSubTypeIds = getMapListingsRequest().getListingSubTypeIds();
				if (listingSubTypeIds != null) {
					for (int i = 0; i < selectedRows.length; i++) {
						selectedRows[i] = listingSubTypeIds.contains(subTypes.get(i).id);
					}
				}
			}
			
			return selectedRows;
		}
		
		/**
		 * Converts the flags back to ids in sub-type order, writes the same list to both requests,
		 * then redraws the row. The loop stops at the shorter of the flags and the sub types, so a
		 * sub-type list that changed size while the dialog was open cannot be indexed past its
		 * end.
		 */
		protected void onRowValuesSelected(boolean[] selectedRows) {
			RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
			if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				
				List<Integer> newListingSubTypeIds = new ArrayList<Integer>();
				for (int i = 0; i < Math.min(selectedRows.length, subTypes.size()); i++) {
					if (selectedRows[i])
						newListingSubTypeIds.add(subTypes.get(i).id);
				}
				
				getListingsRequest().setListingSubTypeIds(newListingSubTypeIds);
				getMapListingsRequest().setListingSubTypeIds(newListingSubTypeIds);
				update();
			}
		}
		
		@Override
		protected void update() {
			setValue(deriveDisplayedValue());
		}
		
		/**
		 * Display rules: a null or empty id list shows Any, and more than two ids shows the
		 * _n_selected text with the count. One or two ids show their names joined by comma and
		 * space, in sub-type order rather than selection order. With ids [9, 7] and sub types [A
		 * id 7, B id 9], the text is A, B. Returns null when no listing type is cached.
		 */
		protected String deriveDisplayedValue() {
			String value = null;

        	RESListingTypeResource.ListingType listingType = RESApplicationBase.getApplicationModelBase().getCurrentCachedListingType();
        	if (listingType != null) {
				List<RESListingTypeResource.ListingTypeSubType> subTypes = listingType.sub_types;
				List<Integer> ids = getMapListingsRequest().getListingSubTypeIds();

	            if (ids != null && ids.size() != 0) {		        
					if (ids.size() > 2)
						value = getContext().getString(R.string._n_selected, ids.size());
					else {
						subTypes = JSAArrayUtil.filter(subTypes, new JSAArrayUtil.FilterFunction<RESListingTypeResource.ListingTypeSubType>() {
							@Override
							public boolean filter(RESListingTypeResource.ListingTypeSubType value) {
								return ids.contains(value.id);
							}
						});
		                
						value = JSAArrayUtil.join(subTypes, ", ", new ListingTypeSubTypeToNameMapFunction());
					}
				} else {
			       	value = getContext().getString(R.string.any);
				}
			}
			
			return value;
		}
	}
	
	/**
	 * Maps a sub type to its name for item lists and joined labels.
	 */
	private class ListingTypeSubTypeToNameMapFunction implements JSAArrayUtil.MapFunction<RESListingTypeResource.ListingTypeSubType, String> {
		@Override
		public String map(RESListingTypeResource.ListingTypeSubType item) {
			return item.name;
		}
	}

	/**
	 * Maps a sub type to its id so update can find the stored id's position.
	 */
	private class ListingTypeSubTypeToIdMapFunction implements JSAArrayUtil.MapFunction<RESListingTypeResource.ListingTypeSubType, Integer> {
		@Override
		public Integer map(RESListingTypeResource.ListingTypeSubType item) {
			return item.id;
		}
	}

	/**
	 * Bedroom minimum: the chosen position is itself the stored minimum, so entry n of
	 * R.array.number_of_bedrooms must stand for n bedrooms, and entry 0 for no minimum.
	 */
	private class NumberOfBedroomsRowType extends RowType {
		protected NumberOfBedroomsRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected List<String> getRowTypeItems() {
			return JSAArrayUtil.toArrayList(getResources().getStringArray(R.array.number_of_bedrooms));
		}
		
		@Override
		protected void onRowValueSelected(int index) {
			// Choosing index 3 stores 3; index 0 stores null to clear the filter.
			getListingsRequest().setBedroomsMin(index == 0 ? null : index);
			getMapListingsRequest().setBedroomsMin(index == 0 ? null : index);
		}
		
		@Override
		protected void update() {
			// The stored minimum is used directly as an index into the array, so a value beyond
			// its last entry throws.
			Integer bedrooms = getMapListingsRequest().getBedroomsMin();
			
			List<String> items = JSAArrayUtil.toArrayList(getResources().getStringArray(R.array.number_of_bedrooms));
			
			setValue(bedrooms != null ? items.get(bedrooms) : getContext().getString(R.string.any));
		}
	}
	
	/**
	 * Floor-area range row; it edits through the OptionsListener rather than the base dialog, so
	 * it never uses getRowTypeItems.
	 */
	private class FloorAreaRowType extends RowType {
		protected FloorAreaRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected void onRowClick() {
			if (mOptionsListener != null) {
				int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();

				// -- From
				String floorAreaResourceNameFrom = getFloorAreaResourceNameFrom(listingTypeId);
				List<JSATuple<String, String>> floorAreaFromArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, floorAreaResourceNameFrom);
				List<String> floorAreaFromValues = JSAArrayUtil.map(floorAreaFromArray, new JSAFilterUtil.SecondTupleItemMapFunction());

				// -- To
				String floorAreaResourceNameTo = getFloorAreaResourceNameTo(listingTypeId);
				List<JSATuple<String, String>> floorAreaToArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, floorAreaResourceNameTo);
				List<String> floorAreaToValues = JSAArrayUtil.map(floorAreaToArray, new JSAFilterUtil.SecondTupleItemMapFunction());

				// -- Current
				Integer floorAreaMin = getMapListingsRequest().getFloorAreaMin();
				// Start positions come from finding each stored value in the value lists, with 0
				// when unset; a stored value not in the list gives -1.
				int floorAreaMinIndex = floorAreaMin == null ? 0 : floorAreaFromValues.indexOf(floorAreaMin.toString());
				Integer floorAreaMax = getMapListingsRequest().getFloorAreaMax();
				int floorAreaMaxIndex = floorAreaMax == null ? 0 : floorAreaToValues.indexOf(floorAreaMax.toString());
				// When only a minimum is set, the max position would be 0, so it moves to the last
				// to-entry. With from position 2 and no maximum, positions (2, size-1) go to the
				// listener; with neither set, both stay 0.
				floorAreaMaxIndex = floorAreaMaxIndex == 0 && floorAreaMinIndex != 0 ? floorAreaToValues.size() - 1 : floorAreaMaxIndex;
				
				// Passes the full (label, value) tuple lists so the listener can build the dialog
				// from them.
				mOptionsListener.onUpdateFloorArea(floorAreaFromArray, floorAreaToArray, floorAreaMinIndex, floorAreaMaxIndex);
			}
		}
		
		/**
		 * Shows Any when both sides read Any, otherwise the two labels through the
		 * _range_from_n_to_m format. Each stored value must appear in its value list, since its
		 * position picks the label and get(-1) throws.
		 */
		@Override
		protected void update() {
			String any = getContext().getString(R.string.any);

			int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();
			Integer floorAreaFrom = getMapListingsRequest().getFloorAreaMin();

			String floorAreaResourceNameFrom = getFloorAreaResourceNameFrom(listingTypeId);
			List<JSATuple<String, String>> floorAreaFromArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, floorAreaResourceNameFrom);
			List<String> floorAreaFromNames = JSAArrayUtil.map(floorAreaFromArray, new JSAFilterUtil.FirstTupleItemMapFunction());
			List<String> floorAreaFromValues = JSAArrayUtil.map(floorAreaFromArray, new JSAFilterUtil.SecondTupleItemMapFunction());
			
			String floorAreaFromStr = floorAreaFrom != null ? floorAreaFromNames.get(floorAreaFromValues.indexOf(floorAreaFrom.toString())) : any;
			
			Integer floorAreaTo = getMapListingsRequest().getFloorAreaMax();

			String floorAreaResourceNameTo = getFloorAreaResourceNameTo(listingTypeId);
			List<JSATuple<String, String>> floorAreaToArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, floorAreaResourceNameTo);
			List<String> floorAreaToNames = JSAArrayUtil.map(floorAreaToArray, new JSAFilterUtil.FirstTupleItemMapFunction());
			List<String> floorAreaToValues = JSAArrayUtil.map(floorAreaToArray, new JSAFilterUtil.SecondTupleItemMapFunction());

			String floorAreaToStr = floorAreaTo != null ? floorAreaToNames.get(floorAreaToValues.indexOf(floorAreaTo.toString())) : any;

			// The test compares labels, so a stored value whose label reads the same as the Any
			// string counts as unset too.
			if (floorAreaFromStr.equals(any) && floorAreaToStr.equals(any))
				setValue(any);
			else
				setValue(String.format(getContext().getString(R.string._range_from_n_to_m), floorAreaFromStr, floorAreaToStr));
		}
	}
	
	/**
	 * Price range row: the same flow as FloorAreaRowType, but with arrays from
	 * R.xml.internal_arrays named by the abstract price methods.
	 */
	private class PriceRowType extends RowType {
		protected PriceRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected void onRowClick() {
			if (mOptionsListener != null) {
				int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();
				
				// -- From
				String priceResourceNameFrom = getPriceResourceNameFrom(listingTypeId);
				List<JSATuple<String, String>> priceFromArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.internal_arrays, priceResourceNameFrom);
				List<String> priceFromValues = JSAArrayUtil.map(priceFromArray, new JSAFilterUtil.SecondTupleItemMapFunction());

				// -- To
				String priceResourceNameTo = getPriceResourceNameTo(listingTypeId);
				List<JSATuple<String, String>> priceToArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.internal_arrays, priceResourceNameTo);
				List<String> priceToValues = JSAArrayUtil.map(priceToArray, new JSAFilterUtil.SecondTupleItemMapFunction());

				// -- Current
				Integer priceMin = getMapListingsRequest().getPriceMin();
				int priceMinIndex = priceMin == null ? 0 : priceFromValues.indexOf(priceMin.toString());
				Integer priceMax = getMapListingsRequest().getPriceMax();
				int priceMaxIndex = priceMax == null ? 0 : priceToValues.indexOf(priceMax.toString());
				// As for floor area, a set minimum with no maximum opens the to picker at its last
				// entry.
				priceMaxIndex = priceMaxIndex == 0 && priceMinIndex != 0 ? priceToValues.size() - 1 : priceMaxIndex;
				
				mOptionsListener.onUpdatePrice(priceFromArray, priceToArray, priceMinIndex, priceMaxIndex);
			}
		}
		
		@Override
		protected void update() {
			String any = getContext().getString(R.string.any);
			
			int listingTypeId = RESApplicationBase.getApplicationModelBase().getCurrentListingTypeId();
			Integer priceFrom = getMapListingsRequest().getPriceMin();

			String priceResourceNameFrom = getPriceResourceNameFrom(listingTypeId);
			List<JSATuple<String, String>> priceFromArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.internal_arrays, priceResourceNameFrom);
			List<String> priceFromNames = JSAArrayUtil.map(priceFromArray, new JSAFilterUtil.FirstTupleItemMapFunction());
			List<String> priceFromValues = JSAArrayUtil.map(priceFromArray, new JSAFilterUtil.SecondTupleItemMapFunction());
			
			String priceFromStr = priceFrom != null ? priceFromNames.get(priceFromValues.indexOf(priceFrom.toString())) : any;
			
			Integer priceTo = getMapListingsRequest().getPriceMax();

			String priceResourceNameTo = getPriceResourceNameTo(listingTypeId);
			List<JSATuple<String, String>> priceToArray = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.internal_arrays, priceResourceNameTo);
			List<String> priceToNames = JSAArrayUtil.map(priceToArray, new JSAFilterUtil.FirstTupleItemMapFunction());
			List<String> priceToValues = JSAArrayUtil.map(priceToArray, new JSAFilterUtil.SecondTupleItemMapFunction());

			String priceToStr = priceTo != null ? priceToNames.get(priceToValues.indexOf(priceTo.toString())) : any;

			if (priceFromStr.equals(any) && priceToStr.equals(any))
				setValue(any);
			else
				setValue(String.format(getContext().getString(R.string._range_from_n_to_m), priceFromStr, priceToStr));
		}
	}

	/**
	 * Open-homes toggle: entry 0 of R.array.open_homes means off and any other entry means on. The
	 * array needs at least two entries, since update shows entry 1 for on.
	 */
	private class OpenHomesRowType extends RowType {
		protected OpenHomesRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected List<String> getRowTypeItems() {
			return JSAArrayUtil.toArrayList(getResources().getStringArray(R.array.open_homes));
		}
		
		@Override
		protected void onRowValueSelected(int index) {
			// The two requests store the flag through different setters, but both take the same
			// true or false from the chosen index.
			getListingsRequest().setOpenHomeNext72Hours(index == 0 ? false : true);
			getMapListingsRequest().setOpenHome(index == 0 ? false : true);
		}
		
		@Override
		protected void update() {
			List<String> entries = JSAArrayUtil.toArrayList(getResources().getStringArray(R.array.open_homes));
			
			// The display reads only the map request's flag.
			setValue(getMapListingsRequest().getOpenHome() == true ? entries.get(1) : entries.get(0));
		}
	}

	/**
	 * Listed-after row backed by the listed_after tuples in R.xml.arrays: the labels are shown,
	 * and the second items, parsed as integers, are stored. Entry 0 clears the filter.
	 */
	private class ListedAfterRowType extends RowType {
		protected ListedAfterRowType(Context context, View row, String title) {
			super(context, row, title);
		}
		
		@Override
		protected List<String> getRowTypeItems() {
			List<JSATuple<String, String>> listedAfterValues = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, "listed_after");
			return JSAArrayUtil.map(listedAfterValues, new JSAFilterUtil.FirstTupleItemMapFunction());
		}
		
		@Override
		protected void onRowValueSelected(int index) {
			List<JSATuple<String, String>> listedAfterValues = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, "listed_after");
			List<String> listedAfterValueStrings = JSAArrayUtil.map(listedAfterValues, new JSAFilterUtil.SecondTupleItemMapFunction());
			List<Integer> listedAfterValuesNumber = JSAArrayUtil.map(listedAfterValueStrings, new JSAFilterUtil.StringToIntegerMapFunction());
			// Index 0 stores null whatever its tuple value; any other index stores its parsed
			// number. If entry 2 were (label, "14"), choosing it would store 14 in both requests.
			getListingsRequest().setListedAfter(index == 0 ? null : listedAfterValuesNumber.get(index));
			getMapListingsRequest().setListedAfterDays(index == 0 ? null : listedAfterValuesNumber.get(index));
		}
		
		@Override
		protected void update() {
			List<JSATuple<String, String>> listedAfterValues = JSAResourceUtil.parseStringTupleArray(getResources(), R.xml.arrays, "listed_after");
			List<String> listedAfterLabels = JSAArrayUtil.map(listedAfterValues, new JSAFilterUtil.FirstTupleItemMapFunction());
			List<String> listedAfterValueStrings = JSAArrayUtil.map(listedAfterValues, new JSAFilterUtil.SecondTupleItemMapFunction());
			List<Integer> listedAfterValuesNumber = JSAArrayUtil.map(listedAfterValueStrings, new JSAFilterUtil.StringToIntegerMapFunction());
			Integer listedAfterDays = getMapListingsRequest().getListedAfterDays();
			// A null stored value shows label 0. Otherwise the label is found by locating the
			// stored number among the parsed values; a number not in the list gives index -1 and
			// get throws.
			setValue(listedAfterDays == null ? listedAfterLabels.get(0) : listedAfterLabels.get(listedAfterValuesNumber.indexOf(listedAfterDays)));
		}
	}
}
