/*
 * Gives the recent-listings list a cursor adapter tied to the hosting activity and created with a
 * null cursor; the inherited fragment provides the rest of the list behaviour.
 */
package nz.co.bratebex.android.ui.myproperty;

import nz.co.bratebex.android.lib.ui.myproperty.RESRecentListingsCursorAdapter;
import nz.co.bratebex.android.lib.ui.myproperty.RESRecentListingsListFragmentBase;

/**
 * Displays the user's recent listings.
 */
public class RESRecentListingsListFragment extends RESRecentListingsListFragmentBase {

    @Override
    protected RESRecentListingsCursorAdapter constructAdapter() {
        return new RESRecentListingsCursorAdapter(getActivity(), null);
    }
}
