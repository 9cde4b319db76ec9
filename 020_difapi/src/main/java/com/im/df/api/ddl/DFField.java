/*
 * Contract of a field of an entity: its value class, whether it can be sorted and queried, its
 * required mode, default value, convertor and extra attributes. Changes to stored settings go
 * through a writable environment.
 */
package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import java.util.Map;

public interface DFField extends DFItem {

    DFEntity getEntity();

    Class<?> getFieldClass();

    boolean isSortable();

    boolean isQueryable();

    @Deprecated
    boolean isDistinctValues();

    @Deprecated
    void setDistinctValues(boolean distinctValues, DFEnvironmentRW env);

    Required getRequired();

    void setRequired(Required required, DFEnvironmentRW env);

    /**
     * Lists the Required modes this field offers, which can be narrower than the full enum.
     */
    Required[] getValidRequiredValues();

    DefaultValue getDefaultValue();

    void setDefaultValue(DefaultValue defaultValue, DFEnvironmentRW env);

    DFDataConvertor getConvertor();

    Map<String, String> getXAttributes();

    void putXAttribute(String key, String value, DFEnvironmentRW env);

    @Override
    DFItem.Handle<DFField> getHandle();

    /**
     * Whether a value must be given.
     */
    enum Required {
        TRUE, FALSE, IMPLICIT, AUTO
    }
}
