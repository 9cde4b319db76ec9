/*
 * Turns a user-given name into one that can be stored: it is cleaned, falls back to a default for
 * its kind of item, and gets a number past names already used.
 */
package com.beldetia.dif.db.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of items stored in the database.
 */
public final class DBNameUtils {

    private DBNameUtils() {
    }

    /**
     * Kinds of named items, with the name used when none is given.
     */
    public enum VType {
        LIST("List"), QUERY("Query"), VIEW("View");

        private final String defaultName;

        VType(String defaultName) {
            this.defaultName = defaultName;
        }

        public String getDefaultName() {
            return defaultName;
        }
    }

    /**
     * Makes a name usable: trimmed, without control characters, not empty, and not one of the
     * used names (a number is appended: "Hits", "Hits 2", "Hits 3"...).
     */
    public static class DefaultValidator {

        private final VType type;
        private final List<String> usedNames;
        private final boolean ignoreCase;

        public DefaultValidator(VType type) {
            this(type, new String[0], false);
        }

        public DefaultValidator(VType type, String[] usedNames, boolean ignoreCase) {
            this.type = type;
            this.usedNames = Collections.unmodifiableList(Arrays.asList(usedNames));
            this.ignoreCase = ignoreCase;
        }

        public String normalizeName(String name) {
            // Control characters become spaces before trimming, so "\tHits\n" gives "Hits" and
            // "A\tB" gives "A B". Null counts as empty and takes the kind's default, e.g. "Query".
            String base = name == null ? "" : name.replaceAll("\\p{Cntrl}", " ").trim();
            if (base.isEmpty()) {
                base = type.getDefaultName();
            }
            String candidate = base;
            // Numbering starts at 2 and always builds on the base: with "Hits" and "Hits 2" used,
            // the result is "Hits 3". The loop ends because the used names are finite.
            for (int i = 2; isUsed(candidate); i++) {
                candidate = base + " " + i;
            }
            return candidate;
        }

        private boolean isUsed(String name) {
            for (String used : usedNames) {
                // With ignoreCase, a used "hits" also blocks "Hits".
                if (ignoreCase ? used.equalsIgnoreCase(name) : used.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
