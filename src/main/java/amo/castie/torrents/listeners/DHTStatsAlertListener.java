/*
 * Abstract jlibtorrent alert listener that subscribes only to DHT stats alerts. It adds up the
 * node counts of every bucket in the alert's routing table and passes the total to the subclass's
 * stats method. A null or empty routing table reports zero.
 */
package amo.castie.torrents.listeners;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.DhtRoutingBucket;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.DhtStatsAlert;

import java.util.ArrayList;

public abstract class DHTStatsAlertListener implements AlertListener {
    @Override
    public int[] types() {
        return new int[] {AlertType.DHT_STATS.swig()};
    }

    @Override
    public void alert(Alert<?> alert) {
        int nodes=0;
        // The type check guards the cast, so any other alert type produces no stats callback.
        if(alert instanceof DhtStatsAlert)
        {
            DhtStatsAlert nstats = (DhtStatsAlert)alert;
            ArrayList<DhtRoutingBucket> dbuckets = nstats.routingTable();

            if(dbuckets != null)
            {
                for(DhtRoutingBucket buck : dbuckets)
                {
                    nodes += buck.numNodes();
                }
            }

            stats(nodes);
        }
    }
    public abstract void stats(int nodes);
}
