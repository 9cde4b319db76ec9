/*
 * Checks that SqlTemplates hands each database the templates registered for it. The same named
 * template yields different SQL for PostgreSQL, Derby and SQL Server URLs. Arguments are spliced
 * into the text while the JDBC placeholders stay, and DbHandle.forUri refuses the URL of a
 * database that has no templates.
 */
package com.beldetia.ijc.db.dao.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldetia.api.ijc.db.DbHandle;
import com.beldetia.api.ijc.db.SqlTemplates;

import org.junit.Test;

/** Each database gets the SQL templates registered for it; arguments fill the SQL text only. */
public class SqlTemplatesTest {

    /**
     * Resolves the database from the URL and fills the extra-argument template with the attribute
     * name and the column alias, which both end up in the SQL text.
     */
    private static String extraArg(String url) {
        return SqlTemplates.get(DbHandle.forUri(url)).getSql("sql-get-extra-arg", null, "xAttr-list-size", "DATA_SIZE");
    }

    @Test
    public void templatesArePickedByTheDatabaseOfTheUrl() {
        assertEquals("SUBSTRING(DATA FROM 'xAttr-list-size=\"([^\"]*)\"') AS DATA_SIZE",
                extraArg("jdbc:postgresql://localhost:5432/x"));
        assertTrue(extraArg("jdbc:derby:memory:x").startsWith("CASE WHEN LOCATE('xAttr-list-size=\"', DATA) > 0"));
        String mssql = extraArg("jdbc:sqlserver://localhost:1433;databaseName=x");
        assertTrue(mssql, mssql.startsWith("CASE WHEN CHARINDEX('xAttr-list-size=\"', DATA) > 0"));
        assertTrue(mssql.endsWith("END AS DATA_SIZE"));
        // SQL Server inserts through a SELECT; the SHARING code is written as text
        String insert = SqlTemplates.get(DbHandle.forUri("jdbc:sqlserver://h")).getSql("sql-insert-into-ijc-custom-items",
                null, "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS", "GETDATE()", "GETDATE()", 99);
        assertTrue(insert, insert.contains("SELECT COALESCE(CAST(? AS INTEGER), (SELECT COALESCE(MAX(ITEM_INDEX) + 1, 0) FROM IJC_CUSTOM_ITEMS"));
        assertTrue(insert.endsWith("GETDATE(), GETDATE(), 99, ?, ?"));
        // Fourteen placeholders remain, counting the one inside CAST, and the arguments, 99
        // included, add none of them.
        assertEquals(14, insert.chars().filter(c -> c == '?').count());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownDatabaseIsRefused() {
        DbHandle.forUri("jdbc:h2:mem:x");
    }
}
