/*
 * Builds the option string from a fixed list. options() turns the search settings into name:value
 * strings. generate passes each one through the overridable processOption, then appends the
 * constructor's extra options unchanged. The writer keeps only those extra options, so one
 * instance can serve many searches.
 */
package com.im.commons.db.util;

import beldetia.sss.search.JChemSearchOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Writes structure search options as the space separated {@code name:value} option string of a
 * cartridge search. Each option passes {@link #processOption}, which may replace or drop it; the
 * additional options given on construction come last.
 */
public class JChemSearchOptionsWriter {

    private final String[] additionalOptions;

    public JChemSearchOptionsWriter(String[] additionalOptions) {
        // The array is copied so later changes to the caller's array don't alter the output; null
        // means no extra options.
        this.additionalOptions = additionalOptions == null ? new String[0] : additionalOptions.clone();
    }

    /**
     * @param version the cartridge version the string is for; null when unknown
     */
    public String generate(JChemSearchOptions options, String version) {
        List<String> out = new ArrayList<>();
        for (String opt : options(options)) {
            String[] processed = processOption(options, opt);
            if (processed != null) {
                out.addAll(Arrays.asList(processed));
            }
        }
        out.addAll(Arrays.asList(additionalOptions));
        // For example, with only search type S set, non-hits off and extra option x:1, the result
        // is t:S returnNonHits:n x:1.
        return String.join(" ", out);
    }

    /**
     * The options written for one option of the search; null drops it.
     */
    protected String[] processOption(JChemSearchOptions all, String opt) {
        return new String[]{opt};
    }

    private static List<String> options(JChemSearchOptions o) {
        List<String> opts = new ArrayList<>();
        opts.add("t:" + o.getSearchType());
        opts.add("returnNonHits:" + (o.isReturnsNonHits() ? "y" : "n"));
        if (o.getDoubleBondStereoMatchingMode() != 0) {
            opts.add("doubleBondStereo:" + o.getDoubleBondStereoMatchingMode());
        }
        if (o.isIgnoreTetrahedralStereo()) {
            opts.add("stereoSearchType:i");
        }
        if (o.getChemTermsFilter() != null && !o.getChemTermsFilter().trim().isEmpty()) {
            opts.add("chemTermsFilter:" + o.getChemTermsFilter());
        }
        if (o.getDissimilarityMetric() != null) {
            // The threshold is written only together with a metric, and the metric is lowercased
            // in the US locale so the output does not depend on the default locale.
            opts.add("dissimilarityMetric:" + o.getDissimilarityMetric().toLowerCase(Locale.US));
            opts.add("dissimilarityThreshold:" + o.getDissimilarityThreshold());
        }
        return opts;
    }
}
