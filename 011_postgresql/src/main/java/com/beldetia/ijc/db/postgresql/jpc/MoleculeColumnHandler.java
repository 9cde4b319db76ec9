/*
 * Binds molecule strings by casting the SQL placeholder to Molecule and streaming each value as a
 * character CLOB.
 */
package com.beldetia.ijc.db.postgresql.jpc;

import com.im.commons.db.columnhandling.impl.DefaultStringColumnHandler;

import java.io.CharArrayReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MoleculeColumnHandler extends DefaultStringColumnHandler {

  /**
   * The ::Molecule suffix is a PostgreSQL cast applied to the bound parameter.
   */
  protected String defaultCreatePlaceHolder() {
    return "?::Molecule";
  }

  @Override
  protected void defaultBindValue(PreparedStatement stmt, int index, String value)
          throws SQLException {
    // The stream length is the character count, so "CCO" passes 3.
    char[] chars = value.toCharArray();
    getLobCreator().setClobAsCharacterStream(stmt, index, new CharArrayReader(chars), chars.length);
  }
}
