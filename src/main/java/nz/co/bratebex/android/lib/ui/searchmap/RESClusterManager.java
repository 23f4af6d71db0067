/*
 * Caches map listing clusters per zoom level in a SparseArray, with a matching SparseBooleanArray
 * that records whether each level's clusters cover areas rather than single points. Callers store
 * a level with addClusters, which notifies the required listener unless told not to. Later reads
 * go through bestClusterLevel, which picks the stored level nearest the requested zoom, so a zoom
 * with no data of its own falls back to a neighbouring level.
 */
package nz.co.bratebex.android.lib.ui.searchmap;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.bratebex.android.lib.eo.server.rest.RESMapListingResource.ListingCluster;

public final class RESClusterManager {

    /**
     * Cap passed to JSAArrayUtil.trim each time a level's list is stored.
     */
    private static final int MAX_CLUSTERS_PER_LEVEL = 100;
    /**
     * Levels above this value are reported as not clustered by isZoomLevelClustered, whatever flag
     * was stored for them.
     */
    private static final int MAX_ZOOM_LEVEL_CLUSTERED_LEVEL = 100;
    /**
     * Keyed by zoom level; a later addClusters for the same level replaces the earlier list and
     * flag.
     */
    private SparseArray<List<ListingCluster>> mZoomClusterMap;
    private SparseBooleanArray mZoomClusterClusteredMap;
    private ClusterChangeListener mClusterChangeListener;

    /**
     * The listener is required because addClusters and triggerClusterChangeEvent call it without
     * checking for null.
     */
    public RESClusterManager(ClusterChangeListener clusterChangeListener) {
        if (clusterChangeListener == null) {
            throw new IllegalArgumentException("cluster change listener cannot be null");
        }
        mZoomClusterMap = new SparseArray<List<ListingCluster>>();
        mZoomClusterClusteredMap = new SparseBooleanArray();
        this.mClusterChangeListener = clusterChangeListener;
    }

    /**
     * Clearing does not notify the listener; callers needing a redraw can follow with
     * triggerClusterChangeEvent.
     */
    public void clearClusters() {
        mZoomClusterMap.clear();
        mZoomClusterClusteredMap.clear();
    }

    public void addClusters(int zoomLevel, List<ListingCluster> clusters) {
        addClusters(zoomLevel, clusters, false);
    }

    public void addClusters(int zoomLevel, List<ListingCluster> clusters, boolean preventClusterChangeEvent) {
        mZoomClusterMap.put(zoomLevel, JSAArrayUtil.trim(clusters, MAX_CLUSTERS_PER_LEVEL));

        // The flag is computed from the list as passed in, not from the trimmed list that is
        // stored.
        mZoomClusterClusteredMap.put(zoomLevel, areClustersClustered(clusters));

        if (!preventClusterChangeEvent) {
            mClusterChangeListener.onClusterChange(zoomLevel);
        }
    }

    public void triggerClusterChangeEvent(int zoomLevel) {
        this.mClusterChangeListener.onClusterChange(zoomLevel);
    }

    /**
     * Returns the requested level if it is stored or if nothing is stored; otherwise returns the
     * stored level with the smallest absolute distance.
     */
    public int bestClusterLevel(int zoomLevel) {
        // If we have no levels, don't do anything.
        if (mZoomClusterMap.size() == 0) {
            return zoomLevel;
        }
        // If we already have a map for this level, then don't do any other work.
        if (mZoomClusterMap.get(zoomLevel) != null) {
            return zoomLevel;
        }

        int bestDistance = Integer.MAX_VALUE;
        int bestLevel = zoomLevel;

        // SparseArray keys come back in ascending order, so the <= lets the higher level win ties:
        // with levels 10 and 14 stored, zoom 12 gives 14 and zoom 11 gives 10.
        for (int theLevel = 0; theLevel < mZoomClusterMap.size(); theLevel++) {
            int checkLevel = mZoomClusterMap.keyAt(theLevel);
            int currentDistance = Math.abs(zoomLevel - checkLevel);
            if (currentDistance <= bestDistance) {
                bestDistance = currentDistance;
                bestLevel = checkLevel;
            }
        }
        return bestLevel;
    }

    public List<ListingCluster> bestClustersForLevel(int zoomLevel) {
        if (mZoomClusterMap.size() == 0) {
            return new ArrayList<ListingCluster>();
        }

        int bestZoomLevel = bestClusterLevel(zoomLevel);
        List<ListingCluster> clusters = mZoomClusterMap.get(bestZoomLevel);
        // Falls back to an empty list so callers never receive null.
        clusters = clusters == null ? new ArrayList<ListingCluster>() : clusters;
        return clusters;
    }

    public boolean isZoomLevelClustered(int zoomLevel) {
        // The indexOfKey check is needed because get returns false both for a missing level and
        // for one stored as false.
        if (zoomLevel <= MAX_ZOOM_LEVEL_CLUSTERED_LEVEL && mZoomClusterClusteredMap.indexOfKey(zoomLevel) >= 0) {
            return mZoomClusterClusteredMap.get(zoomLevel);
        }
        return false;
    }

    /**
     * An empty list gives false, and the first matching cluster ends the scan. A cluster with
     * listings whose bounds span latitude but have zero longitude span does not count, because
     * both spans must be non-zero.
     */
    private boolean areClustersClustered(List<ListingCluster> clusters) {
        for (ListingCluster cluster : clusters) {
            // A cluster without listings, or one that covers an area (not a single point), means the level is clustered.
            if (cluster.listings == null || cluster.listing_count == 0 ||
                    (cluster.getBounds().getLatitudeSpan() != 0.0 && cluster.getBounds().getLongitudeSpan() != 0.0)) {
                return true;
            }
        }
        return false;
    }

    public interface ClusterChangeListener {
        /**
         * Receives the zoom level whose clusters were stored or re-announced.
         */
        public void onClusterChange(int zoomLevel);
    }
}
