/*
 * Checks that every export file type survives a round trip through JAXB XML. configFor builds a
 * config of the matching class for each format and sets values that can be spotted after reading.
 * The main test adds two fields and a title, then marshals and unmarshals the config, and compares
 * first the shared properties and then those of each config class. Other tests cover type ids,
 * descriptions and extensions, and how titles behave when fields are cleared and added again.
 */
package com.beldetia.ijc.export.api.config;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExportConfigTest {

    /** The config each file type is exported with. */
    private static AbstractExportConfig configFor(ExportFileType type) {
        // The switch is on the format, not the type, so several types share one branch. The type
        // itself only picks the CSV separator and the Excel structure format.
        FileFormats format = type.getFileFormat();
        String desc = type.getDescription();
        switch (format) {
            case MARVIN_SDF: case MARVIN_MRV: case MARVIN_RDF:
                // Besides the format and description, the arguments are the param string "sdf:-a",
                // true (read back as isRemoveSpaceFromColumn), and the data tree id "dt" and
                // entity id "mol" that every branch passes.
                MarvinConfig marvin = new MarvinConfig(format, desc, "sdf:-a", true, "dt", "mol");
                marvin.setNamedField(new FieldReference("mol", "structure"), "mol:noH");
                // The charset and the generate-2D flag are set so the round trip shows whether
                // they are written and read back.
                marvin.setCharset(StandardCharsets.ISO_8859_1);
                marvin.setGenerate2D(false);
                return marvin;
            case SINGLE_FIELD_SMILES: case SINGLE_FIELD_CXSMARTS: case SINGLE_FIELD_CXON:
                return new SingleFieldConfig(format, desc, "smiles", "dt", "mol");
            case DELINEATED_TEXT_CSV: case DELINEATED_TEXT:
                DelineatedTextConfig text = new DelineatedTextConfig(format, desc,
                        type == ExportFileType.CSV ? ',' : '\t', "dt", "mol");
                text.setIncludeFieldNamesAsHeader(true);
                text.setCharset(StandardCharsets.UTF_16);
                return text;
            case EXCEL_POI:
                ExcelConfig excel = new ExcelConfig(format, desc, type == ExportFileType.XLSMOL
                        ? ExcelStructureFormat.PNG : ExcelStructureFormat.JC4XL, "dt", "mol");
                excel.setStructureSizeWidth(300);
                excel.setFontName("Serif");
                // Added so the check after reading can show that this field is not kept in the
                // XML.
                excel.addConditionalFormattingField("mol:mass");
                return excel;
            case PDF:
                return new PdfConfig(format, desc, "dt", "mol");
            default:
                // Any format without a branch fails the loop with the offending type.
                throw new AssertionError(type);
        }
    }

    @Test
    public void eachFileTypeConfigWrittenAndReadBack() throws Exception {
        for (ExportFileType type : ExportFileType.values()) {
            // toId and fromId must be inverses for every type.
            assertSame(type, ExportFileType.fromId(type.toId()));
            AbstractExportConfig config = configFor(type);
            config.addExportedField(new FieldReference("mol", "name"));
            config.addExportedField(new FieldReference("batch", "lot"));
            // The setter returns true because a field named name is exported. The & and < in the
            // title test XML escaping.
            assertTrue(config.setTitleForField("name", "Name & <title>"));

            // The context is built for the concrete class, so that class's own properties are
            // bound.
            JAXBContext ctx = JAXBContext.newInstance(config.getClass());
            StringWriter xml = new StringWriter();
            ctx.createMarshaller().marshal(config, xml);
            // Every config class must write ExportSettings as its root element.
            assertTrue(xml.toString(), xml.toString().contains("<ExportSettings"));
            AbstractExportConfig read = (AbstractExportConfig) ctx.createUnmarshaller()
                    .unmarshal(new StringReader(xml.toString()));

            // The message carries both the type and the whole XML, so a failure shows what was
            // written.
            String msg = type + ": " + xml;
            assertSame(msg, config.getClass(), read.getClass());
            // getExtension returns the FileFormats value, not an extension string.
            assertEquals(msg, type.getFileFormat(), read.getExtension());
            assertEquals(msg, type.getDescription(), read.getDescription());
            assertEquals(msg, "dt", read.getDataTreeId());
            assertEquals(msg, "mol", read.getEntityId());
            assertEquals(msg, config.getExportedFields(), read.getExportedFields());
            assertEquals(msg, "Name & <title>", read.getTitleForField("name"));
            // A field with no title set reads back as null.
            assertNull(msg, read.getTitleForField("lot"));
            assertEquals(msg, config.isSingleFieldFormat(), read.isSingleFieldFormat());
            // The single-field flag must agree with the SINGLE_FIELD prefix of the format name.
            assertEquals(msg, config.isSingleFieldFormat(), type.getFileFormat().name().startsWith("SINGLE_FIELD"));

            if (read instanceof MarvinConfig) {
                MarvinConfig m = (MarvinConfig) read;
                assertEquals("sdf:-a", m.getParamString());
                assertEquals(new FieldReference("mol", "structure"), m.getNamedField().getField());
                assertEquals("mol:noH", m.getNamedField().getOptions());
                assertEquals(StandardCharsets.ISO_8859_1, m.getCharset());
                assertTrue(m.isRemoveSpaceFromColumn());
                assertFalse(m.isGenerate2D());
            } else if (read instanceof SingleFieldConfig) {
                assertEquals("smiles", ((SingleFieldConfig) read).getParamString());
            } else if (read instanceof DelineatedTextConfig) {
                DelineatedTextConfig t = (DelineatedTextConfig) read;
                assertEquals(msg, ((DelineatedTextConfig) config).getSeparator(), t.getSeparator());
                // The structure format was never set, so the default constant is expected.
                assertEquals(DelineatedTextConfig.DEFAULT_STRUCTURE_FORMAT, t.getStructureFormat());
                assertEquals(StandardCharsets.UTF_16, t.getCharset());
                assertTrue(t.isIncludeFieldNamesAsHeader());
            } else if (read instanceof ExcelConfig) {
                ExcelConfig x = (ExcelConfig) read;
                assertEquals(((ExcelConfig) config).getStructureFormat(), x.getStructureFormat());
                assertEquals(300, x.getStructureSizeWidth());
                // The height was never set, and 200 is what reads back.
                assertEquals(200, x.getStructureSizeHeight());
                assertEquals("Serif", x.getFontName());
                // Repeat rows was never set either, and it reads back as true.
                assertTrue(x.isRepeatRows());
                // conditional formatting fields are not stored
                assertTrue(x.getConditionalFormattingFields().isEmpty());
                // The original still holds its field; only the copy read back lacks it.
                assertEquals(Arrays.asList("mol:mass"), Arrays.asList(config.getConditionalFormattingFields().toArray()));
            }
        }
    }

    @Test
    public void fileTypeNamesAndExtensions() {
        assertEquals("MDL SDF file (*.sdf)", ExportFileType.SDF.getDescription());
        assertEquals("txt", ExportFileType.TXT.getExtension());
        assertEquals("xlsx", ExportFileType.XLSMOL.getExtension());
        assertEquals("cxsmarts", ExportFileType.CXSMARTS.getExtension());
        // An unknown id throws IllegalArgumentException.
        try {
            ExportFileType.fromId("doc");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void titlesSurviveClearAndReAdd() {
        ExportConfig config = new PdfConfig(FileFormats.PDF, "pdf", "dt", "mol");
        // Setting a title before its field is exported returns false.
        assertFalse(config.setTitleForField("name", "Name"));
        config.addExportedField(new FieldReference("mol", "name"));
        config.addExportedField(new FieldReference("mol", "mass"));
        assertTrue(config.setTitleForField("name", "Name"));
        // A null title returns false even for an exported field.
        assertFalse(config.setTitleForField("mass", null));
        config.clearExportedFields();
        assertTrue(config.getExportedFields().isEmpty());
        // After the fields are cleared, the title is no longer reported.
        assertNull(config.getTitleForField("name"));
        config.addExportedField(new FieldReference("mol", "name"));
        // The title was kept, though, and shows again once the field is added back.
        assertEquals("Name", config.getTitleForField("name"));
        assertTrue(config.getConditionalFormattingFields().isEmpty());
        // newInstance gives a config with no exported fields.
        assertTrue(config.newInstance().getExportedFields().isEmpty());
    }
}
