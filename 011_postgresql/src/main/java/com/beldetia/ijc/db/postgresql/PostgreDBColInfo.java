/*
 * Extends the shared column metadata with an optional molecule type qualifier, which is kept as an
 * XML attribute and appended to both forms of the generated column definition. Both overrides add
 * the suffix only when the qualifier is non-null and non-empty; otherwise they return the base
 * text unchanged.
 */
package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.ddl.DBColInfo;

import jakarta.xml.bind.annotation.XmlAttribute;

public class PostgreDBColInfo extends DBColInfo {
    
    @XmlAttribute(name = "moleculeType")
    private final String moleculeType;
    
    public PostgreDBColInfo(DBColInfo ci, String moleculeType) {
        super(ci.getColumnName(), ci.getNativeType(), ci.isRequired(), ci.getDefaultValue(), ci.getImplementationType(), ci.isOracleTextIndexPresent());
        this.moleculeType = moleculeType;
    }

    public String getMoleculeType() {
        return moleculeType;
    }

    @Override
    public String getColumnDefinition() {
        String colDef = super.getColumnDefinition();
        if(moleculeType!=null && !moleculeType.isEmpty()) {
            // A base definition D with qualifier sample becomes D('sample').
            colDef += ("('" + moleculeType + "')");
        }
        return colDef;
    }

    @Override
    public String getColumnDefinitionMesageFormat() {
        String colDef = super.getColumnDefinitionMesageFormat();
        if(moleculeType!=null && !moleculeType.isEmpty()) {
            // Single quotes are doubled because a MessageFormat pattern renders '' as one literal
            // quote, so the formatted output matches getColumnDefinition.
            colDef += ("(''" + moleculeType + "'')");
        }
        return colDef;
    }    

}
