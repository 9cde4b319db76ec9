/*
 * Reads the detail ids linked to a master row along one relationship direction, and adds or
 * removes such links, with listeners for link changes. RelationalDataRequests calls getRelatedIds
 * with ALL_DATA as the filter so that every linked row is kept.
 */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFRelationDataListener;
import com.im.df.api.support.SortDirective;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the links of one direction of a relationship.
 */
public interface DFRelationDataProvider {

    DFLockable getLockable();

    DFSchemaDataProvider getSchemaDataProvider();

    DFRelationship.Direction getRelationshipDir();

    /**
     * Ids of the destination rows linked to the source row masterId.
     */
    List<? extends Comparable<?>> getRelatedIds(Comparable<?> masterId, DFTermExpression filter, SortDirective sort);

    /**
     * Links the master row to every id in the set; removeRelation below drops the links for the
     * ids it is given.
     */
    void addRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> idDetail, DFEnvironmentRW env);

    void removeRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> removeIDs, DFEnvironmentRW env);

    void addDFRelationDataListener(DFRelationDataListener listener);

    void removeDFRelationDataListener(DFRelationDataListener listener);
}
