/*
 * Computes and shows a periodic mortgage repayment for a listing. The inputs are an editable house
 * price, three seek bars for deposit percentage, loan term and interest rate, and a payment
 * frequency picked from a dialog. Each input change leads to updateView, which reads the widgets
 * back into the fields, refreshes the labels and calls calculatePaymentAmount. updateView does
 * nothing until onActivityCreated has bound the views and setListing has supplied a listing, so
 * either call order ends in a full refresh. The fragment also listens to the application model and
 * rebuilds the advertisement banner when an "adImage" property change arrives.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.widget.dialog.JSATextDialog;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESWestpacResource;
import nz.co.bratebex.android.lib.eo.server.util.RESServerRequestUtil;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.util.RESListingUtil;

/**
 * Fragment showing a mortgage affordability calculator for a listing
 */
public final class RESPropertyAffordabilityFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent> {

	/**
	 * Each seek bar is sized from a min, max and step triple. The deposit bar gets 50 / 1 = 50
	 * ticks, and updateView maps progress p back as 0 + 50 * p / 50 percent.
	 */
	private static final int MIN_DEPOSIT_PERCENT = 0;
	private static final int MAX_DEPOSIT_PERCENT = 50;
	private static final int DEPOSIT_PERCENT_STEP = 1;
	
	/**
	 * The loan term bar gets (30 - 1) / 1 = 29 ticks, so progress 29 maps back to 1 + 29 * 29 / 29
	 * = 30 years.
	 */
	private static final int MIN_LOAN_TERM = 1;
	private static final int MAX_LOAN_TERM = 30;
	private static final int LOAN_TERM_STEP = 1;
	
	/**
	 * The interest bar gets (12.0 - 1.0) / 0.1, about 110 ticks, one per tenth of a percent.
	 */
	private static final double MIN_INTEREST_RATE = 1.0;
	private static final double MAX_INTEREST_RATE = 12.0;
	private static final double INTEREST_RATE_STEP = 0.1;
	
	/**
	 * Stays null until setListing is called, and updateView returns early while it is null.
	 */
	private RESListing.FullListing mListing;
	
	/**
	 * Keeps the last value that parsed, because a failed parse in updateView leaves it unchanged.
	 */
	private int mHousePrice;
	private int mDepositPercent = MIN_DEPOSIT_PERCENT;
	private int mLoanTerm = MIN_LOAN_TERM;
	private double mInterestRate = MIN_INTEREST_RATE;
	
	private EditText mHousePriceTextView;
	private TextView mDepositTextView;
	private SeekBar mDepositSeekBar;
	private TextView mLoanTermTextView;
	private SeekBar mLoanTermSeekBar;
	private TextView mInterestRateTextView;
	private SeekBar mInterestRateSeekBar;
	private View mPaymentFrequencyRow;
	private TextView mPaymentFrequencyTextView;
	private TextView mPaymentAmountTextView;
	
	private ImageView mAdvertisementImageView;
	
	private boolean mViewsInitialised;
	/**
	 * Set by the text watcher on every change to the price box. While it is false, updateView
	 * overwrites the box with the listing's price.
	 */
	protected boolean mEditedHousePrice;

	private static final long TICKER_UPDATE_DELAY = 100;
	/**
	 * Runs updateView repeatedly while a seek bar is being dragged. It is started and stopped by
	 * SimpleOnSeekBarChangeListener.
	 */
	private JSATickerRunnable mTickerRunnable;
	
	/**
	 * Indexes two parallel lists built from the same XML array, so the title and value at one
	 * index describe the same frequency. The value is used as payments per year.
	 */
	private int mPaymentFrequencyIndex = 0;
	private List<String> mPaymentFrequencyTitles;
	private List<Double> mPaymentFrequencyValues;
	
	//}}
	
	
	
	//{{ Life Cycle
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.property_affordability_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
		
		mHousePriceTextView = (EditText)getView().findViewById(R.id.house_price_textview);
		
		mDepositTextView = (TextView)getView().findViewById(R.id.deposit_textview);
		mDepositSeekBar = (SeekBar)getView().findViewById(R.id.deposit_seekbar);
		
