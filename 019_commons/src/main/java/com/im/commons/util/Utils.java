/*
 * Static string helpers: random upper-case ids, a case-insensitive array lookup, mapping any name
 * to identifier form, and picking a name that is not yet taken. findFreeName hands each membership
 * test to the private contains, which either asks the collection directly or scans it ignoring
 * case.
 */
package com.im.commons.util;

import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

/**
 * General string helpers.
 */
public final class Utils {

    /**
     * The private constructor keeps the class from being instantiated, since every member is
     * static.
     */
    private Utils() {
    }

    /** A new globally unique id: a random UUID as 32 upper-case hex digits. */
    public static String createGuid() {
        // Upper-casing with Locale.ENGLISH gives the same 32 characters whatever the default
        // locale is.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /** Whether the array holds the value, ignoring case. */
    public static boolean containsIgnoreCase(String[] values, String value) {
        for (String s : values) {
            // A null entry matches only a null value; otherwise equalsIgnoreCase decides, and it
            // returns false for a null value.
            if (s == null ? value == null : s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a name into an identifier: every character that is not a letter, digit or underscore
     * becomes an underscore, and a leading digit gets an underscore before it.
     */
    public static String normalize(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        // This check runs after the mapping, so "1a" becomes "_1a". An empty name stays empty.
        if (sb.length() > 0 && Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    /**
     * Returns {@code name + extension} if it is not among the existing names, else the first of
     * {@code name + separator + N + extension} (N = 2, 3, ...) that is not.
     *
     * @param extension appended after the number, may be null
     * @param separator put between the name and the number, may be null
     * @param caseSensitive whether names differing only in case are different
     */
    public static String findFreeName(String name, Collection<? extends String> existingNames, String extension,
            String separator, boolean caseSensitive) {
        // Null extension and separator become empty strings, so they add nothing to the
        // candidates.
        String ext = extension == null ? "" : extension;
        String sep = separator == null ? "" : separator;
        String candidate = name + ext;
        // Numbering starts at 2 after the plain name fails. For example, name "S", existing
        // ["s","S_2"], separator "_", case-insensitive: "S" matches "s", "S_2" is taken, so the
        // result is "S_3".
        for (int i = 2; contains(existingNames, candidate, caseSensitive); i++) {
            candidate = name + sep + i + ext;
        }
        return candidate;
    }

    /**
     * The case-sensitive path uses Collection.contains; the other path scans linearly with
     * equalsIgnoreCase, so a null entry in names never matches.
     */
    private static boolean contains(Collection<? extends String> names, String name, boolean caseSensitive) {
        if (caseSensitive) {
            return names.contains(name);
        }
        for (String s : names) {
            if (name.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
