/*
 * Keeps the data trees published to a schema in a copy-on-write list, so trees can be added and
 * removed while others read; readers get a snapshot copy that later changes do not alter.
 */
package com.im.df.spi.friend;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Items of a schema that come from its metadata rather than from its own containers, such as
 * data trees published to the schema. Containers list them after their own items.
 */
public class MetadataCapability implements DFCapability {

    private final List<DFDataTree> dataTrees = new CopyOnWriteArrayList<DFDataTree>();

    public List<DFDataTree> getDataTrees() {
        return Collections.unmodifiableList(new ArrayList<DFDataTree>(dataTrees));
    }

    public void addDataTree(DFDataTree dataTree) {
        dataTrees.add(dataTree);
    }

    public void removeDataTree(DFDataTree dataTree) {
        // Removal uses equals and takes out only the first match; adding the same tree twice keeps
        // two entries.
        dataTrees.remove(dataTree);
    }
}
