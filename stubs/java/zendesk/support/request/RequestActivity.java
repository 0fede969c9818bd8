// Stand-in for Zendesk's support SDK, which no registry serves: only the members the app calls.
package zendesk.support.request;

import java.util.List;

import zendesk.configurations.Configuration;

/** Builds the configuration of a support request; opens no screen itself. */
public class RequestActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> tags;

        public Builder withTags(List<String> tags) {
            this.tags = tags;
            return this;
        }

        public Configuration config() {
            return new Configuration(tags);
        }
    }
}
