/*
 * Generic ordered holder of child items of one kind, with lookups by id and by name and the new
 * types that create more children. Removal and reordering take a writable environment.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Ordered collection of child items together with the new types that create more of them.
 */
public interface DFContainer<E extends DFItem> {

    List<E> getItems();

    List<String> getAllItemIds();

    E findItemById(String id);

    E findItemByName(String name);

    List<DFNewType<E>> getNewTypes();

    /**
     * The flag chooses whether the item's artefacts are destroyed along with it.
     */
    void remove(E itemToRemove, boolean destroyArtefacts, DFEnvironmentRW env);

    void setItemsOrder(List<? extends E> items, DFEnvironmentRW env);
}
