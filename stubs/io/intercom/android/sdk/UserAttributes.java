// Stand-in for the Intercom Android SDK (io.intercom.android.sdk): the served SDK needs a compose BOM
// and paging-compose that the registry lacks, and its service cannot be reached. Holds only the members
// the app calls; keeps the logged-in user, attributes, unread-count listeners and what was presented.
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public class UserAttributes {
    private final String name;
    private final Company company;
    private final Map<String, Object> customAttributes;

    private UserAttributes(Builder builder) {
        name = builder.name;
        company = builder.company;
        customAttributes = new HashMap<>(builder.customAttributes);
    }

    public String getName() {
        return name;
    }

    public Company getCompany() {
        return company;
    }

    public Map<String, Object> getCustomAttributes() {
        return customAttributes;
    }

    public static class Builder {
        private String name;
        private Company company;
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withCompany(Company company) {
            this.company = company;
            return this;
        }

        public Builder withCustomAttribute(String key, Object attribute) {
            customAttributes.put(key, attribute);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
