/*
 * Forwards each inventory query and change to a wrapped IjcItemInventoryDao without altering
 * arguments or results, so a subclass can override single methods and keep the rest as straight
 * pass-throughs.
 */
package com.beldetia.ijc.db.dao.schema.spi.support;

import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;

import java.util.List;

public class IjcItemInventoryDaoProxy implements IjcItemInventoryDao {

    /**
     * Fixed at construction and not null-checked.
     */
    private final IjcItemInventoryDao delegate;

    protected IjcItemInventoryDaoProxy(IjcItemInventoryDao delegate) {
        this.delegate = delegate;
    }

    @Override
    public IjcItemInventoryDto getUserInventory(String schemaId, String itemId, String owner, String inventoryType) {
        return delegate.getUserInventory(schemaId, itemId, owner, inventoryType);
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForType(String schemaId, String inventoryType) {
        // The wildcard list comes straight from the delegate; the proxy neither copies nor filters
        // it.
        return delegate.getUserInventoryForType(schemaId, inventoryType);
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForUser(String schemaId, String owner, String inventoryType) {
        return delegate.getUserInventoryForUser(schemaId, owner, inventoryType);
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForItem(String schemaId, String itemId, String inventoryType) {
        return delegate.getUserInventoryForItem(schemaId, itemId, inventoryType);
    }

    @Override
    public void addUserInventory(IjcItemInventoryDto inventory) {
        delegate.addUserInventory(inventory);
    }

    @Override
    public int removeUserInventory(String schemaId, String itemId, String owner, String inventoryType) {
        // Returns the delegate's count as is, so callers see the same number the underlying DAO
        // reports.
        return delegate.removeUserInventory(schemaId, itemId, owner, inventoryType);
    }
    
    
}
