/*
 * Pairs a user-facing description with a two-argument test over the password and its confirmation;
 * isMet applies the test after turning null texts into empty strings.
 */
package com.dortevia.gui.password;

import java.util.function.BiPredicate;

/**
 * A rule a new password must meet, with the text that tells the user the rule. The rule gets the
 * password and its confirmation, so it can also compare the two.
 */
public class FBPasswordRequirement {

    private final String description;
    private final BiPredicate<String, String> rule;

    /**
     * @param description the rule as shown to the user
     * @param rule        tests the password (first) and its confirmation (second); neither is null
     */
    public FBPasswordRequirement(String description, BiPredicate<String, String> rule) {
        this.description = description;
        this.rule = rule;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Whether the password and confirmation meet the rule; null texts count as empty.
     */
    public boolean isMet(String password, String confirmPassword) {
        // Because nulls become empty strings, a rule such as (p, c) -> p.equals(c) can call
        // methods on both arguments without guarding, and two null texts compare as two empty
        // ones.
        return rule.test(password == null ? "" : password, confirmPassword == null ? "" : confirmPassword);
    }
}
