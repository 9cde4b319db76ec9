/*
 * PDF export settings with nothing beyond the shared ones; newInstance rebuilds from format,
 * description and ids, dropping exported fields and titles.
 */
package com.beldetia.ijc.export.api.config;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="ExportSettings")
public class PdfConfig extends AbstractExportConfig {

	public PdfConfig(FileFormats extension, String description,
			String dataTreeId, String entityId) {
		super(extension, description, dataTreeId, entityId);
	}

	private PdfConfig() {
		//for jaxb
	}

	@Override
	public ExportConfig newInstance() {
		return new PdfConfig(this.getExtension(),this.getDescription(),this.getDataTreeId(),this.getEntityId());
	}
	
}
