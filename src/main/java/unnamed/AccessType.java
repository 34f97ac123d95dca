package unnamed;

import java.util.List;

/**
 * Access a bundle grants, from the weakest to the strongest.
 */
public enum AccessType {
    ANONYMOUS,
    REGISTERED,
    PAID;

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        /** Returns null for an empty list. */
        public AccessType getStrongest(List<AccessType> accessTypes) {
            AccessType strongest = null;
            for (AccessType type : accessTypes) {
                if (type != null && (strongest == null || type.ordinal() > strongest.ordinal())) {
                    strongest = type;
                }
            }
            return strongest;
        }

        /** Returns null for an empty list. */
        public AccessType getWeakest(List<AccessType> accessTypes) {
            AccessType weakest = null;
            for (AccessType type : accessTypes) {
                if (type != null && (weakest == null || type.ordinal() < weakest.ordinal())) {
                    weakest = type;
                }
            }
            return weakest;
        }
    }
}
