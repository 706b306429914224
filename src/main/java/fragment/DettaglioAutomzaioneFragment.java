/*
 * Shows the detail screen for one automation passed in the fragment arguments. The screen has
 * three tabs (status, log and permission groups), a map of the automation's position and radius,
 * and a floating menu for adding users or coupons and listing masters. Edits are made on a clone,
 * automazione_non_salvata, inside a full-screen dialog, and are copied back into automazione and
 * the stored user only after the server accepts them. Backend tasks report back through
 * onComplete, which chooses a branch from the request path and method strings. onActivityResult
 * handles map picks, created or edited groups and photos, and the MapView receives the fragment's
 * lifecycle calls.
 */
package fragment;

import adapter.GruppiAutomazioneAdapter;
import adapter.LogAdapter;
import adapter.SegnaalzioniAdapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import backend.DeleteAutomazione;
import backend.GetQrCode;
import backend.GetStatusCouponsAutomazione;
import backend.HttpRichieste;
import backend.UpdateAutomazione;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import entita.AutomationCouponStatus;
import entita.Automazione;
import entita.Gruppo;
import entita.LastReport;
import entita.LocalizationType;
import entita.LogEntity;
import entita.Persona;
import entita.Segnalazione;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.CreaGruppoActivity;
import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.MapsActivityAutomazione;
import it.valvabex.mykinggate.ModificaGruppoActivity;
import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.QrCodeScanActivity;
import it.valvabex.mykinggate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.AnimatingRelativeLayout;
import model.MyButton;
import model.MyEditText;
import model.MyTextView;
import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tool.FileUtils;

/**
 * Acts as the click listener for every button it wires up, as the Response callback for the
 * backend tasks it starts, and as the map-ready callback for its MapView.
 */
public class DettaglioAutomzaioneFragment extends Fragment implements View.OnClickListener, Response, Serializable, OnMapReadyCallback {

    private static final String TAG = "DettaglioAutFragment";
    /**
     * The state currently shown on screen. It is replaced by a clone of automazione_non_salvata
     * only after a successful update or photo upload reply in onComplete.
     */
    public Automazione automazione;
    /**
     * The working copy that the update dialog edits. It starts as a clone of automazione and is
     * re-cloned from it when the dialog is cancelled, so abandoned edits are discarded.
     */
    public Automazione automazione_non_salvata;
    /**
     * The tab currently highlighted. It is null until item_stato.performClick() in onCreateView
     * selects the first tab.
     */
    RelativeLayout old_item;
    /**
     * old_mt is the radius option currently highlighted in the update dialog; each radius click
     * resets it to white before highlighting the new one.
     */
    MyTextView text_master, text_slave, old_mt, text_nome_automazione, text_indirizzo_automazione, text_stato_automazione, text_data_log_automazione;
    MainActivity act;
    /**
     * layoutTipoAnimazione holds the master/slave choice panel that showAnimation opens and
     * hideAninmation closes; the three view_*_animazione panels are the tab contents.
     */
    AnimatingRelativeLayout layoutTipoAnimazione, view_stato_animazione, view_log_animazione, view_permessi_animazione;
    RelativeLayout item_stato, item_log, item_permessi;
    /**
     * The highlight colour for tab text and underlines: the action bar colour for a master
     * automation, grey otherwise.
     */
    int coloreBase;
    ListView lista_permessi, listLog;
    GruppiAutomazioneAdapter adapter;
    ImageLoader loader;
    DisplayImageOptions options;
    ImageView image_automazione_big;
    /**
     * These lists are handed to their adapters and afterwards only cleared and refilled in place,
     * so the adapters keep seeing the same instances after notifyDataSetChanged.
     */
    ArrayList<Gruppo> gruppi = new ArrayList<>();
    ArrayList<LogEntity> logs = new ArrayList<>();
    ArrayList<Segnalazione> segnalazioni = new ArrayList<>();
    LogAdapter logAdapter;
    /**
     * aggiornaVistaSegnalazioni returns early while this adapter is null.
     */
    SegnaalzioniAdapter seganalazioniAdapter;
    /**
     * Request codes that onActivityResult uses to tell results apart; they must stay distinct from
     * each other.
     */
    int REQUEST_MAP = 100, REQUEST_CREA_GRUPPO = 101, REQUEST_CREA_GRUPPO_ASSOCIA = 1011, REQUEST_MODIFICA_GRUPPO = 102, CAMERA_REQUEST = 1888, PICK_IMAGE = 1999;
    ViewSwitcher viewSwitch;
    /**
     * The dialog field is shared by the group-list dialog and the update dialog, so opening one
     * replaces the reference to the other, and onComplete dismisses whichever it currently holds.
     */
    Dialog dialog_qrcode, dialog_scegli_azione, dialog, dialog_succes;
    View currentView;
    CircularImageView image_automazione;
    /**
     * Set only by a successful camera result and cleared each time the update dialog opens; after
     * a successful update its path becomes the automation's stored image.
     */
    File current_file_image;
    private ViewGroup ultimaSegnalazione;

    private FloatingActionButton fab, fabAddUtente, fabAddCoupon, fabMaster, alias_telecomandi;
    private RelativeLayout backgroundFab;

    /**
     * Tracks whether the floating menu is expanded; animateFAB flips it on every call.
     */
    private Boolean isFabOpen = false;
    private Animation fab_open, fab_close, rotate_forward, rotate_backward;
    private MyTextView fabAddUtenteLabel, fabAddCouponLabel, fabMasterLabel;

    private MyTextView user_automation;
    private MyTextView max_coupon;

    /**
     * The dialog offered when there are no free user slots; its own buttons dismiss it through
     * this field.
     */
    private Dialog utentiFinitiDialog = null;

    private MapView map_automazione;
    /**
     * Null until onMapReady delivers the map; setupMapIfNeeded requests it only while it is still
     * null.
     */
    private GoogleMap mMap;

    private Circle circle;
    private Marker marker;

    /**
     * Absolute path of the temporary camera file created in getPickImageIntent. In the PICK_IMAGE
     * result it is the fallback source when no URI comes back, and it is always the target for the
     * rotated JPEG.
     */
    private String filePath;

    private MyTextView text_annulla;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from a container are not applied.
        View rootView = inflater.inflate(R.layout.fragment_dettaglio_automazione, null);

        // The arguments must hold an Automazione under "automazione". It is cloned at once so that
        // dialog edits never touch the shown object until the server accepts them.
        automazione = (Automazione) getArguments().get("automazione");
        automazione_non_salvata = (Automazione) automazione.clone();
        act = (MainActivity) getActivity();
        // The shared-element move transition API exists only from Lollipop, so older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        layoutTipoAnimazione = (AnimatingRelativeLayout) rootView.findViewById(R.id.layout_tipo_automazione);
        text_master = (MyTextView) rootView.findViewById(R.id.text_master);
        text_slave = (MyTextView) rootView.findViewById(R.id.text_slave);
        item_stato = (RelativeLayout) rootView.findViewById(R.id.layout_item_stato);
        item_log = (RelativeLayout) rootView.findViewById(R.id.layout_item_log);
        item_permessi = (RelativeLayout) rootView.findViewById(R.id.layout_item_permessi);
        View lineVerticalLogs = rootView.findViewById(R.id.line_vertical_tab_logs_right);

