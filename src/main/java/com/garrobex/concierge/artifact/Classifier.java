/*
 * Immutable value object holding a trimmed classifier string; equality, hash code and text all
 * come from the trimmed value, so " lib " equals "lib".
 */
package com.garrobex.concierge.artifact;

/**
 * The classifier part of an artifact coordinate ("group:artifact:classifier"). An empty classifier
 * is allowed.
 */
public final class Classifier {

    private final String value;

    private Classifier(final String value) {
        this.value = value;
    }

    public static Classifier parse(final String classifier) {
        if (classifier == null) {
            throw new IllegalArgumentException("Argument 'classifier' cannot be null");
        }
        // Null is refused; an empty or blank string becomes the empty classifier.
        return new Classifier(classifier.trim());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Classifier && value.equals(((Classifier) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
