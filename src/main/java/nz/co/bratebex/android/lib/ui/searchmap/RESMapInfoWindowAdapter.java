/*
 * Supplies Google Maps with a custom info window for a marker. It fills one inflated balloon
 * layout with the marker's title and snippet, then styles it from the map item that one of the
 * marker bags holds for that marker. The same view is re-rendered on every getInfoWindow call.
 * Bags are searched in list order, and the first one that knows the marker wins.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import nz.co.bratebex.android.lib.R;
import nz.co.bratebex.android.lib.util.RESMapItem;

/**
 * A renderer that renders "balloon" (or "bubble" or "callout") for a single marker.
 */
public class RESMapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * One view shared by all markers, so each render overwrites what the previous marker set.
     */
    private final View mWindow;
    private final TextView mTitle;
    private final TextView mSnippet;
    private final ImageView mIcon;
    private final View mDirections;
    /**
     * The constructor guarantees this list holds at least one bag.
     */
    private final List<RESMarkerBag<?, ? extends RESMapItem>> mBags;

    public RESMapInfoWindowAdapter(Context context, RESMarkerBag<?, ? extends RESMapItem> bag) {
        this(context, toList(bag));
    }

    public RESMapInfoWindowAdapter(Context context, List<RESMarkerBag<?, ? extends RESMapItem>> bags) {
        if (context == null || bags == null || bags.size() == 0) {
            throw new IllegalArgumentException();
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mBags = bags;

        // Inflated without a parent because the map takes the returned view directly.
        mWindow = inflater.inflate(R.layout.search_map_balloon, null);
        mTitle = (TextView) mWindow.findViewById(R.id.balloon_item_title);
        mSnippet = (TextView) mWindow.findViewById(R.id.balloon_item_snippet);
        mIcon = (ImageView) mWindow.findViewById(R.id.imageview);
        mDirections = mWindow.findViewById(R.id.directions_imageview);
    }

    private static List<RESMarkerBag<?, ? extends RESMapItem>> toList(RESMarkerBag<?, ? extends RESMapItem> bag) {
        List<RESMarkerBag<?, ? extends RESMapItem>> list = new ArrayList<RESMarkerBag<?, ? extends RESMapItem>>();
        list.add(bag);
        return list;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        render(marker);
        return mWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // we don't want to render contents *only*
        return null;
    }

    private void render(Marker marker) {
        RESMapItem balloon = getMapItem(marker);

        // If no bag knows the marker, the view is hidden.
        if (balloon == null) {
            // INVISIBLE hides the window without drawing anything, yet keeps the view's measured
            // size.
            mWindow.setVisibility(View.INVISIBLE);
            return;
        }

        // Title and snippet use GONE when null, so an absent line takes no space in the balloon.
        mTitle.setVisibility(marker.getTitle() != null ? View.VISIBLE : View.GONE);
        mTitle.setText(marker.getTitle());
        mTitle.requestLayout();

        mSnippet.setVisibility(marker.getSnippet() != null ? View.VISIBLE : View.GONE);
        mSnippet.setText(marker.getSnippet());

        if (balloon != null) {
            // Selectable items get the bg_map_balloon background and a visible icon; other items
            // get the base background and no icon.
            mWindow.setBackgroundResource(balloon.isSelectable() ? R.drawable.bg_map_balloon : R.drawable.bg_map_balloon_base);
        }

        mWindow.setVisibility(balloon != null ? View.VISIBLE : View.INVISIBLE);
        if (balloon != null) {
            mIcon.setVisibility(balloon.isSelectable() ? View.VISIBLE : View.GONE);
        }
        // The directions image is hidden for every marker.
        mDirections.setVisibility(View.GONE);

        // Because the view is reused, it must be re-measured and redrawn for the new text and
        // background.
        mWindow.requestLayout();
        mWindow.invalidate();
    }

    /**
     * Returns null when no bag holds an item for the marker.
     */
    private RESMapItem getMapItem(Marker marker) {
        for (RESMarkerBag<?, ? extends RESMapItem> bag : mBags) {
            RESMapItem mapItem = bag.getMapItem(marker);
            if (mapItem != null) {
                return mapItem;
            }
        }
        return null;
    }

}
