/*
 * Read access per user. Views, lists, queries, export templates and scripts are listed for a
 * DFUser, scoped to a data tree or, for lists, to an entity. The add methods register an item
 * under a plain user name string instead. Structure records are found by hash or by id and added
 * as mappings, custom items are looked up by user name and type, and API keys are listed all at
 * once.
 */
package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.util.DFUser;
import java.util.List;

/**
 * The per-user items of a schema (views, lists, queries, export templates, scripts) and the
 * server's records of structures, custom items and API keys.
 */
public interface IJCServerService {

    /**
     * The only lookup that is not scoped to a data tree or an entity.
     */
    List<DFView> getViewsForUser(DFUser user);

    List<DFView> getViewsForUser(DFDataTree dataTree, DFUser user);

    List<DFView> getAllViewsForUser(DFDataTree dataTree, DFUser user);

    void addViewForUser(DFView view, String user);

    List<DFList> getListsForUser(DFEntity entity, DFUser user);

    List<DFList> getAllListsForUser(DFEntity entity, DFUser user);

    void addListForUser(DFList list, String user);

    List<DFQuery> getQueriesForUser(DFDataTree dataTree, DFUser user);

    List<DFQuery> getAllQueriesForUser(DFDataTree dataTree, DFUser user);

    void addQueryForUser(DFQuery query, String user);

    List<DFExportTemplate> getExportTemplatesForUser(DFDataTree dataTree, DFUser user);

    List<DFPythonScript> getPythonScriptsForUser(DFDataTree dataTree, DFUser user);

    /**
     * Returns a list, so one hash can match more than one record.
     */
    List<StructureIdMappingInfo> getMatchingStructures(String structureHash);

    StructureIdMappingInfo getStructureById(String id);

    void addStructureIdMapping(StructureIdMappingInfo structure);

    ConnectCustomItemInfo getConnectCustomItem(String username, String type);

    List<ApiKeyInfo> getApiKeys();
}
