/*
 * Builds the my-property list adapter from the hosting activity and the supplied listing
 * summaries; the inherited fragment provides the rest of the list behaviour.
 */
package nz.co.bratebex.android.ui.myproperty;

import java.util.List;

import nz.co.bratebex.android.lib.eo.server.object.RESListing;
import nz.co.bratebex.android.lib.ui.myproperty.RESMyPropertyArrayAdapter;
import nz.co.bratebex.android.lib.ui.myproperty.RESMyPropertyListFragmentBase;

public class RESMyPropertyListFragment extends RESMyPropertyListFragmentBase {

    @Override
    protected RESMyPropertyArrayAdapter constructAdapter(final List<RESListing.BasicListing> data) {
        // Needs an attached fragment, since getActivity returns null otherwise.
        return new RESMyPropertyArrayAdapter(getActivity(), data);
    }
}
