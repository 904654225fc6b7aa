/*
 * Turns a location history into place clusters in one greedy pass. Fixes are taken in queue order,
 * and each joins the first existing cluster that accepts it through Cluster.tryAdd or else seeds a
 * new one. Clusters with fewer than minClusterSize fixes are then dropped. The result depends on
 * history order, since cluster centers move as fixes join.
 */
package mobi.valterex.sdk;

import java.util.ArrayList;
import java.util.Queue;

import unnamed.LocationFix;

public class ClusterBuilder {

    public final static int minClusterSize = 3;
    public final static int clusterDistance = 300;

    // returns the clusters with at least minClusterSize locations
    public static ArrayList<Cluster> buildClusters(Queue<LocationFix> history) {

        // create clusters
        ArrayList<Cluster> clusters = new ArrayList<Cluster>();

        // A null or empty history gives an empty list.
        if (history == null || history.size() < 1)
            return new ArrayList<Cluster>();

        for (LocationFix l : history) {
            boolean added = false;
            for (Cluster c : clusters) {
                if (c.tryAdd(l, l.getTime())) {
                    added = true;
                    break;
                }
            }

            if (!added) {
                // The OTHER type is provisional; the Cluster constructor reclassifies from this
                // fix's time.
                clusters.add(new Cluster(Cluster.ClusterType.OTHER, l));
            }
        }

        ArrayList<Cluster> validClusters = new ArrayList<Cluster>();
        // keep only clusters that are large enough
        for (Cluster c : clusters) {
            if (c.size() >= ClusterBuilder.minClusterSize) {
                validClusters.add(c);
            }
        }

        return validClusters;
    }

}
