/*
 * Keeps rules by parameter name and checks values against them: numbers directly against min and
 * max, text by its length and then by its pattern. Int values go through the double check.
 */
package com.lanvotec.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Checks tagging event parameters against rules loaded from a JSON array. Each rule is an object
 * {"name": parameter, "min": n, "max": n, "pattern": regex}: a number must lie within min and
 * max, a text's length must, and a text must match the pattern; every key but name is optional.
 * A parameter without a rule is valid.
 */
public class ParamValidator {

    public HashMap<String, JSONObject> rules = new HashMap<String, JSONObject>();

    public static ParamValidator create(JSONArray rules) {
        ParamValidator validator = new ParamValidator();
        validator.load(rules);
        return validator;
    }

    /**
     * Adds the rules, replacing earlier rules of the same names; null adds none.
     */
    public void load(JSONArray ruleArray) {
        if (ruleArray == null) {
            return;
        }
        for (int i = 0; i < ruleArray.length(); i++) {
            JSONObject rule = ruleArray.optJSONObject(i);
            // Entries that are not objects or that lack a name are skipped.
            if (rule != null && rule.has("name")) {
                rules.put(rule.optString("name"), rule);
            }
        }
    }

    public boolean validate(String name, String value) {
        JSONObject rule = rules.get(name);
        if (rule == null) {
            return true;
        }
        // A parameter that has a rule fails when it has no text, while a parameter without a rule
        // passes.
        if (value == null) {
            return false;
        }
        // For text the range applies to its length: with min 2 and max 8, "abc" passes with length
        // 3 and "a" fails with length 1.
        if (!inRange(rule, value.length())) {
            return false;
        }
        String pattern = rule.optString("pattern", null);
        // Pattern.matches needs the whole text to match, not just a part of it.
        return pattern == null || Pattern.matches(pattern, value);
    }

    public boolean validate(String name, int value) {
        return validate(name, (double) value);
    }

    public boolean validate(String name, double value) {
        JSONObject rule = rules.get(name);
        return rule == null || inRange(rule, value);
    }

    static boolean inRange(JSONObject rule, double value) {
        if (rule.has("min") && value < rule.optDouble("min")) {
            return false;
        }
        // Both bounds are inclusive: a value equal to min or max passes.
        return !(rule.has("max") && value > rule.optDouble("max"));
    }
}
