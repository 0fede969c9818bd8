// Stand-in for Zendesk's support SDK, which no registry serves: only the members the app calls.
package zendesk.configurations;

import java.util.List;

/** Settings handed from a builder to the screen that shows them; here only the request tags. */
public class Configuration {
    public final List<String> tags;

    public Configuration(List<String> tags) {
        this.tags = tags;
    }
}
