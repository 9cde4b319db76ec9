/*
 * Rewrites the XML stored for every IJC_SCHEMA row whose GENERIC_TYPE is 'FIELD', replacing a
 * boolean distinct-values element with a PickList:selectedType attribute.
 * replaceDistinctValuesWithPickList loads all such rows through ROW_MAPPER and passes each row's
 * XML and IMPL_TYPE to upgradeFieldXML. It writes back, as a CLOB, only the rows whose XML came
 * out different. upgradeFieldXML unmarshals the field into a FieldInfo and finds the element in a
 * separate DOM and XPath parse. It then decides whether to add the attribute and marshals the
 * FieldInfo again.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.jdbc.support.lob.LobHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Previous versions use a xml tag to identify if the field users distinct values. In the new version a new
 * attribute was introduced: PickList:selectedType. This class replaces the old method with the new.
 * <p/>
 */
final class Upgrade62to63 {

    private static final Logger LOG = Logger.getLogger(Upgrade62to63.class.getName());
    private static final String SCHEMA_ID = "SCHEMA_ID";
    private static final String ITEM_ID = "ITEM_ID";
    private static final String IMPL_TYPE = "IMPL_TYPE";
    private static final String ITEM_VALUE = "ITEM_VALUE";
    private static final String GENERIC_TYPE = "GENERIC_TYPE";
    private static final String STD = "IJC_Default_Implementation_v1_DBStandardField#";
    private static final String CT = "IJC_Default_Implementation_v1_DBChemicalTermsField#";
    private static final String INT = "IJC_Default_Implementation_v1_DBIntegerImpl";
    private static final String TXT = "IJC_Default_Implementation_v1_DBTextImpl";

    /**
     * IMPL_TYPE must equal one of these four strings exactly; e.g. STD + INT gives
     * "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl".
     */
    @VisibleForTesting
    static final Set<String> PICK_LIST_SUPPORTED = ImmutableSet.of(
            STD + INT, STD + TXT,
            CT + INT, CT + TXT);
    /**
     * Absolute and without a namespace, so it matches only when the root is dbfield and
     * distinct-values is its direct child.
     */
    private static final String XPATH_DISTINCT_VALUES = "/dbfield/distinct-values";
    private static final String PICK_LIST_TYPE = "PickList:selectedType";
    private static final String PICK_LIST_TYPE_FIELD_VALUES = "FIELD_VALUES";
    private static final String SQL_SELECT = "SELECT SCHEMA_ID, ITEM_ID, IMPL_TYPE, ITEM_VALUE FROM IJC_SCHEMA WHERE GENERIC_TYPE='FIELD'";
    /**
     * Rows are written back by the SCHEMA_ID and ITEM_ID pair that SQL_SELECT read.
     */
    private static final String SQL_UPDATE = "UPDATE IJC_SCHEMA SET ITEM_VALUE = ?  WHERE SCHEMA_ID=? AND  ITEM_ID= ?";

    private Upgrade62to63() {
    }

    private static class FieldRowForUpgrade63 {

        private String schemaId;
        private String itemId;
        private String implType;
        private String itemValue;
    }
    /**
     * Reads the columns by name, matching the column list in SQL_SELECT.
     */
    private static final RowMapper<FieldRowForUpgrade63> ROW_MAPPER = new RowMapper<FieldRowForUpgrade63>() {

        @Override
        public FieldRowForUpgrade63 mapRow(ResultSet rs, int rowNum) throws SQLException {
            FieldRowForUpgrade63 row = new FieldRowForUpgrade63();
            row.schemaId = rs.getString(SCHEMA_ID);
            row.itemId = rs.getString(ITEM_ID);
            row.implType = rs.getString(IMPL_TYPE);
            row.itemValue = rs.getString(ITEM_VALUE);
            return row;
        }
    };

    /**
     * Iterate over the GENERIC_TYPE='FIELD' in the IJC_SCHEMA table. For each field replace the distint-values element
     * with the PickList:selectedType attribute if required.
     * <p/>
     */
    static void replaceDistinctValuesWithPickList(JdbcTemplate jdbcTemplate,
            final LobHandler lobHandler, DFEnvironmentRO env) {

        String msg = NbBundle.getMessage(Upgrade62to63.class, "MSG_Upgrading62to63");

        LOG.log(Level.INFO, msg);
        env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE,
                msg, null);

        // All rows are loaded before any update, so their count can size the determinate progress
        // bar.
        List<FieldRowForUpgrade63> rows = jdbcTemplate.query(SQL_SELECT, ROW_MAPPER);
        env.getFeedback().switchToDeterminate(rows.size());
        int count = 0;


