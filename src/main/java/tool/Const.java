package tool;

import model.Utils;

/**
 * Holds app-wide keys, thresholds and URLs.
 */
public final class Const {

    public static final String TITLE_SLIDE = "titleSlide";
    public static final String DESCRIPTION_SLIDE = "descriptionSlide";
    public static final String ALIGNMENT_SLIDE = "alignment";
    public static final String FOLDERIMAGES_SLIDE = "folderImagesSlide";
    public static final String FILENAME_ANIMATION_SLIDE = "filenameAnimation";
    public static final String EXITED_KEY = "exited_geofence_";
    public static final String AUTOMATION_ID_EXTRA = "automationIdExtra";
    public static final double MIN_RADIUS = 250;
    public static final double MEDIUM_RADIUS = 500;
    public static final double MAX_RADIUS = 1000;

    /**
     * Not final, so the value can be reassigned at runtime and the change is seen by every reader.
     */
    public static Integer OUTER_RADIUS = 2100; //Distanza (m) max per il trigger dell'evento di ENTER geofence

    public static Integer OUTER_RADIUS_OREO = 2600; //Distanza (m) max per il trigger dell'evento di ENTER geofence (Oreo)

    public  static final String RADAR_PUBLISHABLE_KEY = "YOUR_RADAR_PUBLISHABLE_KEY";
    public static final String BASE_URL_RADAR_API = "https://api.radar.io/v1/";

    //Soglia di velocità (km/h) per il "mezzo" di trasporto
    public static final double SPEED_MOVEMENT_THRESHOLD = 13d;

    //Soglia in (min) del pasasggio da IN_VEHICLE -> NO_MOVEMENT per il trigger della notifica SEMI_AUTOMATICA
    public static final long TIME_THRESHOLD_MOVEMENT = 1 * 60;

    /**
     * Built once, when Const is loaded, from Utils.BASE_PATH.
     */
    public static final String URL_TOS = Utils.BASE_PATH + "/it/general";

    public static final String URL_PRIVACY_POLICY = Utils.BASE_PATH + "/it/privacy";
}
