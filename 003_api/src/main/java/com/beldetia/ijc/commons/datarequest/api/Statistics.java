/*
 * Collects per-entity Statistic records for one relational data request in two maps, one for
 * vertex loading and one for entity responses, and sums their durations. A record is created
 * lazily the first time a getter asks for an entity id, after checking that the id names a vertex
 * in the request's data tree; later calls return the same object for the caller to stamp. Creation
 * runs under a shared lock, while the totals and toString read the maps directly.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class Statistics {

    private final RelationalDataRequest dataRequest;
    private final Map<String, Statistic> vertexStatistics = Maps.newHashMap();
    private final Map<String, Statistic> entityResponseStatistics = Maps.newHashMap();
    /**
     * Guards the look-up-then-create sequence in getStatistic for both maps.
     */
    private final Object lock = new Object();
    private final long creationTime;

    public Statistics(RelationalDataRequest dataRequest) {
        this.dataRequest = dataRequest;
        this.creationTime = System.currentTimeMillis();
    }

    public Statistic getVertexStatistic(String entityId) {
        return getStatistic(entityId, vertexStatistics);
    }

    /**
     * Returns a snapshot: records created later do not appear in it, but the Statistic objects it
     * holds are the same mutable instances.
     */
    public Map<String, Statistic> getVertexStatistics() {
        return ImmutableMap.copyOf(vertexStatistics);
    }

    public Map<String, Statistic> getEntityResponseStatistics() {
        return ImmutableMap.copyOf(entityResponseStatistics);
    }

    /**
     * Looks the id up in the given map and, if absent, searches the request's tree depth-first
     * from the root vertex; an unknown id fails with a NullPointerException carrying the message
     * and nothing is stored. A new record wraps the found vertex's entity and is kept under the
     * requested id.
     */
    private Statistic getStatistic(String entityId, Map<String, Statistic> entToStatistic) {
        synchronized (lock) {
            Statistic vertexStatistic = entToStatistic.get(entityId);
            if (vertexStatistic == null) {
                Vertex vertex = dataRequest.getDataTree().getRootVertex().findVertex(entityId);
                Preconditions.checkNotNull(vertex, "Vertex doesn't exist for " + entityId);
                vertexStatistic = new Statistic(vertex.getEntity());
                entToStatistic.put(entityId, vertexStatistic);
            }

            return vertexStatistic;
        }
    }

    public Statistic getEntityResponseStatistic(String entityId) {
        return getStatistic(entityId, entityResponseStatistics);
    }

    /**
     * Only records with a positive end access time are summed, so an entity whose access has not
     * ended adds nothing. Example: records with access 100 to 160 and 200 to 230 give 60 + 30 =
     * 90.
     */
    public long getTotalVertexAccessTime() {
        long sum = 0;
        for (Statistic vs : vertexStatistics.values()) {
            if (vs.getEndAccessTime() > 0) {
                sum += vs.getEndAccessTime() - vs.getStartAccessTime();
            }
        }
        return sum;
    }

    public long getTotalVertexReadTime() {
        long sum = 0;
        for (Statistic vs : vertexStatistics.values()) {
            // Vertex read time is counted when the end retrieve time was set (not -1).
            if (vs.getEndRetrieveTime() > 0) {
                sum += vs.getEndRetrieveTime() - vs.getStartRetriveTime();
            }
        }
        return sum;
    }

    /**
     * Same rule as the vertex access total, applied to the entity response records.
     */
    public long getTotalEntityResposeAccessTime() {
        long sum = 0;
        for (Statistic es : entityResponseStatistics.values()) {
            if (es.getEndAccessTime() > 0) {
                sum += es.getEndAccessTime() - es.getStartAccessTime();
            }
        }
        return sum;
    }

    public long getTotalEntityReadTime() {
        long sum = 0;
        for (Statistic es : entityResponseStatistics.values()) {
            // Entity read time is counted when the end retrieve time was set.
            if (es.getEndRetrieveTime() > 0) {
                sum += es.getEndRetrieveTime() - es.getStartRetriveTime();
            }
        }
        return sum;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public RelationalDataRequest getDataRequest() {
        return dataRequest;
    }

    @Override
    public String toString() {
        // Lists each vertex record, then each entity response record, one per indented line in map
        // iteration order, followed by the four totals.
        StringBuilder sb = new StringBuilder();
        sb.append("{Load Statistics: \n");
        sb.append("Vertex statistics:\n");
        for (Map.Entry<String, Statistic> entry : vertexStatistics.entrySet()) {
            sb.append("  ").append(entry.getValue().toString()).append("\n");
        }
        sb.append("Entity response statistics:\n");
        for (Map.Entry<String, Statistic> entry : entityResponseStatistics.entrySet()) {
            sb.append("  ").append(entry.getValue().toString()).append("\n");
        }
        sb.append("Total statistics:\n");
        sb.append("Total vertex retrieve time: ").append(getTotalVertexReadTime()).append("\n");
        sb.append("Total vertex access time: ").append(getTotalVertexAccessTime()).append("\n");
        sb.append("Total entity data retrieve time: ").append(getTotalEntityReadTime()).append("\n");
        sb.append("Total entity data access time: ").append(getTotalEntityResposeAccessTime()).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

}
