package beldetia.jchem.db;

/**
 * Stand-in for the chemistry toolkit's structure search of a structure table; the program only
 * names its dissimilarity metrics type.
 */
public class JChemSearch {

    /**
     * The dissimilarity metrics a similarity search of a structure table may use.
     */
    public static class DissimilarityMetrics {
    }
}
