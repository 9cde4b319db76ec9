/*
 * Stand-in for the chemistry toolkit's standardizer configuration reader (not available here):
 * reads an action string whose actions are separated by "..", e.g. "aromatize..removeexplicith".
 */
package beldetia.standardizer.configuration.reader;

import beldetia.standardizer.configuration.StandardizerConfiguration;

import java.util.ArrayList;
import java.util.List;

public class StandardizerConfigurationReader {

    private final String actionString;

    public StandardizerConfigurationReader(String actionString) {
        this.actionString = actionString;
    }

    public StandardizerConfiguration getConfiguration() {
        List<String> actions = new ArrayList<>();
        for (String action : actionString.split("\\.\\.")) {
            if (!action.trim().isEmpty()) {
                actions.add(action.trim());
            }
        }
        return new StandardizerConfiguration(actions);
    }
}
