/*
 * Stand-in for the chemistry toolkit's structure search options (not available here): the search
 * type and the options the callers read and copy, as plain values.
 */
package beldetia.sss.search;

public class JChemSearchOptions {

    private final int searchType;
    private int doubleBondStereoMatchingMode;
    private boolean ignoreTetrahedralStereo;
    private String dissimilarityMetric;
    private float dissimilarityThreshold;
    private String chemTermsFilter;
    private boolean returnsNonHits;

    public JChemSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    /**
     * Copies every option except the search type into the given options.
     */
    public void clonecopyOptions(JChemSearchOptions target) {
        // Only these six options are copied because the stub holds no others; the toolkit's search
        // options carry many more settings.
        target.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        target.ignoreTetrahedralStereo = ignoreTetrahedralStereo;
        target.dissimilarityMetric = dissimilarityMetric;
        target.dissimilarityThreshold = dissimilarityThreshold;
        target.chemTermsFilter = chemTermsFilter;
        target.returnsNonHits = returnsNonHits;
    }

    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
        this.doubleBondStereoMatchingMode = mode;
    }

    public boolean isIgnoreTetrahedralStereo() {
        return ignoreTetrahedralStereo;
    }

    public void setIgnoreTetrahedralStereo(boolean ignore) {
        this.ignoreTetrahedralStereo = ignore;
    }

    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }

    public void setDissimilarityMetric(String metric) {
        this.dissimilarityMetric = metric;
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float threshold) {
        this.dissimilarityThreshold = threshold;
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public void setChemTermsFilter(String filter) {
        this.chemTermsFilter = filter;
    }

    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    public void setReturnsNonHits(boolean returnsNonHits) {
        this.returnsNonHits = returnsNonHits;
    }
}
