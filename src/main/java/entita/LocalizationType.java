package entita;

/**
 * Indica il tipo di localizzazione
 */
public enum LocalizationType {
    /**
     * Reordering constants changes ordinal() and compareTo results.
     */
    OUTER_GEOFENCE,
    NAVIGATION_MODE,
    INNER_GEOFENCE
}
