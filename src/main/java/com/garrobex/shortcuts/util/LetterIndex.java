package com.garrobex.shortcuts.util;

import android.icu.text.Transliterator;

/**
 * Spells names written in non-Latin scripts (for example Chinese characters) in Latin letters, so
 * they can be matched and indexed by the letter keys.
 */
public class LetterIndex {
    private static LetterIndex instance;

    private Transliterator transliterator;

    private LetterIndex() {
    }

    public static synchronized LetterIndex getInstance() {
        if (instance == null) {
            instance = new LetterIndex();
        }
        return instance;
    }

    private static boolean isLatin(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x24F) {
                return false;
            }
        }
        return true;
    }

    /**
     * The text in Latin letters with its words space separated, or null when the text is already
     * Latin or cannot be spelled.
     */
    public synchronized String translate(String text) {
        if (text == null || isLatin(text)) {
            return null;
        }
        try {
            if (transliterator == null) {
                transliterator = Transliterator.getInstance("Any-Latin; Latin-ASCII");
            }
            String result = transliterator.transliterate(text);
            return result.equals(text) ? null : result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The upper-case Latin spelling of one character (its phonetic initials start it), or null.
     */
    public String getInitials(char ch) {
        String translation = translate(String.valueOf(ch));
        return translation != null ? translation.trim().toUpperCase() : null;
    }
}
