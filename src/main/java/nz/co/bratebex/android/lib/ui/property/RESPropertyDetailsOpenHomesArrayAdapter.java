/*
 * A list adapter for a listing's open-home times. Each row shows the formatted date and time, plus
 * an add control that opens an action dialog. The dialog's static helpers can add the time to a
 * calendar through an ACTION_EDIT chooser, or save or remove it in the user's open homes through
 * background intent services, each followed by a toast. Whether a time is already saved is checked
 * against the application model's cached open homes, and adding is offered only while fewer than
 * 50 are cached.
 */
package nz.co.bratebex.android.lib.ui.property;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAFilterUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.core.RESApplicationBase;
import nz.co.bratebex.android.lib.core.RESConstantsBase;
import nz.co.bratebex.android.lib.eo.database.util.RESDbUtil;
import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.FullListing;
import nz.co.bratebex.android.lib.eo.server.object.RESListing.OpenHome;
import nz.co.bratebex.android.lib.model.RESApplicationModelBase;
import nz.co.bratebex.android.lib.util.RESListingUtil;

import org.jsoup.Jsoup;

public final class RESPropertyDetailsOpenHomesArrayAdapter extends JSACustomArrayAdapter<RESListing.OpenHome,
	RESPropertyDetailsOpenHomesArrayAdapter.RowWrapper> {
	
	//{{ ViewHolder
	
	public static class RowWrapper extends JSACustomRowWrapper {
		private TextView mTimeTextView;
		private TextView mAddTextView;
		
		/**
		 * Looks up the row's two text views once, so updateRow can reuse them.
		 */
		public RowWrapper(View row) {
			super(row);
			mTimeTextView = (TextView)row.findViewById(R.id.time_textview);
			mAddTextView = (TextView)row.findViewById(R.id.add_textview);
		}
	}
	
	//}}
	
	//{{ Variables
	
	private RESListing.FullListing mListing;
	
	//}}
	
	
	
	//{{ Constructor
	
	public RESPropertyDetailsOpenHomesArrayAdapter(Activity activity, List<OpenHome> listings, RESListing.FullListing listing) {
		super(RowWrapper.class, activity, R.layout.property_details_open_home_row, listings);
		mListing = listing;
	}
	
	//}}

	
	
	//{{ JSACustomArrayAdapter
	
	@Override
	protected void updateRow(final RowWrapper wrapper, final OpenHome openHome) {
		
		// open home time
		String openHomeText = getOpenHomeText(openHome, getContext());
		// INVISIBLE rather than GONE keeps the row height when no text can be built.
		wrapper.mTimeTextView.setVisibility(openHomeText != null ? View.VISIBLE : View.INVISIBLE);
		if (openHomeText != null) {
			wrapper.mTimeTextView.setText(openHomeText);
		}
		
		// add
		wrapper.mAddTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every row's dialog uses the single listing given to the constructor.
				onProperty(openHome, mListing, getContext());
			}
		});
	}
	
	//}}
	
	
	
	//{{ Handle On A Property In The Open Home List
	
	public static String getOpenHomeText(OpenHome openHome, Context context) {
		
		String openHomeText = RESListingUtil.getOpenHomeDateTimeText(openHome, 
				context.getString(R.string.date_at_time));
		return openHomeText;
	}
	
	public static void onProperty(final OpenHome openHome, final FullListing listing, final Context context) {
		
		// already an open home
		RESApplicationModelBase applicationModelBase = RESApplicationBase.getApplicationModelBase();
		List<JSATuple<OpenHome, FullListing>> openHomeTuples = applicationModelBase.getCachedOpenHomes();
		// Keeps only the OpenHome half of each cached (open home, listing) pair.
		List<OpenHome> openHomes = JSAArrayUtil.map(openHomeTuples, new JSAFilterUtil.FirstTupleItemMapFunction());
		boolean isOpenHome = openHomes != null && openHomes.contains(openHome);
		// A null cache counts as having room, and 50 or more cached entries hide the add option.
		boolean canAddOpenHome = openHomes == null || openHomes.size() < 50;
		// Null means neither add nor remove applies, and the null filter below then drops that
		// choice.
		final String openHomeText = isOpenHome ? 
			context.getString(R.string.remove_from_open_homes) :
			(canAddOpenHome ? context.getString(R.string.add_to_open_homes) : null);
			
		// choices
		String[] choices = JSAArrayUtil.toArray(
				JSAArrayUtil.filter(
					new String[] {context.getString(R.string.add_to_calendar), openHomeText}, 
						new JSAFilterUtil.NonNullFilterFunction()), 
				String.class);
		// dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Nothing is preselected (-1), so the first tap picks an action.
		builder.setTitle(getOpenHomeText(openHome, context))
		.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				dialog.dismiss();
				
				// "Add to calendar" is always at index 0. Any other index is the second option,
				// whose meaning is read back from openHomeText.
				if (which == 0) {
					addOpenHomeToCalendar(openHome, listing, context);
				}
				else {
					// open home
					if (openHomeText.equals(context.getString(R.string.add_to_open_homes))) {
						addOpenHomeToOpenHomes(openHome, listing, context);
					}
					else {
						removeOpenHomeFromOpenHomes(openHome, context);
					}
				}
				
				// analytics
				if (which != 0) {
					// A page view is logged for an add or remove and for cancel, but not for the
					// calendar choice.
					RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS);
				}
			}})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// analytics
				RESApplicationBase.getAnalyticsTracker().trackPageView(RESConstantsBase.PAGE_LISTING_DETAILS);
				dialog.dismiss();
			}
		})
		.show();
	}
	
	//}}
	
	
	
	//{{ Add To Calendar
	
	public static void addOpenHomeToCalendar(OpenHome openHome, RESListing.FullListing listing, Context context) {
		
		Intent intent = new Intent(Intent.ACTION_EDIT);
		// Treated as having an address only when there is at least one address line.
		boolean hasAddress = listing.address != null && listing.address.text != null && listing.address.text.size() != 0;
		// The title uses only the first address line, while the location joins all non-null lines
		// with ", ".
		String title = hasAddress ?
			context.getString(R.string.open_home) + " - " + listing.address.text.get(0) : 
			context.getString(R.string.open_home);
		String where = hasAddress ? 
			JSAArrayUtil.join(
					JSAArrayUtil.filter(listing.address.text, new JSAFilterUtil.NonNullFilterFunction()),
					", ") 
					: null;
		
		// data
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("title", title);
		intent.putExtra("description", getOpenHomeDescription(listing));
		if (where != null) {
			intent.putExtra("eventLocation", where);
		}
		// Times are passed as epoch milliseconds; the end time is optional and is skipped when
		// null.
		intent.putExtra("beginTime", openHome.getStartTime().getTime());
		if (openHome.getEndTime() != null) {
			intent.putExtra("endTime", openHome.getEndTime().getTime());
		}
		
		// show
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.add_to_calendar)));
	}

	/**
	 * @return 
	 * 		The plain text description of the open home
	 */
	public static String getOpenHomeDescription(FullListing listing) {
		
		// The HTML description is reduced to plain text with Jsoup.
		String description = null;
		if (listing.description != null) {
			description = Jsoup.parse(listing.description).text();
		}
		// Joins teaser, description and URL with a blank line between them, skipping any that are
		// null.
		String openHomeDescription = JSAArrayUtil.join(
				JSAArrayUtil.filter(
						new String[] {
								listing.teaser,
								description, 
								listing.url}, 
						new JSAFilterUtil.NonNullFilterFunction()), 
				"\n\n");
		return openHomeDescription;
	}
	
	//}}
	
	
	
	//{{ Add To Open Homes

	public static void addOpenHomeToOpenHomes(OpenHome openHome, FullListing listing, Context context) {
		
		// The service is started with the application context; the toast still uses the passed
		// context.
		RESDbUtil.AddOpenHomeIntentService.startService(context.getApplicationContext(), listing, openHome.id);
		Toast.makeText(context, context.getString(R.string.open_home_added), Toast.LENGTH_SHORT).show();
	}

	//}}
	
	
	
	//{{ Remove From Open Homes
	
	public static void removeOpenHomeFromOpenHomes(OpenHome openHome, Context context) {
	
		// Removal is by open-home id only, so no listing is needed.
		RESDbUtil.RemoveOpenHomeIntentService.startService(context.getApplicationContext(), openHome.id);
		Toast.makeText(context, context.getString(R.string.open_home_removed), Toast.LENGTH_SHORT).show();
	}
	
	//}}
}