        // Non-master users cannot manage permission groups, so the permissions tab and its divider
        // are removed from the layout.
        if (automazione.isMaster() == false) {
            item_permessi.setVisibility(View.GONE);
            lineVerticalLogs.setVisibility(View.GONE);
        } else {
            item_permessi.setVisibility(View.VISIBLE);
            lineVerticalLogs.setVisibility(View.VISIBLE);
        }
        lista_permessi = (ListView) rootView.findViewById(R.id.listaPermessi);
        listLog = (ListView) rootView.findViewById(R.id.listaLog);

        backgroundFab = (RelativeLayout) rootView.findViewById(R.id.background_fab);
        text_nome_automazione = (MyTextView) rootView.findViewById(R.id.text_nome_automazione);
        text_indirizzo_automazione = (MyTextView) rootView.findViewById(R.id.text_indirizzo_automazione);
        text_stato_automazione = (MyTextView) rootView.findViewById(R.id.text_stato_automazione);
        text_data_log_automazione = (MyTextView) rootView.findViewById(R.id.text_log_automazione);
        view_stato_animazione = (AnimatingRelativeLayout) rootView.findViewById(R.id.view_stato_automazione);
        view_log_animazione = (AnimatingRelativeLayout) rootView.findViewById(R.id.view_log_automazione);
        view_permessi_animazione = (AnimatingRelativeLayout) rootView.findViewById(R.id.view_permessi_automazione);

        alias_telecomandi = (FloatingActionButton) rootView.findViewById(R.id.alias_telecomandi);
        map_automazione = (MapView) rootView.findViewById(R.id.map_automazione);
        // A MapView needs the host's lifecycle calls forwarded to it, starting with onCreate here,
        // then onResume, onPause, onDestroy and onLowMemory below.
        if (map_automazione != null) {
            map_automazione.onCreate(savedInstanceState);
        }

        // Requests the map asynchronously; marker and circle are drawn later in onMapReady.
        setupMapIfNeeded();

