package entita;

/**
 * Indica il tipo di precisione di localizzazione
 */
public enum LocalizationPrecisionType {
    /**
     * Reordering constants changes ordinal() and compareTo results.
     */
    HIGH_PRECISION,
    STANDARD_PRECISION
}
