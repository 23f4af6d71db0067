package nz.co.bratebex.android.lib.ui.searchmap;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource;

/**
 * A subtype of {@link RESMapMarkerBag} that handles {@link OpenHomeMarkerConfig}s
 */
public class RESOpenHomeMapMarkerBag extends RESMapMarkerBag
{
	/**
	 * Indexed in parallel with the cluster list: the open home at position i belongs to the
	 * cluster at index i.
	 */
	private final List<RESListing.OpenHome> mHomes;
	
	
	public RESOpenHomeMapMarkerBag(GoogleMap googleMap, Context context, BagListener listener, List<RESListing.OpenHome> homes)
	{
		super(googleMap, context, listener);
		
		mHomes = homes;
	}


	/**
	 * <p>
	 * To keep the {@link RESListing.OpenHome} list in sync with the {@link RESMapListingResource.ListingCluster} list, we need to override this to return an {@link OpenHomeMarkerConfig}
	 * </p>
	 */
	@Override
	protected MarkerConfig getMapItem(RESMapListingResource.ListingCluster cluster, int index)
	{
		MarkerConfig config = super.getMapItem(cluster, index);
		// Only configs the base class built as open home markers are rebuilt; all other configs
		// are returned unchanged.
		if (config instanceof OpenHomeMarkerConfig)
		{
			LatLng latLng = new LatLng(cluster.getLatitude(), cluster.getLongitude());
			
			// An index with no matching open home gives null rather than a marker paired with the
			// wrong home.
			if (index >= 0 && index < mHomes.size())
			{
				config = new OpenHomeMarkerConfig(this, latLng, cluster, mHomes.get(index));
			}
			else
			{
				config = null;
			}
		}
		
		return config;
	}
}
