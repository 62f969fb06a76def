package com.garrobex.shortcuts.util;

/**
 * Case-insensitive substring match of a query against a name, its word initials, or its
 * LetterIndex translation.
 */
public class SearchMatcher {
    private static SearchMatcher instance;

    private SearchMatcher() {

    }

    public static synchronized SearchMatcher getInstance() {
        if (instance == null) {
            instance = new SearchMatcher();
        }

        return instance;
    }

    private static String joinStrings(String[] strings) {
        StringBuilder sb = new StringBuilder();

        for (String str:strings) {
            sb.append(str);
        }

        return sb.toString();
    }

    public boolean matches(String source, String matcher) {
        // Null on either side gives false. An empty pattern matches any non-null source.
        if (source == null || matcher == null) {
            return false;
        }

        boolean matched = false;
        String lowerCaseString = source.toLowerCase();
        String lowerCasePattern = matcher.toLowerCase();
        // Whitespace is dropped only for the initials check, so "s d" still matches initials "sd".
        String patternWithoutSpace = lowerCasePattern.replaceAll("\\s+", "");

        // Produce a string of the form "Space Division" => "SD" to simplify initials search
        String splitRegex = "(?<=[\\S])[\\S]*\\s*";
        // Example: "space division" splits into "s" and "d", joined as "sd".
        String test = joinStrings(lowerCaseString.split(splitRegex));

        // Match the whole string
        if (lowerCaseString.contains(lowerCasePattern) ||
                // Match the preprocessed string
                test.contains(patternWithoutSpace)) {
            matched = true;
        }

        // Translation is tried only when the direct match fails. The pattern itself is never
        // translated.
        if (!matched) {
            String translation = LetterIndex.getInstance().translate(lowerCaseString);

            if (translation != null) {
                lowerCaseString = translation.toLowerCase();

                // Produce a string of the form "Space Division" => "SD" to simplify initials search
                test = joinStrings(lowerCaseString.split(splitRegex));

                // Match the translated string or its initials
                if (lowerCaseString.contains(lowerCasePattern) || test.contains(patternWithoutSpace)) {
                    matched = true;
                }
            }
        }

        return matched;
    }
}
