/*
 * Saved export setting of a data tree, naming its fields by id along with the file format and the
 * target file name.
 */
package com.im.df.api.ddl;

import com.beldetia.ijc.export.api.config.ExportFileType;
import java.util.List;

/**
 * A saved export setting of a data tree.
 */
public interface DFExportTemplate extends DFUserItem {

    DFDataTree getDataTree();

    List<String> getFieldIds();

    String getTemplateName();

    ExportFileType getExportFormat();

    String getFileName();
}
