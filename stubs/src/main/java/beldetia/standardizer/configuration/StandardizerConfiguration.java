/*
 * Stand-in for the chemistry toolkit's standardizer configuration (not available here): the
 * ordered names of the standardizer actions.
 */
package beldetia.standardizer.configuration;

import java.util.List;

public class StandardizerConfiguration {

    private final List<String> actions;

    public StandardizerConfiguration(List<String> actions) {
        this.actions = actions;
    }

    public List<String> getActions() {
        return actions;
    }
}
