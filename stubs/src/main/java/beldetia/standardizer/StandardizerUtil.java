/*
 * Stand-in for the chemistry toolkit's standardizer helpers (not available here): only the reader
 * of an action string.
 */
package beldetia.standardizer;

import beldetia.standardizer.configuration.reader.StandardizerConfigurationReader;

public final class StandardizerUtil {

    private StandardizerUtil() {
    }

    public static StandardizerConfigurationReader initializeReader(String actionString) {
        return new StandardizerConfigurationReader(actionString);
    }
}
