/*
 * Read-only view of an export template: the field ids to export, the template name, the export
 * file type and the file name.
 */
package com.im.df.api.dml;

import com.beldetia.ijc.export.api.config.ExportFileType;
import java.util.List;

/**
 * What an export template holds.
 */
public interface DFExportTemplateContent {

    List<String> getFieldIds();

    String getTemplateName();

    ExportFileType getExportFormat();

    String getFileName();
}
