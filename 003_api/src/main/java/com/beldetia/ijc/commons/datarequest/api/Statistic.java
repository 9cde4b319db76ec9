/*
 * Mutable timing record for one entity during a data request: callers stamp the submit time,
 * retrieve start and end, access start and end, and the row count through the setters, and
 * toString reports the durations between them. Instances come only from the package-private
 * constructor, which Statistics calls the first time it is asked about an entity id.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;

public class Statistic {

    
    private final Entity entity;
    /**
     * The submit and retrieve timestamps start at -1 so readers can tell they were never set; the
     * access timestamps start at 0 instead.
     */
    private long startRetriveTime = -1;
    private long submitTime = -1;
    private long endRetrieveTime = -1;
    private long startAccessTime;
    private long endAccessTime;
    private int rowsNumber;

    Statistic(Entity entity) {
        this.entity = entity;
    }

    public long getStartRetriveTime() {
        return startRetriveTime;
    }

    public void setStartRetriveTime(long startRetriveTime) {
        this.startRetriveTime = startRetriveTime;
    }

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    public long getEndRetrieveTime() {
        return endRetrieveTime;
    }

    public void setEndRetrieveTime(long endRetrieveTime) {
        this.endRetrieveTime = endRetrieveTime;
    }

    public String getEntityId() {
        return entity.getId();
    }

    public long getStartAccessTime() {
        return startAccessTime;
    }

    public void setStartAccessTime(long startAccessTime) {
        this.startAccessTime = startAccessTime;
    }

    public long getEndAccessTime() {
        return endAccessTime;
    }

    public void setEndAccessTime(long endAccessTime) {
        this.endAccessTime = endAccessTime;
    }

    public int getRowsNumber() {
        return rowsNumber;
    }

    public void setRowsNumber(int rowsNumber) {
        this.rowsNumber = rowsNumber;
    }

    @Override
    public String toString() {
        // Durations are plain differences of the stored values, so with submit 1200 and end
        // retrieve 1500 totalTimeFromSubmit is 300; a stamp that was never set enters the
        // difference as its initial -1 or 0.
        return MoreObjects.toStringHelper(this)
                .add("entity", entity.getName())
                .add("totalTimeFromSubmit", endRetrieveTime - submitTime)
                .add("retrieveTime", endRetrieveTime - startRetriveTime)
                .add("accessTime", endAccessTime - startAccessTime)
                .add("rowNumbers", rowsNumber)
                .toString();
    }
    
    
}
