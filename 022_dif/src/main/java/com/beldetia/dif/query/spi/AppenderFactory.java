/*
 * Base of per-database factories for SQL condition and sort pieces. findFieldMatch asks each
 * registered provider for a factory for the database and takes the first non-null condition.
 */
package com.beldetia.dif.query.spi;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.support.SortDirective;

import java.util.Map;

import org.openide.util.Lookup;

/**
 * Makes the SQL pieces for conditions of its kind. Factories come from the
 * {@link AppenderFactoryProvider}s in Lookup; the first that gives a piece wins.
 */
public abstract class AppenderFactory {

    /**
     * The condition of the operator on the field, or null when this factory doesn't make it.
     *
     * @param opts the expression's options
     */
    public abstract SelectAppender.FieldMatch createFieldOpClause(DFField field, DFOperator operator, Map<String, Object> opts);

    /**
     * The ORDER BY item of the sort, or null when this factory doesn't make it.
     */
    public SelectAppender.Sort createSortOrder(SortDirective sd) {
        // Null by default, so a factory offers sorts only when it overrides this.
        return null;
    }

    /**
     * The condition from the first factory of the database that makes one, or null.
     */
    public static SelectAppender.FieldMatch findFieldMatch(DBDatabaseInfo dbInfo, DFField field, DFOperator operator, Map<String, Object> opts) {
        // Providers are taken in Lookup order, and a new factory is made per provider on each
        // call. When none gives a condition, or none is registered, the result is null.
        for (AppenderFactoryProvider p : Lookup.getDefault().lookupAll(AppenderFactoryProvider.class)) {
            SelectAppender.FieldMatch match = p.create(dbInfo).createFieldOpClause(field, operator, opts);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    /**
     * Makes the factory for a database.
     */
    public interface AppenderFactoryProvider {

        AppenderFactory create(DBDatabaseInfo dbInfo);
    }
}
