/*
 * Records dependency entries by name in insertion order. Each node holds its version, parent
 * coordinate, child coordinates and flags for optional, unresolved and included. The graph also
 * records whether test dependencies are included.
 */
package com.garrobex.concierge;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public final class DependencyGraph {

    final LinkedHashMap<String, DependencyNode> entriesByName;

    boolean includeTest;

    DependencyGraph(final boolean includeTest) {
        // LinkedHashMap keeps entries in the order they are added, so iteration follows insertion.
        entriesByName = new LinkedHashMap<>(0);
        this.includeTest = includeTest;
    }

    public boolean isIncludeTest() {
        return includeTest;
    }

    /**
     * Represent a specific dependency entry.
     */
    public static final class DependencyNode {
        /** Name of the dependency. */
        String name;
        /** Version string. */
        String version;
        /** Scope code. */
        int scopeCode;
        /** Non-zero if marked optional. */
        int optionalFlag;
        /** Non-zero if not resolved. */
        int unresolved;
        /** Has been included in final dependency list. */
        boolean included = true;
        /** Parent artifact. */
        ArtifactCoordinate parent;

        /**
         * Being a HashSet, it does not add a coordinate equal to one already present; equality
         * compares group, artifact and classifier.
         */
        public final Set<ArtifactCoordinate> children = new HashSet<>();

        public DependencyNode(final String name,
                              final String version,
                              final ArtifactCoordinate parent)
        {
            this.name = name;
            this.version = version;
            this.parent = parent;
        }

        /** Name of the dependency. */
        public String getName() {
            return name;
        }

        public boolean isOptional() {
            // The flags are ints: any non-zero optionalFlag counts as optional, while resolved
            // needs unresolved to be exactly zero.
            return optionalFlag != 0;
        }

        public boolean isResolved() {
            return unresolved == 0;
        }

        public boolean isIncluded() {
            return included;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(name);
            sb.append('\n');
            // Children come out in HashSet order, which is not guaranteed, so the listed order may
            // vary.
            for (ArtifactCoordinate c : children) {
                sb.append("   \u2022 ").append(c).append('\n');
            }
            return sb.toString();
        }
    }
}
