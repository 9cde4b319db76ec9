/*
 * Fills a MessageFormat pattern with field values. The constructor fixes the order of the field
 * ids, and calculate looks each id up in the given map.
 */
package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A {@link MessageFormat} pattern whose arguments {0}, {1}... are the values of the given fields.
 */
public class CalcTemplate implements Calculable {

    private final String template;
    private final List<String> fieldIds;

    public CalcTemplate(String template, DFField[] fields) {
        this.template = template;
        List<String> ids = new ArrayList<String>();
        for (DFField f : fields) {
            ids.add(f.getId());
        }
        // Unmodifiable, so callers of getFieldIds cannot change the argument order.
        this.fieldIds = Collections.unmodifiableList(ids);
    }

    public String getTemplate() {
        return template;
    }

    @Override
    public List<String> getFieldIds() {
        return fieldIds;
    }

    @Override
    public Object calculate(Map<String, Object> values) {
        Object[] args = new Object[fieldIds.size()];
        for (int i = 0; i < args.length; i++) {
            // Position i in the fields array becomes argument {i}. Example: fields f1 and f2 with
            // values 7 and "A" on the pattern "id {0} of {1}" give "id 7 of A". A missing id gives
            // null, which MessageFormat prints as "null".
            args[i] = values.get(fieldIds.get(i));
        }
        return MessageFormat.format(template, args);
    }
}
