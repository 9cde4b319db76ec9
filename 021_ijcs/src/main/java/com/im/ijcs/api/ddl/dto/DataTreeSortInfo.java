/*
 * Maps the sort XML by direct field binding into a single list of sort entries, one per sorted
 * entity.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's persisted sort of a data tree ({@code <datatreeSort>}), kept in the item inventory
 * under the data tree's id: one {@code <sort>} per sorted entity.
 */
@XmlRootElement(name = "datatreeSort")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataTreeSortInfo {

    /**
     * Starts empty, so a document without sort elements reads as an empty list rather than null.
     */
    @XmlElement(name = "sort")
    private List<SortInfo> sortInfos = new ArrayList<>();

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }
}
