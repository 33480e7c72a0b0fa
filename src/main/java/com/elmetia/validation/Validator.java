package com.elmetia.validation;

import java.util.ArrayList;

public abstract class Validator {

    public ArrayList<Rule> rules = new ArrayList<Rule>();
    public ArrayList<ValidatorGroup> groups = new ArrayList<ValidatorGroup>();

    /**
     * implement this and check your rules
     */
    public abstract boolean isValid();

    /**
     * Notifies every group of the current validation state.
     */
    public void update() {
        for (ValidatorGroup group : groups) {

            // mark this validator is valid or not
            group.setValidatorState(this, isValid());
        }

    }

    /**
     * Package-private; only ValidatorGroup.addValidator calls it, keeping the two lists in step.
     */
    void addGroup(ValidatorGroup group) {
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    public void addRule(Rule rule) {
        if (indexOfRule(rule) < 0) {
            rules.add(rule);
        }
    }

    public void removeRule(Rule rule) {
        rules.remove(rule);
    }

    public ArrayList<Rule> getRules() {
        return rules;
    }

    /**
     * After this, rules and groups are null, so update(), addRule() or isValid() on a cleared
     * validator throws.
     */
    public void clear() {
        if (rules != null) {
            rules.clear();
            rules = null;
        }
        if (groups != null) {
            groups.clear();
            groups = null;
        }
    }

    public int indexOfRule(Rule rule) {
        return rules.indexOf(rule);
    }

    /**
     * implement this to create your own validation rule
     */
    public static interface Rule {
        /**
         * Returning false for any rule makes the whole validator invalid.
         */
        boolean check(Object val1, Object val2);
    }

}
