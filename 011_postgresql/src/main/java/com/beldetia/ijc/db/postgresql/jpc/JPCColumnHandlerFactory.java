/*
 * Returns a molecule handler only for String values whose column reports JDBC type OTHER (1111);
 * every other pairing of types yields null.
 */
package com.beldetia.ijc.db.postgresql.jpc;

import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.columnhandling.ColumnHandlerFactory;

public class JPCColumnHandlerFactory implements ColumnHandlerFactory {

  /**
   * 1111 is the java.sql.Types.OTHER code, which drivers report for nonstandard column types.
   */
  public static final int JPC_MOLECULE_JDBC_TYPE = 1111;
  public static final String JPC_MOLECULE_NATIVE_TYPE = "MOLECULE";

  @Override
  @SuppressWarnings("unchecked")
  public <T> ColumnHandler<T> getColumnHandler(Context<T> context) {
    Class<T> type = context.getType();
    if (type == String.class && JPC_MOLECULE_JDBC_TYPE == context.getJdbcType()) {
      return (ColumnHandler<T>) new MoleculeColumnHandler();
    }
    return null;
  }
}
