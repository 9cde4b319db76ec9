/*
 * Holds an export template as a shared item that pairs a data tree with a content object. The
 * field ids, template name, export format and file name are read from the content on each call,
 * while the data tree is kept directly.
 */
package com.beldetia.ijc.mdif;

import com.beldetia.ijc.export.api.config.ExportFileType;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.dml.DFExportTemplateContent;

import java.util.List;

public class MExportTemplate extends SharedMItem implements DFExportTemplate {

    private final DFExportTemplateContent content;
    private final DFDataTree dataTree;

    public MExportTemplate(String owner, String id, DFDataTree dataTree, DFExportTemplateContent content) {
        // Every template is created as SHARED under the given owner and id.
        super(id, DFSharing.SHARED, owner);
        this.content = content;
        this.dataTree = dataTree;
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    public List<String> getFieldIds() {
        return content.getFieldIds();
    }

    public String getTemplateName() {
        return content.getTemplateName();
    }

    public ExportFileType getExportFormat() {
        return content.getExportFormat();
    }

    public String getFileName() {
        return content.getFileName();
    }
}
