/*
 * Server-side changes to per-user items. Four create methods build a list, query, export template
 * or script from a field or data tree, an owner and a description. Existing items are deleted,
 * renamed or shared with everyone through their DFItem. Custom items and API keys are added or
 * updated as DTOs, and API keys are deleted by id alone.
 */
package com.im.df.api.friend.server;

import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import java.util.List;

/**
 * Creating, renaming, sharing and deleting per-user items on the server; the create methods
 * return the new item's id.
 */
public interface IJCModificationServerService {

    /**
     * Unlike the other create methods, it is built on a single field and takes the list's values
     * and a list of names already in use.
     */
    String createDFList(DFField field, String newDFItemName, List<String> usedNames, String description, List<?> values, String owner, DFFeedback feedback);

    String createDFQuery(DFDataTree dataTree, DFTermExpression expression, String newDFItemName, String description, String owner, DFFeedback feedback);

    String createDFExportTemplate(DFDataTree dataTree, String name, String description, String owner, DFExportTemplateContent content);

    /**
     * Takes no name, unlike the export template method before it.
     */
    String createDFPythonScript(DFDataTree dataTree, String description, String owner, DFPythonScriptContent content);

    void deleteDFItem(DFItem item, DFFeedback feedback);

    void renameDFItem(DFItem item, String newName, DFFeedback feedback);

    void shareDFItemWithAll(DFItem item, DFFeedback feedback);

    void addConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo);

    void updateConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo);

    void addApiKey(ApiKeyInfo apiKeyInfo);

    void updateApiKey(ApiKeyInfo apiKeyInfo);

    void deleteApiKey(String id);
}
