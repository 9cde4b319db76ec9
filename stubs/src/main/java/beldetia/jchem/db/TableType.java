/*
 * Stand-in for the chemistry toolkit's structure table types (not available here): only the
 * molecules table and its legacy numeric code.
 */
package beldetia.jchem.db;

/**
 * The toolkit also has other table types, such as reaction tables; this stub has only these two.
 */
public enum TableType {

    MOLECULES(1),
    MARKUSH_LIBRARIES(4);

    private final int legacyCode;

    TableType(int legacyCode) {
        this.legacyCode = legacyCode;
    }

    public int getLegacyCode() {
        return legacyCode;
    }
}