		mLoanTermTextView = (TextView)getView().findViewById(R.id.loan_term_textview);
		mLoanTermSeekBar = (SeekBar)getView().findViewById(R.id.loan_term_seekbar);
		
		mInterestRateTextView = (TextView)getView().findViewById(R.id.interest_rate_textview);
		mInterestRateSeekBar = (SeekBar)getView().findViewById(R.id.interest_rate_seekbar);
		
		mPaymentFrequencyRow = getView().findViewById(R.id.payment_frequency_row);
		mPaymentFrequencyTextView = (TextView)getView().findViewById(R.id.payment_frequency_textview);
		mPaymentAmountTextView = (TextView)getView().findViewById(R.id.payment_amount_textview);
		
		// Each bar's max is set here, and updateView divides progress by that max. Changing a
		// range therefore needs only these calls and the constants.
		mDepositSeekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener());
		mDepositSeekBar.setMax(MAX_DEPOSIT_PERCENT / DEPOSIT_PERCENT_STEP);
		mLoanTermSeekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener());
		mLoanTermSeekBar.setMax((MAX_LOAN_TERM - MIN_LOAN_TERM) / LOAN_TERM_STEP);
		mInterestRateSeekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener());
		mInterestRateSeekBar.setMax((int)((MAX_INTEREST_RATE - MIN_INTEREST_RATE) / INTEREST_RATE_STEP));
		
		// favour the westpac rate if we can
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		RESWestpacResource.RatesResult rates = applicationModelBase.getCurrentWestpacRates();
		// Clamps the bank's floating rate into 1.0 to 12.0 and rounds it to one decimal. For
		// example, 6.74 becomes 67.4, rounds to 67, and gives 6.7. Without rates, the minimum of
		// 1.0 is used.
		mInterestRate = rates != null ? 
			Math.round(Math.max(MIN_INTEREST_RATE, 
				Math.min(rates.floating, 
					MAX_INTEREST_RATE)) 
			* 10) / 10.0 
		: MIN_INTEREST_RATE;
		// Turns the rate back into a tick, for example (6.7 - 1.0) / 0.1 rounds to 57. The
		// progress callback this fires hits the early return in updateView, because
		// mViewsInitialised is still false.
		mInterestRateSeekBar.setProgress((int)Math.round((mInterestRate - MIN_INTEREST_RATE) / INTEREST_RATE_STEP));
		
		mPaymentFrequencyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onPaymentFrequencyRowClick();
			}
		});
		
		mAdvertisementImageView = (ImageView)getView().findViewById(R.id.ad_imageview);
		mAdvertisementImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdvertisementImageClick();
			}
		});
		
		// Any keystroke marks the price as edited and recalculates at once.
		mHousePriceTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { /* do nothing */ }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mEditedHousePrice = true;
				updateView();
			}});
			
		updateAdvertisementImage();
		
		// payment frequencies
		List<Map<String, String>> mortgagePaymentFrequencies = JSAResourceUtil.parseStringMapArray(
				getResources(), R.xml.arrays, "mortgage_payment_frequency");
		mPaymentFrequencyTitles = JSAArrayUtil.map(mortgagePaymentFrequencies, 
				new JSAFilterUtil.MapItemMapFunction("title"));
		List<String> mPaymentFrequencyValueStrings = JSAArrayUtil.map(mortgagePaymentFrequencies, 
				new JSAFilterUtil.MapItemMapFunction("value"));
		mPaymentFrequencyValues = JSAArrayUtil.map(mPaymentFrequencyValueStrings, 
				new JSAFilterUtil.StringToDoubleMapFunction());
		
		mTickerRunnable = new JSATickerRunnable(TICKER_UPDATE_DELAY, true) {
			@Override
			public void tick() {
				updateView();
			}
		};
		
		// Paired with unregisterListener in onDestroy.
		applicationModelBase.registerListener(this);
		// Set only after all views, lists and the ticker exist, so earlier callbacks return before
		// touching unset fields.
		mViewsInitialised = true;
		
		updateView();
	}

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On the first attach the views are not yet bound, so this returns straight away.
		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Logs a page view on every start, not just the first one.
		RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_AFFORDABILITY);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		applicationModelBase.unregisterListener(this);
	}
	//}}
	
	
	
	//{{ Refresh the View
	
	public void updateView() {
		if (!mViewsInitialised || mListing == null) {
			return;
		}
		
		// getString below needs the fragment to be attached.
		if (!isAdded()) {
			return;
		}
		
		// Strips commas and dollar signs, for example "$450,000" becomes "450000" and parses to
		// 450000. Empty text, other characters or a value beyond int range throw, and the previous
		// price stays.
		try {
			String housePriceString = mHousePriceTextView.getText().toString();
			if (housePriceString.contains(",")) {
				housePriceString = JSAStringUtil.remove(",", housePriceString);
			}
			if (housePriceString.contains("$")) {
				housePriceString = housePriceString.replace("$", "");
			}
			mHousePrice = Integer.valueOf(housePriceString);
		}
		catch (NumberFormatException e) {
			//fall through
		}
		
		// The deposit is rounded to the nearest whole percent.
		mDepositPercent = (int)Math.round(MIN_DEPOSIT_PERCENT + 
				(MAX_DEPOSIT_PERCENT - MIN_DEPOSIT_PERCENT) * 
				(mDepositSeekBar.getProgress() / (double)mDepositSeekBar.getMax()));
		
		// The (int) cast truncates the term to whole years.
		mLoanTerm = (int)(MIN_LOAN_TERM + 
				(MAX_LOAN_TERM - MIN_LOAN_TERM) * 
				(mLoanTermSeekBar.getProgress() / (double)mLoanTermSeekBar.getMax()));
		
		// The rate is not rounded here; only the label below shows one decimal.
		mInterestRate = MIN_INTEREST_RATE + 
				(MAX_INTEREST_RATE - MIN_INTEREST_RATE) * 
				(mInterestRateSeekBar.getProgress() / (double)mInterestRateSeekBar.getMax());
		
		// Until the user edits the price, the listing's price is copied in whenever it has one.
		// Otherwise the current value is written back.
		if (!mEditedHousePrice) {
			boolean hasPrice = 
				mListing.price != null &&
				mListing.price.price != null;
			if (hasPrice) {
				mHousePrice = mListing.price.price;
			}
			mHousePriceTextView.setText(RESListingUtil.formatPriceWithoutCommas(mHousePrice));
		}
		
		String depositText = mDepositPercent + "%";
		// For example, 500000 at 20 percent gives 500000 * 20 / 100.0 = 100000 shown after the
		// percentage.
		depositText += " = " + RESListingUtil.formatPrice((double)mHousePrice * mDepositPercent / 100.0);
		mDepositTextView.setText(depositText);
		mLoanTermTextView.setText(MessageFormat.format(getString(R.string.n_years), mLoanTerm));
		mInterestRateTextView.setText(String.format("%.1f", mInterestRate) + "%");
		
		mPaymentFrequencyTextView.setText(mPaymentFrequencyTitles.get(mPaymentFrequencyIndex));

        double paymentAmount = calculatePaymentAmount();
		mPaymentAmountTextView.setText(RESListingUtil.formatPrice(paymentAmount));
	}
	
	/**
	 * Uses the annuity formula r * P / (1 - (1 + r)^-n). For example, price 500000 with a 20
	 * percent deposit gives P = 400000. A 6 percent rate paid 12 times a year gives r = 0.005, and
	 * 30 years gives n = 360. (1.005)^-360 is about 0.166, so the payment is about 2000 / 0.834,
	 * roughly 2398.
	 */
	private double calculatePaymentAmount() {
		
		double numberOfPaymentsPerYear = mPaymentFrequencyValues.get(mPaymentFrequencyIndex);
		
		// 'r' is the interest rate per period
		double r = (mInterestRate / 100.0) / numberOfPaymentsPerYear;
		
		// 'P' is the amount to be borrowed
		double P = mHousePrice * (100.0 - mDepositPercent) / 100.0;
		
		// 'n' is the total number of loan term periods
		int n = (int)(mLoanTerm * numberOfPaymentsPerYear);
		
		double paymentAmount =
				(r * P) / 
				(1 - Math.pow(1 + r, -n));
		return paymentAmount;
	}
	
	//}}
	
	
	
	//{{ Custom Controls

	private class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		
		/**
		 * Every progress change, including changes made in code, goes through updateView.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateView();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Ticking starts while a finger is on the bar and stops when it lifts.
			mTickerRunnable.start();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mTickerRunnable.stop();
		}
	}

	
	//}}
	
	
	
	//{{ Set Selected Listing
	
	public void setListing(RESListing.FullListing listing) {
		// Can be called before or after the views are bound; updateView decides whether anything
		// is drawn.
		mListing = listing;
		updateView();
	}
	
	//}}
	
	
	
	//{{ Payment Frequency Menu
	
	private void onPaymentFrequencyRowClick() {
		
		String[] paymentFrequencyTitles = JSAArrayUtil.toArray(mPaymentFrequencyTitles, String.class);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.payment_frequency))
		.setSingleChoiceItems(paymentFrequencyTitles, mPaymentFrequencyIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog closes on any pick, but a recalculation runs only when the frequency
				// actually changes.
				dialog.dismiss();
				// only update UI if selected item is different
				if (which != mPaymentFrequencyIndex) {
					mPaymentFrequencyIndex = which;
					updateView();
				}
			}})
		.show();		
	}

	//}}
	
	
	
	//{{ Advertisement
	
	private void updateAdvertisementImage() {
		
		// The banner is shown only when both an image file and a target URL are known for the
		// mortgage section. Otherwise the view is hidden and a background download is started.
		// onEvent reruns this method when an "adImage" property change arrives.
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		
		boolean showAdImage = false;
		
		String section = applicationModelBase.getCurrentAdhubSection("mortgage");
		showAdImage = 
				(applicationModelBase.getAdImage(section) != null) &&
				(applicationModelBase.getAdImageUrl(section) != null);
		
		int visibility = !showAdImage ? View.GONE : View.VISIBLE;
		mAdvertisementImageView.setVisibility(visibility);
		
		int displayWidth = JSADimensionUtil.getDefaultDisplayWidth(getActivity());
		if (showAdImage) {	
			Bitmap bitmap = BitmapFactory.decodeFile(applicationModelBase.getAdImage(section).getAbsolutePath());
			// The decoded bitmap is passed with the display width to JSABitmapUtil.tileBitmapEnds
			// before it is shown.
			bitmap = JSABitmapUtil.tileBitmapEnds(bitmap, displayWidth);
			
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
			mAdvertisementImageView.setImageDrawable(bitmapDrawable);
		}
		else {
			// download the ad image in the background
			RESServerRequestUtil.DownloadAdImageIntentService.startService(getActivity().getApplicationContext(), section);
		}
	}
	
	/**
	 * Looks up the section and URL again at click time rather than reusing values from when the
	 * image was set.
	 */
	private void onAdvertisementImageClick() {
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		
		String section = applicationModelBase.getCurrentAdhubSection("mortgage");
		String adImageUrl = applicationModelBase.getAdImageUrl(section);
		if (adImageUrl != null) {
			// open web browser
			RESListingUtil.openBrowser(getActivity(), adImageUrl);
		}
	}

	//}}
	
	
	
	//{{ Menu
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.property_menu_affordability, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		if (id == R.id.terms) {
			
			Context context = getActivity().getApplicationContext();
			// The terms are an HTML raw resource, rendered to styled text before going into the
			// dialog.
			CharSequence html = Html.fromHtml(JSAResourceUtil.getRawResource(context, R.raw.mortgage_terms).toString());
			JSATextDialog.create(getActivity(), getString(R.string.mortgage_terms), html)
				.show();
			handled = true;
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	//}}
	
	
	
	//{{ JSAOnEventListener
	
	@Override
	public void onEvent(JSAPropertyChangeEvent event) {
		
		// Other property names are ignored.
		if (event.getPropertyName().equals("adImage")) {
			updateAdvertisementImage();
		}
	}
	
	//}} 
}