        // Each tab panel fades in and out with the same pair of alpha animations when
        // switchSezione shows or hides it.
        view_stato_animazione.overrideDefaultInAnimation(AnimationUtils.loadAnimation(act, R.anim.animation_alpha_appar));
        view_stato_animazione.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(act, R.anim.animation_alpha_disappar));

        view_log_animazione.overrideDefaultInAnimation(AnimationUtils.loadAnimation(act, R.anim.animation_alpha_appar));
        view_log_animazione.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(act, R.anim.animation_alpha_disappar));

        view_permessi_animazione.overrideDefaultInAnimation(AnimationUtils.loadAnimation(act, R.anim.animation_alpha_appar));
        view_permessi_animazione.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(act, R.anim.animation_alpha_disappar));

        image_automazione_big = (ImageView) rootView.findViewById(R.id.image_automazione);

        // The image loader is a process-wide singleton, and the display options are the ones the
        // application object exposes.
        loader = ImageLoader.getInstance();
        options = ((MyApplication) act.getApplicationContext()).imageOptions;

        loader.displayImage(automazione.getImage(act), image_automazione_big, options);

        text_nome_automazione.setText(automazione.getName());

        // Round-trips the address through UTF-8 bytes. Well-formed text comes back unchanged,
        // while unpaired surrogate characters come back replaced by the encoder's substitute.
        Charset c = Charset.forName("UTF-8");
        ByteBuffer b = c.encode(automazione.getIndirizzo());
        String s = StandardCharsets.UTF_8.decode(b).toString();
        text_indirizzo_automazione.setText(s);

        // When a last report exists, the status text is derived from its type and two byte fields
        // on a background thread, and both texts are posted back to their views, because views may
        // only be changed on the UI thread.
        if (automazione.getLastReport() != null) {
            final LastReport lastReport = automazione.getLastReport();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int type = lastReport.getType();
                    int highByte = lastReport.getHighByte();
                    int midByte = lastReport.getMidByte();
                    Date date = lastReport.getDate();
                    model.StatusAutomation status = Utils.calculateStatus(type, highByte, midByte);
                    final String finalStatus = Utils.convertStatusToString(status, midByte, highByte, act);
                    text_stato_automazione.post(new Runnable() {
                        @Override
                        public void run() {
                            text_stato_automazione.setText(finalStatus);
                        }
                    });


                    // Formats as day/month/year with 24-hour hours and minutes; a SimpleDateFormat
                    // is built per run because instances are not thread-safe.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    // With no report date the log text keeps whatever the layout gave it.
                    if (date != null) {
                        final String s = sdf.format(date);
                        text_data_log_automazione.post(new Runnable() {
                            @Override
                            public void run() {
                                text_data_log_automazione.setText(s);
                            }
                        });
                    }
                }
            }).start();
        } else {
            // Without a report, the stored status and log strings are shown as they are.
            text_stato_automazione.setText(automazione.getStato());
            text_data_log_automazione.setText(automazione.getLog());
        }

        LinearLayout layout_tipo = (LinearLayout) rootView.findViewById(R.id.layout_tipo);
        // Only non-master automations also repaint the type strip; the master strip keeps its
        // layout colour.
        if (automazione.isMaster() == true) {
            coloreBase = act.getResources().getColor(R.color.coloreActionBar);
        } else {
            coloreBase = act.getResources().getColor(R.color.coloreGrigioKG);
            layout_tipo.setBackgroundColor(act.getResources().getColor(R.color.coloreGrigioKG));
        }

        // The activity's shared header buttons are pointed at this fragment: left acts as back,
        // right changes meaning with the current tab in onClick.
        act.text_left.setText(R.string.fontello_arrow_left);
        act.text_left.setOnClickListener(this);

        act.text_right.setOnClickListener(this);

        // The tags are the positions onClickTab reads and passes to switchSezione: 0 status, 1
        // log, 2 permissions.
        item_stato.setTag(0);
        item_log.setTag(1);
        item_permessi.setTag(2);

        item_stato.setOnClickListener(this);
        item_log.setOnClickListener(this);
        item_permessi.setOnClickListener(this);

        text_master.setOnClickListener(this);
        text_slave.setOnClickListener(this);

        alias_telecomandi.setOnClickListener(this);

        // Selecting the status tab programmatically sets currentView, which showAnimation and
        // hideAninmation need before their first use.
        item_stato.performClick();

        gruppi.clear();

        // The background thread immediately posts everything to the UI thread, so the list, menu
        // and coupon setup below runs on the main thread after onCreateView has returned.
        new Thread(new Runnable() {
            @Override
            public void run() {

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Groups and logs come from the user object stored in preferences. Groups
                        // are filtered by getId(), logs and reports by the getAutomation() code.
                        Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                        gruppi.addAll(utente.getGruppiByAutomazione(automazione.getId()));
                        adapter = new GruppiAutomazioneAdapter(act, gruppi);
                        lista_permessi.setAdapter(adapter);
                        // Tapping a group opens its edit screen; a RESULT_OK answer reloads the
                        // list under REQUEST_MODIFICA_GRUPPO.
                        lista_permessi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Gruppo gruppo = gruppi.get(position);
                                startActivityForResult(new Intent(act, ModificaGruppoActivity.class).putExtra("automazione", automazione).putExtra("gruppo", gruppo), REQUEST_MODIFICA_GRUPPO);
                            }
                        });
                        logs.clear();
                        logs.addAll(utente.getLogFromAutomation(automazione.getAutomation()));

                        logAdapter = new LogAdapter(act, logs);
                        listLog.setAdapter(logAdapter);


                        segnalazioni.clear();
                        // Reports for this automation code are collected into the shared list.
                        segnalazioni.addAll(utente.getSegnalazioneFromAutomation(automazione.getAutomation()));

                        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
                        // Only masters get the floating menu button.
                        if (automazione.isMaster()) {
                            fab.setVisibility(View.VISIBLE);
                        } else {
                            fab.setVisibility(View.GONE);
                        }

                        fabAddUtente = (FloatingActionButton) rootView.findViewById(R.id.fab_add_utente);
                        fabAddUtenteLabel = (MyTextView) rootView.findViewById(R.id.fab_add_utente_label);
                        fabAddCoupon = (FloatingActionButton) rootView.findViewById(R.id.fab_add_coupon);
                        fabAddCouponLabel = (MyTextView) rootView.findViewById(R.id.fab_add_coupon_label);
                        fabMaster = (FloatingActionButton) rootView.findViewById(R.id.fab_master);
                        fabMasterLabel = (MyTextView) rootView.findViewById(R.id.fab_master_label);
                        fab_open = AnimationUtils.loadAnimation(act, R.anim.fab_open);
                        fab_close = AnimationUtils.loadAnimation(act, R.anim.fab_close);
                        rotate_forward = AnimationUtils.loadAnimation(act, R.anim.rotate_forward);
                        rotate_backward = AnimationUtils.loadAnimation(act, R.anim.rotate_backward);

                        // The menu buttons and their labels all route to onClick; until this
                        // runnable has run, taps on them do nothing.
                        fab.setOnClickListener(DettaglioAutomzaioneFragment.this);
                        fabAddUtente.setOnClickListener(DettaglioAutomzaioneFragment.this);
                        fabAddUtenteLabel.setOnClickListener(DettaglioAutomzaioneFragment.this);
                        fabAddCoupon.setOnClickListener(DettaglioAutomzaioneFragment.this);
                        fabAddCouponLabel.setOnClickListener(DettaglioAutomzaioneFragment.this);
                        fabMaster.setOnClickListener(DettaglioAutomzaioneFragment.this);
                        fabMasterLabel.setOnClickListener(DettaglioAutomzaioneFragment.this);

                        user_automation = (MyTextView) rootView.findViewById(R.id.user_automation);
                        max_coupon = (MyTextView) rootView.findViewById(R.id.max_coupon);

                        // Cached coupon counts are shown immediately; the request below refreshes
                        // them, and its reply updates both texts in onComplete.
                        if (automazione.getAutomationCouponStatus() != null) {
                            user_automation.setText(String.valueOf(automazione.getAutomationCouponStatus().getCurrentUsers()));
                            max_coupon.setText(String.valueOf(automazione.getAutomationCouponStatus().getAvailableUsers()));
                        }


                        // Run on the thread pool rather than AsyncTask's default serial executor,
                        // so it does not wait behind other queued tasks.
                        new GetStatusCouponsAutomazione(act, DettaglioAutomzaioneFragment.this, automazione.getAutomation(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            }
        }).start();


        return rootView;
    }

    /**
     * Requests the map only while none is held; after an update onComplete calls getMapAsync
     * directly to redraw.
     */
    private void setupMapIfNeeded() {
        if (mMap == null) {
            map_automazione.getMapAsync(this);
        }
    }

    @Override
    public void onResume() {
        map_automazione.onResume();
        super.onResume();
    }


    /**
     * Copies status and log from the first entry whose id matches the shown automation and
     * refreshes both texts; with no match nothing changes.
     */
    public void updateStatoAutomazione(ArrayList<Automazione> automazioni) {
        for (Automazione a : automazioni) {
            if (a.getId().equals(automazione.getId())) {
                automazione.setStato(a.getStato());
                automazione.setLog(a.getLog());
                text_stato_automazione.setText(automazione.getStato());
                text_data_log_automazione.setText(automazione.getLog());
                break;
            }
        }
    }

    /**
     * Toggles the floating menu. Closing rotates the main button back, plays the close animation,
     * hides labels, disables clicks and fades the backdrop to transparent over 250 ms. Opening
     * does the reverse over 300 ms, but shows labels only once the open animation ends.
     */
    public void animateFAB() {

        if (isFabOpen) {

            fab.startAnimation(rotate_backward);
            fabAddUtente.setAnimation(fab_close);
            fabAddUtenteLabel.setVisibility(View.INVISIBLE);
            fabAddCoupon.setAnimation(fab_close);
            fabAddCouponLabel.setVisibility(View.INVISIBLE);
            fabMaster.setAnimation(fab_close);
            fabMasterLabel.setVisibility(View.INVISIBLE);
            fabAddUtente.setClickable(false);
            fabAddUtenteLabel.setClickable(false);
            fabAddCoupon.setClickable(false);
            fabAddCouponLabel.setClickable(false);
            fabMaster.setClickable(false);
            fabMasterLabel.setClickable(false);
            isFabOpen = false;

            // ArgbEvaluator interpolates each colour channel separately; halfway through, an alpha
            // going from 0xFF to 0x00 is about 0x7F.
            ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.colore_sfondo_dialog), getResources().getColor(R.color.transparent));
            valueAnimator.setDuration(250);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    backgroundFab.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });
            valueAnimator.start();


            // setAnimation only attaches the animation to the views; starting it here makes them
            // play it together.
            fab_close.start();


            Log.d("Raj", "close");

        } else {

            fab.startAnimation(rotate_forward);
            fabAddUtente.setAnimation(fab_open);
            fabAddCoupon.setAnimation(fab_open);
            fabMaster.setAnimation(fab_open);
            fabAddUtente.setClickable(true);
            fabAddUtenteLabel.setClickable(true);
            fabAddCoupon.setClickable(true);
            fabAddCouponLabel.setClickable(true);
            fabMaster.setClickable(true);
            fabMasterLabel.setClickable(true);
            isFabOpen = true;

            ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.transparent), getResources().getColor(R.color.colore_sfondo_dialog));
            valueAnimator.setDuration(300);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    backgroundFab.setBackgroundColor((Integer) animation.getAnimatedValue());
                }
            });

            // The listener is set again on each opening, replacing the previous one, so labels
            // appear after the buttons finish expanding.
            fab_open.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    fabAddUtenteLabel.setVisibility(View.VISIBLE);
                    fabMasterLabel.setVisibility(View.VISIBLE);
                    fabAddCouponLabel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            fab_open.start();
            valueAnimator.start();

            Log.d("Raj", "open");

        }
    }

    @Override
    public void onPause() {
        // The map is paused after the fragment, mirroring onResume, where it resumes before the
        // fragment.
        super.onPause();
        map_automazione.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        map_automazione.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map_automazione.onLowMemory();
    }


    /**
     * Dispatches every registered click by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_left) {
            act.onBackPressed();
        } else if (v.getId() == R.id.text_right) {
            // While the master/slave panel is open, the right header button closes it and gets
            // back its settings icon.
            if (layoutTipoAnimazione.isVisible()) {
                hideAninmation();
                act.text_right.setText(R.string.fontello_settings);
            } else {
                // On the status tab the right button opens the edit dialog.
                if (view_stato_animazione.getVisibility() == View.VISIBLE) {
                    showDialogUpdateAutomazione();
                }
                // On the log tab the right button switches between its two icons and shows or
                // hides the log list; the current icon is found by comparing the text with the
                // alert glyph string.
                if (view_log_animazione.getVisibility() == View.VISIBLE) {
                    if (act.text_right.getText().equals(act.getResources().getString(R.string.fontello_alert))) {
                        act.text_right.setText(R.string.fontello_log);
                        listLog.setVisibility(View.INVISIBLE);

                    } else {
                        act.text_right.setText(R.string.fontello_alert);
                        listLog.setVisibility(View.VISIBLE);

                    }
                } else if (view_permessi_animazione.getVisibility() == View.VISIBLE) {
                    startActivityForResult(new Intent(act, CreaGruppoActivity.class).putExtra("automazione", automazione), REQUEST_CREA_GRUPPO);
                }
            }
        } else if (v.getId() == R.id.layout_item_stato || v.getId() == R.id.layout_item_log || v.getId() == R.id.layout_item_permessi) {
            onClickTab((RelativeLayout) v);
        } else if (v.getId() == R.id.text_master) {
            hideAninmation();
            act.text_right.setText(R.string.fontello_add_utente);
            act.text_right.setTag(0);
            if (Utils.isOnline(act)) {
                new GetQrCode(act, this, automazione.getId(), null, true).execute("master=true");
            } else {
                Toast.makeText(act, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.text_slave) {
            hideAninmation();
            act.text_right.setText(R.string.fontello_add_utente);
            act.text_right.setTag(0);
            dialog_scegli_azione = Utils.createDialogScegliAzione(act, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog = Utils.createDialogListGruppi(act, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Taps outside the current group list are ignored, so a stale position
                            // cannot index past its end.
                            if (gruppi != null) {
                                if (gruppi.size() > 0) {
                                    if (gruppi.size() > position) {
                                        Gruppo gruppo = gruppi.get(position);
                                        if (Utils.isOnline(act)) {
                                            dialog.dismiss();
                                            new GetQrCode(act, DettaglioAutomzaioneFragment.this, automazione.getId(), gruppo, true).execute("master=false");
                                        } else {
                                            Toast.makeText(act, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }

                        }
                    }, (ArrayList) gruppi);
                    MyTextView title = ((MyTextView) dialog.findViewById(R.id.text));
                    title.setText(R.string.seleziona_permesso);
                    dialog.show();
                    // The chooser is dismissed only after the group list is on screen.
                    dialog_scegli_azione.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After this activity returns RESULT_OK, onActivityResult dismisses the
                    // chooser and requests the QR code for the new group.
                    startActivityForResult(new Intent(act, CreaGruppoActivity.class).putExtra("automazione", automazione), REQUEST_CREA_GRUPPO_ASSOCIA);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isOnline(act)) {
                        dialog_scegli_azione.dismiss();
                        new GetQrCode(act, DettaglioAutomzaioneFragment.this, automazione.getId(), null, true).execute("master=false");
                    } else {
                        Toast.makeText(act, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dialog_scegli_azione.show();
        } else if (v.getId() == R.id.fab) {
            animateFAB();

        } else if (v.getId() == R.id.fab_add_utente) {
            // Adding a user needs a free coupon slot. With no coupon status, or for example zero
            // available users, a dialog offers to add a coupon, whose positive button clicks
            // fabAddCoupon; otherwise the master/slave panel opens and the menu closes.
            if (automazione == null) {
                return;
            }

            if (automazione.getAutomationCouponStatus() == null || automazione.getAutomationCouponStatus().getAvailableUsers() <= 0) {
                utentiFinitiDialog = Utils.createDialogDefault(act, getResources().getString(R.string.associa_coupon), getResources().getString(R.string.associa_ora), getResources().getString(R.string.piu_tardi), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utentiFinitiDialog.dismiss();
                        fabAddCoupon.performClick();

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        utentiFinitiDialog.dismiss();
                    }
                });
                utentiFinitiDialog.setCancelable(true);
                utentiFinitiDialog.show();
            } else {
                showAnimation();
                animateFAB();
            }
        } else if (v.getId() == R.id.fab_add_coupon) {
            // Closes the menu, then opens the QR scanner with the automation code, but only when
            // checkPermissionCamera returns true.
            animateFAB();
            if (act.checkPermissionCamera()) {
                Intent intent = new Intent(act, QrCodeScanActivity.class);
                intent.putExtra("automationIdExtra", automazione.getAutomation());
                act.startActivity(intent);
            }
        } else if (v.getId() == R.id.fab_master) {
            // The masters and slaves list comes back through the users part of onComplete.
            animateFAB();
            if (Utils.isOnline(act)) {
                HttpRichieste.getAutomationMastersAndSlaves(act, automazione, this, true);
            } else {
                Toast.makeText(act, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.alias_telecomandi) {
            Utils.createDialogEditAlias(act, automazione);
        }
    }

    /**
     * Resets the previous tab's button text to white and hides its underline, then colours the new
     * tab. It assumes child 0 of each tab is a MyButton and child 1 its underline. Tapping the
     * selected tab again restyles it but does not switch panels.
     */
    public void onClickTab(RelativeLayout view) {
        if (old_item != null) {
            ((MyButton) old_item.getChildAt(0)).setTextColor(Color.WHITE);
            old_item.getChildAt(1).setVisibility(View.INVISIBLE);
        }
        int position = (int) view.getTag();
        ((MyButton) view.getChildAt(0)).setTextColor(coloreBase);
        view.getChildAt(1).setVisibility(View.VISIBLE);
        view.getChildAt(1).setBackgroundColor(coloreBase);
        if (old_item != view) {
            switchSezione(position);
        }
        old_item = view;
    }

    /**
     * Closes the master/slave panel, shows the panel for the position and sets the right header
     * button. Status shows settings, log hides the button, and permissions shows it only to
     * masters. Any other position only closes the panel.
     */
    public void switchSezione(int position) {
        if (layoutTipoAnimazione.isVisible()) {
            hideAninmation();
        }
        if (position == 0) {
            currentView = view_stato_animazione;
            view_stato_animazione.show();
            view_log_animazione.hide();
            view_permessi_animazione.hide();
            act.text_right.setVisibility(View.VISIBLE);
            act.text_right.setText(R.string.fontello_settings);
        } else if (position == 1) {
            currentView = view_log_animazione;
            view_stato_animazione.hide();
            view_log_animazione.show();
            view_permessi_animazione.hide();
            act.text_right.setVisibility(View.INVISIBLE);
            act.text_right.setText(R.string.fontello_alert);
        } else if (position == 2) {
            currentView = view_permessi_animazione;
            view_stato_animazione.hide();
            view_log_animazione.hide();
            view_permessi_animazione.show();
            if (automazione.isMaster()) {
                act.text_right.setVisibility(View.VISIBLE);
            } else {
                act.text_right.setVisibility(View.INVISIBLE);
            }
            act.text_right.setText(R.string.fontello_add_permesso);
        }
    }

    /**
     * Relies on currentView set by switchSezione; the tab content slides down to make room for the
     * panel.
     */
    public void showAnimation() {
        act.text_right.setText(R.string.fontello_delete);
        layoutTipoAnimazione.show();
        Animation animation = AnimationUtils.loadAnimation(act, R.anim.slide_down_from_top_list_dettaglio);
        currentView.startAnimation(animation);
    }

    /**
     * Plays the opposite slide on the current tab content while the panel hides.
     */
    public void hideAninmation() {
        layoutTipoAnimazione.hide();
        Animation animation = AnimationUtils.loadAnimation(act, R.anim.slide_top_from_top_list_dettaglio);
        currentView.startAnimation(animation);
    }

    /**
     * Does nothing until onCreateView's UI runnable has built the adapter. Copying is skipped when
     * the same list instance is passed, because clear() followed by addAll(logs) would empty it.
     * Any other object must be an ArrayList of LogEntity.
     */
    public void aggiornaVistaLog(Object object) {
        if (logAdapter == null) {
            return;
        }
        if (object != logs) {
            logs.clear();
            logs.addAll((ArrayList<LogEntity>) object);
        }
        logAdapter.notifyDataSetChanged();
    }

    /**
     * Same rules as aggiornaVistaLog, applied to the reports list and its adapter.
     */
    public void aggiornaVistaSegnalazioni(Object object) {
        if (seganalazioniAdapter == null) {
            return;
        }
        if (object != segnalazioni) {
            segnalazioni.clear();
            segnalazioni.addAll((ArrayList<Segnalazione>) object);
        }
        seganalazioniAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the full-screen edit dialog, bound to the working copy. Type and radius buttons write
     * into automazione_non_salvata, the address opens the map picker, Save sends the update and
     * Cancel discards the copy.
     */
    public void showDialogUpdateAutomazione() {
        // Cleared so that a photo taken in an earlier dialog is not saved along with this update.
        current_file_image = null;
        // Any dialog still held in the shared field is closed before it is replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_automazione);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Not cancellable, so only Cancel or a successful save in onComplete closes it.
        dialog.setCancelable(false);

        final MyEditText text_nome_automazione = (MyEditText) dialog.findViewById(R.id.text_nome_automazione);
        MyTextView text_indirizzo_automazione = (MyTextView) dialog.findViewById(R.id.text_indirizzo_automazione);
        final MyTextView text_min_mt = (MyTextView) dialog.findViewById(R.id.text_min_mt);
        final MyTextView text_medium_mt = (MyTextView) dialog.findViewById(R.id.text_medium_mt);
        final MyTextView text_max_mt = (MyTextView) dialog.findViewById(R.id.text_max_mt);
        final LinearLayout view_info_auto = (LinearLayout) dialog.findViewById(R.id.info_auto);
        final MyTextView text_semi = (MyTextView) dialog.findViewById(R.id.text_semi);
        final MyTextView text_auto = (MyTextView) dialog.findViewById(R.id.text_auto);
        final MyTextView text_manuale = (MyTextView) dialog.findViewById(R.id.text_manuale);
        MyTextView text_delete = (MyTextView) dialog.findViewById(R.id.text_delete);
        MyTextView text_id_automazione = (MyTextView) dialog.findViewById(R.id.text_id_automazione);


        // Kept in a field because onActivityResult and the loader callback set the preview bitmap
        // later.
        image_automazione = (CircularImageView) dialog.findViewById(R.id.image_update);

        MyTextView text_scatta = (MyTextView) dialog.findViewById(R.id.text_scatta);
        MyTextView text_galleria = (MyTextView) dialog.findViewById(R.id.text_galleria);
        // The switcher alternates between the picture and the camera/gallery choice. Tapping the
        // picture shows the choice, and picking an option slides back to the picture.
        viewSwitch = (ViewSwitcher) dialog.findViewById(R.id.view_switcher);
        viewSwitch.setInAnimation(act, R.anim.slide_down_from_top);
        viewSwitch.setOutAnimation(act, R.anim.slide_top_from_top);

        image_automazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewSwitch.showNext();
            }
        });

        text_scatta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera opens only when both permission checks return true; otherwise the tap
                // does nothing here.
                if (act.checkPermissionCamera()) {
                    if (act.checkPermissionWrite()) {
                        viewSwitch.showPrevious();
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                        // Without EXTRA_OUTPUT, the capture activity returns a small bitmap in the
                        // "data" extra, which is what the CAMERA_REQUEST branch reads.
                        startActivityForResult(cameraIntent, CAMERA_REQUEST);
                    }
                }
            }
        });

        text_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons share this listener, and only the positive one starts the deletion;
                // the reply is handled by onComplete.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                new DeleteAutomazione(act, DettaglioAutomzaioneFragment.this, true, HttpRichieste.utente, automazione).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setMessage(getString(R.string.conferma_cancellazione)).setPositiveButton(getString(R.string.si), dialogClickListener)
                        .setNegativeButton(getString(R.string.no), dialogClickListener).show();
            }
        });

        text_galleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!act.checkPermissionWrite()) {
                    return;
                }

                viewSwitch.showPrevious();
                Intent cameraIntent = new Intent(Intent.ACTION_GET_CONTENT);
                cameraIntent.setType("image/*");


                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");

                Intent chooserIntent = Intent.createChooser(cameraIntent, act.getResources().getString(R.string.seleziona_immagine)).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntent});

                // The activity that is launched comes from getPickImageIntent, which also creates
                // the temporary camera file and stores its path in filePath.
                startActivityForResult(getPickImageIntent(act), PICK_IMAGE);
            }
        });

        // Loads the working copy's image in the background. The preview is set only when the view
        // and bitmap both exist, so a failed load leaves the default picture.
        loader.loadImage(automazione_non_salvata.getImage(act), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (image_automazione != null && loadedImage != null) {
                    image_automazione.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

        text_id_automazione.setText(automazione.getAutomation());
        text_indirizzo_automazione.setText(automazione.getIndirizzo());
        text_nome_automazione.setText(automazione.getName());
        // Radius is compared exactly with 250, 500 and 1000. Any other value highlights no option
        // and leaves old_mt as it was.
        if (automazione_non_salvata.getRadius() == 250d) {
            old_mt = text_min_mt;
            text_min_mt.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
        } else if (automazione_non_salvata.getRadius() == 500d) {
            old_mt = text_medium_mt;
            text_medium_mt.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
        } else if (automazione_non_salvata.getRadius() == 1000d) {
            old_mt = text_max_mt;
            text_max_mt.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
        }
        // The three type buttons store 2 for automatic, 1 for semi-automatic and 0 for manual.
        // Each makes its own text bold and coloured, and the others light and white; the extra
        // info panel is visible only for automatic.
        text_auto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_auto.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
                text_semi.setTextColor(Color.WHITE);
                text_manuale.setTextColor(Color.WHITE);
                text_auto.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Bold.otf"));
                text_manuale.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                text_semi.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                automazione_non_salvata.setTipoAutomazione(2);
                view_info_auto.setVisibility(View.VISIBLE);
            }
        });

        text_semi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_semi.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
                text_auto.setTextColor(Color.WHITE);
                text_manuale.setTextColor(Color.WHITE);
                text_semi.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Bold.otf"));
                text_auto.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                text_manuale.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                automazione_non_salvata.setTipoAutomazione(1);
                view_info_auto.setVisibility(View.INVISIBLE);
            }
        });

        text_manuale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                text_manuale.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
                text_auto.setTextColor(Color.WHITE);
                text_semi.setTextColor(Color.WHITE);
                text_manuale.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Bold.otf"));
                text_auto.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                text_semi.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                automazione_non_salvata.setTipoAutomazione(0);
                view_info_auto.setVisibility(View.INVISIBLE);
            }
        });

        // The radius options store 250, 500 or 1000 and move the highlight via old_mt. initMap
        // draws this value as the circle radius, which the map takes in metres.
        text_min_mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automazione_non_salvata.setRadius(250d);
                if (old_mt != null) {
                    old_mt.setTextColor(Color.WHITE);
                    old_mt.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                }
                text_min_mt.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
                text_min_mt.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Bold.otf"));
                old_mt = text_min_mt;
            }
        });

        text_medium_mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automazione_non_salvata.setRadius(500d);
                if (old_mt != null) {
                    old_mt.setTextColor(Color.WHITE);
                    old_mt.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                }
                text_medium_mt.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
                text_medium_mt.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Bold.otf"));
                old_mt = text_medium_mt;
            }
        });

        text_max_mt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                automazione_non_salvata.setRadius(1000d);
                if (old_mt != null) {
                    old_mt.setTextColor(Color.WHITE);
                    old_mt.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Light.otf"));
                }
                text_max_mt.setTextColor(act.getResources().getColor(R.color.coloreActionBar));
                text_max_mt.setTypeface(Typeface.createFromAsset(act.getAssets(), "HelveticaNeue-Bold.otf"));
                old_mt = text_max_mt;
            }
        });

        // Clicking the stored type sets the initial styling and writes back the same value; a
        // stored type other than 0, 1 or 2 leaves all three unselected.
        if (automazione_non_salvata.getTipoAutomazione() == 0) {
            text_manuale.performClick();
        } else if (automazione_non_salvata.getTipoAutomazione() == 1) {
            text_semi.performClick();
        } else if (automazione_non_salvata.getTipoAutomazione() == 2) {
            text_auto.performClick();
        }
        // The map picker gets the working copy, and its RESULT_OK answer updates the copy's
        // address, latitude and longitude under REQUEST_MAP.
        text_indirizzo_automazione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(act, MapsActivityAutomazione.class).putExtra("automazione", automazione_non_salvata), REQUEST_MAP);
            }
        });

        text_annulla = (MyTextView) dialog.findViewById(R.id.button_close);
        text_annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards all dialog edits by cloning the saved automation again.
                automazione_non_salvata = (Automazione) automazione.clone();
                dialog.dismiss();
            }
        });

        MyButton salva = (MyButton) dialog.findViewById(R.id.button_salva);
        // Offline saves only show a toast. Online, the typed name is copied into the working copy
        // first, and then a body with name, radius, automatic type, position as a two-element
        // [lat, lng] array and the address is sent. The dialog stays open until onComplete sees
        // the reply.
        salva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(act)) {

                    JSONObject object = new JSONObject();
                    try {
                        automazione_non_salvata.setName(text_nome_automazione.getText().toString());
                        object.put("name", automazione_non_salvata.getName());
                        object.put("radius", automazione_non_salvata.getRadius());
                        object.put("automatic", automazione_non_salvata.getTipoAutomazione());
                        JSONArray array = new JSONArray();
                        array.put(0, automazione_non_salvata.getLat());
                        array.put(1, automazione_non_salvata.getLng());
                        object.put("position", array);
                        String indirizzo = automazione_non_salvata.getIndirizzo();

                        Charset c = Charset.forName("UTF-8");
                        ByteBuffer b = c.encode(indirizzo);
                        String s = StandardCharsets.UTF_8.decode(b).toString();

                        object.put("address", s);
                        UpdateAutomazione task = new UpdateAutomazione(act, DettaglioAutomzaioneFragment.this, automazione_non_salvata, object.toString(), true);
                        task.execute("");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(act, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Showing is skipped once the fragment is no longer attached to its activity.
        if (isAdded()) {
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that carry no Intent are dropped, except a pick answered by the camera, which
        // writes its photo into filePath instead.
        if (data == null && requestCode != PICK_IMAGE) {
            return;
        }
        // Results that pass the null check above are also handed to the superclass before being
        // handled here.
        super.onActivityResult(requestCode, resultCode, data);
        // The picked location updates both the dialog label and the working copy, so it is sent on
        // the next Save. This expects the update dialog still to be in the dialog field.
        if (requestCode == REQUEST_MAP) {
            if (resultCode == Activity.RESULT_OK) {
                Automazione automazione = (Automazione) data.getExtras().get("automazione");
                MyTextView text_indirizzo_automazione = ((MyTextView) dialog.findViewById(R.id.text_indirizzo_automazione));
                Charset c = Charset.forName("UTF-8");
                ByteBuffer b = c.encode(automazione.getIndirizzo());
                String s = StandardCharsets.UTF_8.decode(b).toString();
                text_indirizzo_automazione.setText(s);
                automazione_non_salvata.setIndirizzo(automazione.getIndirizzo());
                automazione_non_salvata.setLat(automazione.getLat());
                automazione_non_salvata.setLng(automazione.getLng());
            }
        } else if (requestCode == REQUEST_CREA_GRUPPO || requestCode == REQUEST_CREA_GRUPPO_ASSOCIA) {
            if (resultCode == Activity.RESULT_OK) {
                Gruppo gruppo = (Gruppo) data.getExtras().get("gruppo");
                Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                gruppi.clear();
                gruppi.addAll(utente.getGruppiByAutomazione(automazione.getId()));
                adapter.notifyDataSetChanged();
                if (requestCode == REQUEST_CREA_GRUPPO_ASSOCIA) {
                    dialog_scegli_azione.dismiss();
                    new GetQrCode(act, DettaglioAutomzaioneFragment.this, gruppo.getAutomazione().getId(), gruppo, true).execute("master=false");
                }
            }
        } else if (requestCode == REQUEST_MODIFICA_GRUPPO) {
            if (resultCode == Activity.RESULT_OK) {
                Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                gruppi.clear();
                gruppi.addAll(utente.getGruppiByAutomazione(automazione.getId()));
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                if (image_automazione != null)
                    image_automazione.setImageBitmap(photo);
                Uri tempUri = null;
                tempUri = getImageUri(act, photo);

                if (tempUri == null) {
                    Toast.makeText(act, getString(R.string.error), (Toast.LENGTH_SHORT)).show();
                } else {
                    current_file_image = new File(getRealPathFromURI(tempUri));
                    FileUtils.saveBitmapAutomazione(act, automazione, photo);
                    image_automazione.setImageBitmap(photo);
                    image_automazione_big.setImageBitmap(photo);
                    image_automazione.invalidate();
                    image_automazione_big.invalidate();
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().clearDiskCache();
                }
            }
        } else if (requestCode == PICK_IMAGE) {

            if (resultCode == Activity.RESULT_OK) {

                Uri selectedImage = data == null ? null : data.getData();
                String[] projection = {MediaStore.Images.Media.DATA};
                String picturePath = filePath;

                if (selectedImage != null) {
                    // Only the first row of the query result is read.
                    Cursor c = act.getContentResolver().query(selectedImage, projection, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(projection[0]);
                    picturePath = c.getString(columnIndex);
                    c.close();
                }
                if (picturePath != null) {
                    Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(picturePath, 1024, 768);

                    Bitmap rotatedBitmap = null;
                    // Starts as the picked file and becomes filePath only after the rotated JPEG
                    // has been written, so a failed write falls back to decoding the original.
                    File fileImage = new File(picturePath);
                    try {

                        rotatedBitmap = FileUtils.modifyOrientation(bitmap, picturePath);

                        try {
                            // Writes the rotated image to the temporary camera file.
                            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
                            // Compress Bitmap.
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                            // Flush stream.
                            fileOutputStream.flush();
                            // Close stream.
                            fileOutputStream.close();
                            fileImage = new File(filePath);

                        } catch (Exception e) {
                            Log.e("Image", "Convert");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The file finally chosen is decoded at full size for saving and display.
                    Bitmap bit = BitmapFactory.decodeFile(fileImage.getAbsolutePath());


                    // As in the camera branch, the image is saved for the automation, shown in
                    // both views, and both loader caches are cleared.
                    FileUtils.saveBitmapAutomazione(act, automazione, bit);
                    image_automazione.setImageBitmap(bit);
                    image_automazione_big.setImageBitmap(bit);
                    image_automazione.invalidate();
                    image_automazione_big.invalidate();
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().clearDiskCache();
                }
            }
        }
    }


    /**
     * Resolves a content URI to a file path. With no cursor it falls back to the URI's own path;
     * otherwise it reads the DATA column of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {

        // Create query with the contentUri
        Cursor cursor = act.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            // Move to first row in the result
            cursor.moveToFirst();

            // Retrieve the file path
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String result = cursor.getString(index);

            // Close the Cursor
            cursor.close();

            return result;
        }

    }

    /**
     * Builds one chooser over every activity that can pick an image or take a photo, each as an
     * intent aimed at a single package. Calling it creates a temporary camera file and points
     * filePath at it. With no matching activities it returns null.
     */
    public Intent getPickImageIntent(Context context) {
        Intent chooserIntent = null;
        List<Intent> intentList = new ArrayList<>();

        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);


        Intent takePhotoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Both intents are limited to local content with EXTRA_LOCAL_ONLY, and the capture intent
        // also carries a "return-data" flag.
        takePhotoIntent.putExtra("return-data", true);
        takePhotoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        File photoFile = FileUtils.getTempImageFromCamera(act);
        filePath = photoFile.getAbsolutePath();
        // The camera writes into the temporary file through a FileProvider URI; the authority
        // string must match a provider the app declares.
        Uri photoURI = FileProvider.getUriForFile(context,
                "it.valvabex.mykinggate.fileprovider",
                photoFile);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        intentList = addIntentsToList(context, intentList, pickIntent);
        intentList = addIntentsToList(context, intentList, takePhotoIntent);

        if (intentList.size() > 0) {
            // The last intent added becomes the chooser's main entry and the rest go in as initial
            // intents. For example, two gallery apps and one camera give three intents; the camera
            // one becomes the target and the two gallery ones the extras.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                    context.getString(R.string.select_photo));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        return chooserIntent;
    }

    /**
     * Adds to the given list one copy of the intent per resolving activity, each limited to that
     * activity's package, and returns the same list.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    /**
     * Picks the branch from the request path and method. The if/else chain covers coupon status,
     * deletion, update, photo, users and alias. The qrCode check after it runs on its own, so QR
     * replies are handled whatever the chain did.
     */
    @Override
    public void onComplete(int status, Object params, String method, String path) {
        // A coupon-status reply with a non-null payload stores the counts on the automation and
        // refreshes both texts; other outcomes show a generic error.
        if (path.contains(Utils.API_GET_AUTOMATION_COUPON_STATUS) && method.equals("getAutomazione")) {
            if (status == 200) {
                if (params != null) {
                    AutomationCouponStatus applicationCouponStatus = (AutomationCouponStatus) params;
                    if (applicationCouponStatus != null) {
                        automazione.setAutomationCouponStatus(applicationCouponStatus);
                        max_coupon.setText(String.valueOf(applicationCouponStatus.getAvailableUsers()));
                        user_automation.setText(String.valueOf(applicationCouponStatus.getCurrentUsers()));
                        max_coupon.invalidate();
                        user_automation.invalidate();
                    }
                } else {
                    Toast.makeText(act, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(act, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
            }
        } else if (path.contains(Utils.API_GET_AUTOMATION_COUPON_STATUS) && method.equals("deleteAutomazione")) {
            // Deletion answers 204 with no body. The automation is then removed from the user, the
            // user is stored, and this activity finishes while MainActivity is started with
            // FLAG_ACTIVITY_CLEAR_TOP.
            if (status == 204) {
                HttpRichieste.utente.deleteAutomazione(automazione);
                Utils.storeObject(act, HttpRichieste.utente);
                if (dialog != null)
                    dialog.dismiss();
                act.finish();
                Intent i = new Intent(act, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Toast.makeText(act, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
            }
        } else if (path.equals(Utils.API_UPDATE_AUTOMAZIONE) && !path.contains("photo") && !path.contains("users") && !path.contains("qrCode")) {
            if (status == 200) {
                if (params != null) {
                    // Success commits the working copy. The stored user's entry with the same id
                    // is replaced in a copied list and saved, position listening restarts with
                    // OUTER_GEOFENCE, and the activity reloads its automation list.
                    automazione = (Automazione) automazione_non_salvata.clone();

                    text_nome_automazione.setText(automazione.getName());
                    text_indirizzo_automazione.setText(automazione.getIndirizzo());
                    Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                    ArrayList<Automazione> automazioni = new ArrayList<Automazione>(utente.getAutomazioni());
                    int pos = 0;
                    for (Automazione automazione : automazioni) {
                        if (automazione.getId().equals(this.automazione.getId())) {
                            automazioni.set(pos, this.automazione);
                        }
                        pos++;
                    }
                    utente.setAutomazioni(automazioni);
                    Utils.storeObject(act, utente);
                    ((MyApplication) act.getApplication()).listenerPosition(LocalizationType.OUTER_GEOFENCE);
                    act.aggiornaContenutiAutomazioni();
                    // A photo taken in this dialog becomes the automation's image path, is saved
                    // under "image" plus the automation code, and is shown in the large view.
                    if (current_file_image != null) {

                        automazione_non_salvata.setImage(act, current_file_image.getPath());
                        Utils.saveImageAutomation(act, "image" + automazione.getAutomation(), current_file_image.getPath());
                        loader.displayImage(automazione_non_salvata.getImage(act), image_automazione_big, options);
                        image_automazione_big.invalidate();
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                    // The map is cleared and requested again, so onMapReady redraws the marker and
                    // circle with the new position and radius.
                    if (mMap != null)
                        mMap.clear();
                    map_automazione.getMapAsync(this);


                }
            } else {
                // Failures show the method name as the toast text.
                Toast.makeText(act, "" + method, Toast.LENGTH_SHORT).show();
            }
        } else if (path.contains("photo")) {
            if (status == 200) {
                if (params != null) {
                    // An accepted photo upload also commits the working copy and replaces the
                    // matching automation directly in the stored user's list before saving it.
                    automazione = (Automazione) automazione_non_salvata.clone();
                    Log.i("uploadImage", automazione.getImage(act));
                    loader.displayImage(automazione.getImage(act), image_automazione_big, options);
                    Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                    ArrayList<Automazione> automazioni = utente.getAutomazioni();
                    int pos = 0;
                    for (Automazione a : automazioni) {
                        if (a.getId().equals(automazione.getId())) {
                            automazioni.set(pos, automazione);
                        }
                        pos++;
                    }
                    Utils.storeObject(act, utente);
                    dialog.dismiss();
                }
            } else {
                Toast.makeText(act, "" + method, Toast.LENGTH_SHORT).show();
            }
        } else if (path.contains("users")) {
            if (status == 200) {
                if (params != null) {
                    ArrayList<Persona> persone = (ArrayList<Persona>) params;
                    int pos = 0;
                    for (Persona p : persone) {
                        Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                        if (utente != null && utente.getId() != null) {
                            if (p.getId().equals(utente.getId())) {
                                break;
                            }
                        }
                        pos++;
                    }
                    if (pos >= 0 && pos < persone.size()) {
                        persone.remove(pos);
                    }
                    Utils.createDialogListaMasterAutomazione(act, automazione, persone, DettaglioAutomzaioneFragment.this).show();
                }
            } else {
                Toast.makeText(act, "" + method, Toast.LENGTH_SHORT).show();
            }
        } else if (path.equals(Utils.API_EDIT_ALIAS) && path.contains("remote-aliases")) {
            if (status == 200) {
                if (params != null) {
                    dialog.dismiss();
                }
            } else {
                Toast.makeText(act, "" + method, Toast.LENGTH_SHORT).show();
            }
        }
        // The QR dialog is kept in dialog_qrcode so that messageArrived can close it when the
        // invitation is confirmed.
        if (path.contains("qrCode")) {
            if (status == 200) {
                if (params != null) {
                    String code = (String) params;
                    dialog_qrcode = Utils.createDialogQrCode(act, code);
                    dialog_qrcode.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                        }
                    });
                    if (act != null)
                        dialog_qrcode.show();
                } else {
                    Toast.makeText(act, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(act, R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inserts the bitmap into the media store under the title "Title" and returns the resulting
     * URI. A null path or a RuntimeException gives null, which the caller reports as an error.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        try {
            ByteArrayOutputStream bytes;
            bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
            if (path == null)
                return null;
            return Uri.parse(path);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

    }

    /**
     * Handles a pushed message on topic-independent content. The placeholder status payload is
     * ignored, as is anything arriving while the success dialog is up. Text after the last closing
     * brace is cut off before parsing; a message with no brace becomes an empty string and its
     * JSONException is only logged.
     */
    public void messageArrived(String message, String topic) {
        if (message.indexOf("\"status\":\"- -\",\"last\":\"- -\"") >= 0) {
            return;
        }
        if (dialog_succes != null && dialog_succes.isShowing())
            return;

        if (message == null)
            return;
        if (message.length() == 0)
            return;

        try {
            int pos = message.lastIndexOf("}");
            String res = message.substring(0, pos + 1);
            JSONObject jsonObject = new JSONObject(res);
            // Only QR-code category messages with an alert whose esito is true close the QR dialog
            // and show the success dialog; a false esito does nothing.
            if (jsonObject.has("alert") && jsonObject.has("category") && jsonObject.getString("category").equals(Utils.MQTT_MESSAGE_CATEGORY_QRCODE)) {


                JSONObject alert_object = jsonObject.getJSONObject("alert");
                if (alert_object.has("esito")) {
                    if (alert_object.getBoolean("esito")) {
                        dialog_qrcode.dismiss();
                        dialog_succes = Utils.createDialogSucces(act, act.getResources().getString(R.string.automazione_associata_al_utente), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog_succes.dismiss();
                            }
                        });
                        dialog_succes.show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the map for later clearing and draws the saved automation's position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;


        LatLng indirizzo_center = new LatLng(automazione.getLat(), automazione.getLng());

        initMap(indirizzo_center);

    }

    /**
     * Treats a null center or exactly 0,0 as no position and hides the map. Otherwise it adds a
     * marker titled with the name and a circle of the automation's radius, stroked and filled in
     * the same colour, and centres the camera at zoom 15.
     */
    private void initMap(LatLng indirizzo_center) {

        if (indirizzo_center == null || (indirizzo_center.latitude == 0 && indirizzo_center.longitude == 0)) {
            map_automazione.setVisibility(View.INVISIBLE);
            return;
        }

        map_automazione.setVisibility(View.VISIBLE);

        marker = mMap.addMarker(new MarkerOptions().position(indirizzo_center).title(automazione.getName()));
        circle = mMap.addCircle(new CircleOptions().center(indirizzo_center).radius(automazione.getRadius()).strokeColor((getResources().getColor(R.color.coloreRossoBollo))).fillColor((getResources().getColor(R.color.coloreRossoBollo))));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(indirizzo_center)
                .zoom(15)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

}