        for (final FieldRowForUpgrade63 row : rows) {
            // Progress is reported before each row is handled, so it runs from 0 to rows.size() -
            // 1.
            env.getFeedback().progress(count++);
            final String newItemValue = upgradeFieldXML(row.itemValue, row.implType);
            // Rows whose XML comes back equal, such as those without distinct-values, are not
            // written.
            if (!newItemValue.equals(row.itemValue)) {

                // The new XML is bound as a CLOB through the LobHandler at parameter 1, and the
                // two key columns at 2 and 3, in the order of SQL_UPDATE's placeholders. The
                // returned value is the update count.
                Integer result = jdbcTemplate.execute(SQL_UPDATE, new AbstractLobCreatingPreparedStatementCallback(lobHandler) {
                    protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException {
                        lobCreator.setClobAsString(ps, 1, newItemValue);
                        ps.setString(2, row.schemaId);
                        ps.setString(3, row.itemId);
                    }
                });
                // A count other than one is only logged, and the loop goes on to the next row.
                if (result != 1) {
                    LOG.log(Level.INFO, "Something went wrong with updating the field''s xml: {0}", row.itemId);
                }
            }
        }
    }

    /**
     * Checks if the parameter xml containing <distinct-values> element or not. If it contains and it is true then the
     * unmarshalled FieldInfo xAttributes will be extended with the appropriate <b>PickList:selectedType</b>
     * attribute. The unmarshalled FieldInfo, which no longer has the <b>disctinct-values</b> element, is
     * marshalled back.
     * <p/>
     * @param xml the xml where <b>disctinct-values</b> element used
     * @param implType the implementation type of the exact field
     * @return modified xml
     */
    @VisibleForTesting
    static String upgradeFieldXML(String xml, String implType) {

        // The returned XML is built from this DTO, and the element is looked up in a separate
        // parse of the same string.
        FieldInfo fieldDTO = (FieldInfo) InfoUtils.unmarshall(xml, FieldInfo.class);
        LOG.log(Level.INFO, "Upgrading field {0} (id={1})", new Object[]{fieldDTO.getName(), fieldDTO.getId()});
        Element distVal = findDistinctValuesElement(xml);
        // Null covers a missing element, more than one match and any parse error; in each of these
        // cases the input is returned unchanged.
        if (distVal != null) {
            // parseBoolean is true only for the text "true" in any letter case. Surrounding
            // whitespace or any other text counts as false.
            boolean distinctValuesCurrentState = Boolean.parseBoolean(distVal.getTextContent());

            // An existing PickList:selectedType takes precedence whatever the flag says, and no
            // second attribute is added.
            if (pickListTypeExists(fieldDTO)) {
                LOG.log(Level.INFO, "  Inconsistency in the field configuration."
                        + "Distinct values used while pick list is also stored. Removing disctinct-values. Original field configuration: {0}", xml);

            } else if (distinctValuesCurrentState) {
                // Example: a true flag with implType CT + TXT adds
                // PickList:selectedType=FIELD_VALUES, while a true flag with any other type adds
                // nothing.
                if (PICK_LIST_SUPPORTED.contains(implType)) {
                    LOG.log(Level.INFO, "  <disctinct-values> was true=> Replacing with picklist field values");

                    fieldDTO.getXAttributes().add(new PropInfo(PICK_LIST_TYPE, PICK_LIST_TYPE_FIELD_VALUES));

                } else {
                    LOG.log(Level.INFO, "  Field doesn''t support pick list functionality: {0}. Removing disctinct-values.", fieldDTO.getName());
                }
            } else {
                LOG.log(Level.INFO, "  <disctinct-values> was false => Picklist is not set.");
            }
        } else {
            LOG.log(Level.INFO, "  <distinct-values> not found => already upgraded.");
            return xml;
        }

        // Every branch that found the element reaches this line, so the stored XML is replaced by
        // the marshalled DTO even when no attribute was added.
        return fieldDTO.getAsXml();
    }

    /**
     * Looks up the not namespaced element <b>distinct-values</b>
     * <p/>
     * @param xml in which mode find the element
     * @return the found <b>distinct-values</b> element or null if not found
     */
    private static Element findDistinctValuesElement(String xml) {

        try {
            DocumentBuilderFactory factory = XMLUtils.createDocumentBuilderFactoryInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            final Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) xPath.evaluate(XPATH_DISTINCT_VALUES, doc.getDocumentElement(), XPathConstants.NODESET);
            // Zero matches and several matches both give null, so duplicated elements are treated
            // like a missing one.
            if (nodeList.getLength() != 1) {
                return null;
            }
            return (Element) nodeList.item(0);

        } catch (ParserConfigurationException exc) {
            LOG.log(Level.INFO, "Error while converting field configuration 6.2 -> 6.3", exc);
            return null;
        } catch (SAXException exc) {
            LOG.log(Level.INFO, "Error while converting field configuration 6.2 -> 6.3", exc);
            return null;
        } catch (IOException exc) {
            LOG.log(Level.INFO, "Error while converting field configuration 6.2 -> 6.3", exc);
            return null;
        } catch (XPathExpressionException exc) {
            LOG.log(Level.INFO, "Error while converting field configuration 6.2 -> 6.3", exc);
            return null;
        }
    }

    /**
     * Returns on the first extended attribute named PickList:selectedType without looking at its
     * value.
     */
    private static boolean pickListTypeExists(FieldInfo fieldDTO) {
        for (PropInfo prop : fieldDTO.getXAttributes()) {
            if (prop.getName().equals(PICK_LIST_TYPE)) {
                return true;
            }
        }
        return false;
    }
}
