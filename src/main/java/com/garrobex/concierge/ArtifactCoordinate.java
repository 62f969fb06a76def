package com.garrobex.concierge;

import com.garrobex.concierge.artifact.Classifier;

import java.util.Objects;

/**
 * Represents coordinates of dependency.
 */
public class ArtifactCoordinate {
    /** String representation of this coordinates. */
    private String coordinates;

    /** Group ID. */
    private String groupId;

    /** Artifact ID. */
    private String artifactId;

    /** Classifier. */
    private Classifier classifier = null;

    /**
     * Instances are created through {@link #parse(String)}.
     */
    private ArtifactCoordinate() {

    }

    /**
     * Copy constructor.
     */
    ArtifactCoordinate(final ArtifactCoordinate that) {
        // The copy shares the same Classifier reference.
        this.coordinates = that.coordinates;
        this.groupId = that.groupId;
        this.artifactId = that.artifactId;
        this.classifier = that.classifier;
    }

    /**
     * Constructs an instance from a raw string representation.
     *
     * @param artifactStr Coordinate string with colon separated parts.
     * @throws IllegalArgumentException if the coordinate cannot be parsed.
     */
    public static ArtifactCoordinate parse(final String artifactStr)
            throws IllegalArgumentException {
        if (artifactStr == null) {
            throw new IllegalArgumentException("Argument 'artifactStr' cannot be null");
        }

        final ArtifactCoordinate result = new ArtifactCoordinate();
        // Only the stored string is trimmed. The split below uses the raw input, so surrounding
        // spaces stay in groupId or in the last part.
        result.coordinates = artifactStr.trim();

        // "g:a" gives two parts and no classifier, while "g:a:x" gives three. String.split drops
        // trailing empty strings, so "g:a:" also gives two parts.
        final String[] parts = artifactStr.split(":");
        if (parts.length < 2 || parts.length > 3 ) {
            // there should be two or three parts.
            // Less or more is either corrupted or unsupported.
            throw new IllegalArgumentException("Invalid artifact coordinate string");
        }
        result.groupId = parts[0];
        result.artifactId = parts[1];
        if (parts.length == 3) {
            // Removes the first "unspecified" anywhere in the part, so "unspecified" alone becomes
            // an empty string before Classifier.parse.
            parts[2] = parts[2].trim().replaceFirst("unspecified", "");
            result.classifier = Classifier.parse(parts[2]);
        }

        return result;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public Classifier getClassifier() {
        return classifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof  ArtifactCoordinate)) {
            return false;
        }
        final ArtifactCoordinate anothr = (ArtifactCoordinate) obj;
        // A null classifier equals only another null classifier. groupId and artifactId are always
        // set by parse.
        if (this.classifier == null) {
            return this.groupId.equals(anothr.groupId) &&
                    this.artifactId.equals(anothr.artifactId) &&
                    null == anothr.classifier;
        }
        return this.groupId.equals(anothr.groupId) &&
                this.artifactId.equals(anothr.artifactId) &&
                this.classifier.equals(anothr.classifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, artifactId, classifier);
    }

    @Override
    public String toString() {
        return coordinates;
    }
}
