/*
 * Reacts to entry into an automation's geofence. It first checks the per-automation exited flag
 * and, for non-master automations, the user's group schedules. It then either posts a notification
 * with an open button, or publishes an open command through MyApplication.publishMessage and posts
 * a confirmation. gestisciAutomazione makes the decision. showNotification and
 * showNotificationAutoOpen load the automation's image asynchronously with Universal Image Loader
 * and pass the bitmap to loadNotificationImage or loadNotificationImageAutoOpen, which build a
 * RemoteViews notification on DEFAULT_CHANNEL_ID. Each path that handles type 1 or 2 first calls
 * Utils.setNotExitedBefore on the key that isExitedBefore checks, and removes the automation from
 * BubbleGeofenceManager.locationManagerMap.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import entita.Automazione;
import entita.Gruppo;
import entita.Orario;
import entita.Utente;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import model.Utils;

import tool.AnalyticsEvents;

public class ClavisNotificationFactory {

    /**
     * Shared by all static calls and overwritten on every gestisciAutomazione call.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    //NOTIFICATION
    public static String DEFAULT_CHANNEL_ID = "default_channel_automations";

    /**
     * Type 1 shows a notification the user taps to open, type 2 publishes "1" on "fromApp/<id>"
     * and shows a confirmation, and any other type does nothing. A non-master automation acts only
     * when a group of the user holding it has an unlimited or currently matching schedule; a
     * master automation skips that check.
     */
    public static void gestisciAutomazione(Automazione automazione, Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        AnalyticsEvents analyticsEvents = new AnalyticsEvents(mFirebaseAnalytics);
        // The key is "exited_geofence_" plus getAutomation(); unless Utils.isExitedBefore reports
        // true for it, the call returns before any logging or action.
        if(isExitedBefore(context,automazione)==false) {
            Log.d("ClavisNotificationFactory", "User not exited from geofence before");
            return;
        }

        Log.i("ClavisNotificationFactory", "*************");

        // Set to true after the group loop for every non-master automation, whether or not a
        // schedule matched, so the fallback block below runs only for master automations.
        boolean isAutonomous = false;
        Utente utente = Utils.getObjectFromPrefs(context, Utente.class);
        if (automazione != null) {
            Log.i("ClavisNotificationFactory", automazione.getName());
            Calendar calendar = Calendar.getInstance();

                if (!automazione.isMaster()) {
                    Log.v("Geofencing", "automazione non appartenente a scenari");
                    // An empty list means no group of the user contains this automation, so
                    // nothing is done and the exited flag keeps its value.
                    ArrayList<Gruppo> gruppi = utente.getGruppiByAutomazione(automazione.getId());
                    if (gruppi.size() == 0) {
                        Log.v("Geofencing", "automazione slave non ho il permesso");
                        return;
                    }

                    // stops at the first schedule of any group that allows the automation
                    autonomousFor:
                    for (Gruppo gruppo : gruppi) {

                        // Schedules are tried in order; the first one that is unlimited or matches
                        // now ends both loops through the label.
                        for (Orario orario : gruppo.getOrari()) {

                            // An unlimited schedule acts at once, without looking at the time
                            // window, weekday or month.
                            if (orario.getIllimitato() > 0) {

                                if (automazione.getTipoAutomazione() == 1) {

                                    // Reset before canAutoOpen is checked, so the entry is
                                    // consumed even when auto-open is refused.
                                    Utils.setNotExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
                                    BubbleGeofenceManager.locationManagerMap.remove(automazione.getId());

                                    // canAutoOpen gates only the analytics event and the
                                    // notification; the flag reset and map removal above have
                                    // already happened.
                                    if (Utils.canAutoOpen(context,automazione)) {
                                        Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + BubbleGeofenceManager.locationManagerMap.size());
                                        //SEMIAUTOMATICA

                                        analyticsEvents.putShowNotificationSemiAutomaticEvent(automazione, utente);
                                        showNotification(automazione, context);
                                    }
                                } else if (automazione.getTipoAutomazione() == 2) {

                                    Utils.setNotExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
                                    BubbleGeofenceManager.locationManagerMap.remove(automazione.getId());

                                    if (Utils.canAutoOpen(context,automazione)) {
                                        //AUTOMATICA
                                        publishOnTopic("fromApp/" + automazione.getId(), "1",context);
                                        Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + BubbleGeofenceManager.locationManagerMap.size());
                                        analyticsEvents.putOpenCommandEvent(automazione, utente);
                                        showNotificationAutoOpen(automazione, context);
                                    }
                                }
                                // Breaks even when the type is neither 1 nor 2, so an unlimited
                                // schedule always ends the search.
                                break autonomousFor;
                            }

                            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the index is 0
                            // to 6; a Wednesday gives 4 - 1 = 3. MONTH is already 0 to 11, with
                            // January as 0.
                            int intDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                            int month = calendar.get(Calendar.MONTH);
                            // The calendar was read once before the loops, so every schedule is
                            // compared against the same instant.
                            long currentMillis = calendar.getTimeInMillis();
                            // Both bounds are inclusive: a start_time equal to now still matches.
                            // Outside the window the next schedule is tried.
                            if (currentMillis > orario.getEnd_time() || currentMillis < orario.getStart_time()) {
                                continue;
                            }
                            // getGiorni() and getMesi() are indexed by those values and a positive
                            // entry enables that day or month; getUna_volta() returning true skips
                            // the month check.
                            if (orario.getGiorni()[intDayOfWeek] > 0) {
                                if (orario.getMesi()[month] > 0 || orario.getUna_volta()) {
                                        //Pianificato oggi

                                        if (automazione.getTipoAutomazione() == 1) {
                                            Utils.setNotExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
                                            BubbleGeofenceManager.locationManagerMap.remove(automazione.getId());

                                            if (Utils.canAutoOpen(context,automazione)) {
                                                Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + BubbleGeofenceManager.locationManagerMap.size());
                                                //SEMIAUTOMATICA

                                                analyticsEvents.putShowNotificationSemiAutomaticEvent(automazione, utente);
                                                showNotification(automazione, context);
                                            }
                                        } else if (automazione.getTipoAutomazione() == 2) {
                                            Utils.setNotExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
                                            BubbleGeofenceManager.locationManagerMap.remove(automazione.getId());

                                            if (Utils.canAutoOpen(context,automazione)) {
                                                //AUTOMATICA
                                                publishOnTopic("fromApp/" + automazione.getId(), "1",context);
                                                Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + BubbleGeofenceManager.locationManagerMap.size());
                                                analyticsEvents.putOpenCommandEvent(automazione, utente);
                                                showNotificationAutoOpen(automazione, context);
                                            }
                                        }

                                        // Reached only once the weekday and month checks pass; a
                                        // schedule failing them falls through to the next one.
                                        break autonomousFor;
                                }
                            }
                        }

                    }
                    isAutonomous = true;
            }
            // Master automations come here directly and get the same type 1 / type 2 handling,
            // with no group or schedule check.
            if (isAutonomous == false) {
                if (automazione.getTipoAutomazione() == 1) {

                    Utils.setNotExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
                    BubbleGeofenceManager.locationManagerMap.remove(automazione.getId());

                    if (Utils.canAutoOpen(context,automazione)) {
                        Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + BubbleGeofenceManager.locationManagerMap.size());
                        //SEMIAUTOMATICA
                        analyticsEvents.putShowNotificationSemiAutomaticEvent(automazione, utente);
                        showNotification(automazione, context);
                    }
                } else if (automazione.getTipoAutomazione() == 2) {
                    Utils.setNotExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
                    BubbleGeofenceManager.locationManagerMap.remove(automazione.getId());

                    if (Utils.canAutoOpen(context,automazione)) {
                        //AUTOMATICA
                        publishOnTopic("fromApp/" + automazione.getId(), "1",context);
                        Log.d("BubbleGeofenceManager", "locationManagerMap.size()=" + BubbleGeofenceManager.locationManagerMap.size());
                        analyticsEvents.putOpenCommandEvent(automazione, utente);
                        showNotificationAutoOpen(automazione, context);
                    }
                }
            }
        }
    }

    /**
     * Uses the same key format that the handlers pass to Utils.setNotExitedBefore.
     */
    private static boolean isExitedBefore(Context context,Automazione automazione){
        boolean value = Utils.isExitedBefore(context,"exited_geofence_"+automazione.getAutomation());
        return value;
    }

    /**
     * Posts the confirmation for a command that has already been published, and returns silently
     * on null. Loading is asynchronous, so the notification appears from a listener callback after
     * this method has returned.
     */
    public static void showNotificationAutoOpen(final Automazione automazione, final Context context) {
        if (automazione == null) {
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        final DisplayImageOptions options = myApplication.imageOptionsAutomazioni;
        // A null or empty image is replaced through setImage with a drawable URI before loading.
        if (automazione.getImage(context) == null || automazione.getImage(context).equals("")) {
            automazione.setImage(context, "drawable://2131558401");
        }
        imageLoader.loadImage(automazione.getImage(context), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure, and likewise on cancel, the notification still goes out with the
                // background_login mipmap as its picture, so each callback except onLoadingStarted
                // posts once.
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.background_login);
                loadNotificationImageAutoOpen(context, automazione, bitmap);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loadNotificationImageAutoOpen(context, automazione, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.background_login);
                loadNotificationImageAutoOpen(context, automazione, bitmap);
            }
        });
    }

    /**
     * The cast requires the app's Application class to be MyApplication, otherwise it throws
     * ClassCastException.
     */
    public static void publishOnTopic(String topic, String message,Context context) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        myApplication.publishMessage(topic, message);
    }

    /**
     * Same loading flow as showNotificationAutoOpen, but it ends in loadNotificationImage, which
     * adds the open button.
     */
    public static void showNotification(final Automazione automazione, final Context context) {
        if (automazione == null) {
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        final DisplayImageOptions options = myApplication.imageOptionsAutomazioni;
        if (automazione.getImage(context) == null || automazione.getImage(context).equals("")) {
            automazione.setImage(context, "drawable://2131558401");
        }
        imageLoader.loadImage(automazione.getImage(context), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.background_login);
                loadNotificationImage(context, automazione, bitmap);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loadNotificationImage(context, automazione, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.background_login);
                loadNotificationImage(context, automazione, bitmap);
            }
        });
    }

    /**
     * The text reads "<name>: <command-sent string> HH:mm", for example ending in "14:05".
     */
    public static void loadNotificationImageAutoOpen(Context context, Automazione automazione, Bitmap loadedImage) {
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notifica_auto_open);

        DateFormat df = new SimpleDateFormat("HH:mm");

        Date now = new Date();

        notificationView.setImageViewBitmap(R.id.image_notifica, loadedImage);
        notificationView.setTextViewText(R.id.text_light, automazione.getName() + ": " + context.getString(R.string.comando_apertura_inviato) + " " + df.format(now));

        // The channel is registered before every post on Android O and later, because the builder
        // targets DEFAULT_CHANNEL_ID and a notification for a missing channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
        // setOnlyAlertOnce stops a repost with the same tag and id from sounding or vibrating
        // again.
        Notification.Builder nBuilder = new Notification.Builder(context)
                .setContent(notificationView)
                .setSmallIcon(R.drawable.clavis)
                .setContentTitle(context.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setDefaults(9)
                .setAutoCancel(true)
                .setLights(context.getResources().getColor(R.color.coloreActionBar), 1000, 2000);
        // setColor exists only from Lollipop, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setColor(context.getResources().getColor(R.color.coloreActionBar));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nBuilder.setChannelId(DEFAULT_CHANNEL_ID);
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is the automation id and the int id is the low 32 bits of getTimeStampCreate().
        // Posting again with the same pair replaces the earlier notification instead of adding
        // one.
        notificationManager.notify(
                automazione.getId(),
                (int) automazione.getTimeStampCreate(),
                nBuilder.build());
    }

    /**
     * Posts the notification with an open button for a type 1 automation. The button fires a
     * broadcast to ClickNotificationListener carrying the automation, and that receiver publishes
     * the open command.
     */
    public static void loadNotificationImage(Context context, Automazione automazione, Bitmap loadedImage) {
        // The low 32 bits of the clock serve as both the PendingIntent request code and the "id"
        // extra. Distinct codes keep each notification's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
        int id = (int) System.currentTimeMillis();
        Intent buttonIntent = new Intent(context, ClickNotificationListener.class);
        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        buttonIntent.putExtra("automazione", automazione);
        buttonIntent.putExtra("id", id);
        PendingIntent pendBtn = PendingIntent.getBroadcast(context, id, buttonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar c = Calendar.getInstance();
        int H = c.get(Calendar.HOUR_OF_DAY);
        int Mi = c.get(Calendar.MINUTE);

        String suffixH = H + "";
        String suffixMi = Mi + "";
        // Pads to two digits: 9:05 becomes "09:05", while 14:30 stays "14:30".
        if (H < 10) {
            suffixH = "0" +  H ;
        }
        if (Mi < 10) {
            suffixMi = "0" +  Mi ;
        }

        //notification creation
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notifica);

        notificationView.setImageViewBitmap(R.id.image_notifica, loadedImage);
        notificationView.setTextViewText(R.id.text_light, automazione.getName());
        notificationView.setTextViewText(R.id.text_ora, suffixH + ":" + suffixMi);
        notificationView.setOnClickPendingIntent(R.id.apri, pendBtn);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }

        Notification.Builder nBuilder = new Notification.Builder(context)
                .setContent(notificationView)
                .setSmallIcon(R.drawable.clavis)
                .setContentTitle(context.getString(R.string.app_name))
                .setDefaults(9)
                .setAutoCancel(true)
                .setLights(context.getResources().getColor(R.color.coloreActionBar), 1000, 2000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            nBuilder.setColor(context.getResources().getColor(R.color.coloreActionBar));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nBuilder.setChannelId(DEFAULT_CHANNEL_ID);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // getActiveNotifications exists only from Android M. If a notification tagged with this
        // automation id is still showing, the method returns without posting or refreshing it.
        // Below M no check is made, and notify replaces any notification with the same tag and id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            for (int i = 0; i < notifications.length; i++) {
                if (notifications != null && notifications[i].getTag() != null) {
                    // The auto-open confirmation uses the same tag and id, so a still-visible
                    // confirmation also blocks this notification.
                    if (notifications[i].getTag().equals(automazione.getId())) {
                        Log.d("NOTIFICA", "notifica già esistente. TAG = " + automazione.getId());
                        return;
                    }
                }
            }
        }
        notificationManager.notify(
                automazione.getId(),
                (int) automazione.getTimeStampCreate(),
                nBuilder.build());
    }

    /**
     * Registers DEFAULT_CHANNEL_ID with default importance, lights, a green light color, vibration
     * and public lockscreen visibility. Android keeps an existing channel's user settings when the
     * same id is registered again, so calling this before each post does not reset them. It
     * returns the id, or null if registration throws; callers in this file ignore the result.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createNotificationChannel(Context context) {

        // The id of the channel.
        String id = DEFAULT_CHANNEL_ID;
        // The user-visible name of the channel.
        CharSequence name = context.getString(R.string.automazione);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.enableVibration(true);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            mNotificationManager.createNotificationChannel(mChannel);
        } catch (Exception exception) {
            Log.e("Geofencing", exception.getMessage());
            return null;
        }
        return id;
    }
}
