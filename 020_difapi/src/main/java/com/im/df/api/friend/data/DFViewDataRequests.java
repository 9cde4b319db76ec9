/*
 * Fills a relational data request with the fields a view needs, splitting them between the master
 * vertex and the vertices below it.
 */
package com.im.df.api.friend.data;

import com.beldetia.ijc.commons.datarequest.api.DataTree;
import com.beldetia.ijc.commons.datarequest.api.RelationalDataRequest;
import com.beldetia.ijc.commons.datarequest.api.Vertex;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import java.util.List;

/**
 * Fills data requests for what a view shows.
 */
public final class DFViewDataRequests {

    private DFViewDataRequests() {
    }

    /**
     * Requests the fields for the given rows of the master vertex: fields of the master entity
     * for exactly those rows, fields of entities below it for all their related rows.
     */
    public static void prepareRequest(RelationalDataRequest request, DFDataTree.Vertex masterVertex, List<? extends DFField> fields,
            List<? extends Comparable<?>> masterRowIds) {
        DataTree dataTree = request.getDataTree();
        // The master is found in the request's tree by entity id, so that tree must contain the
        // master's entity.
        Vertex master = dataTree.getRootVertex().findVertex(masterVertex.getEntity().getId());
        RelationalDataRequest.VertexRequest masterRequest = request.getVertexRequest(master);
        for (DFField field : fields) {
            // Fields are assigned to vertices by comparing entity ids, not entity objects.
            if (field.getEntity().getId().equals(masterVertex.getEntity().getId())) {
                masterRequest.addFieldRequest(field.getId(), masterRowIds);
            } else {
                Vertex vertex = dataTree.getRootVertex().findVertex(field.getEntity().getId());
                // Fields of other entities get Integer.MAX_VALUE instead of an id list.
                request.getVertexRequest(vertex).addFieldRequest(field.getId(), Integer.MAX_VALUE);
            }
        }
    }
}
