/*
 * Shows the schedules (Orario) of the group held by ModificaGruppoActivity and, when
 * act.gruppo.isMaster() is true, lets them be edited and sent to the server. Each resume reloads
 * the group's schedules into the local orari list. The add button and list taps open a full-screen
 * dialog that edits current_orario through day and month toggles, a once/monthly switch, an
 * unlimited switch and four hour and quarter-hour wheels. Done validates the choices and writes
 * current_orario into orari. Confirming save turns orari into JSON and sends it with
 * ModificaGruppo, whose onComplete copies orari back into the group and the stored user only on
 * status 200.
 */
package fragment;

import adapter.OrariSoloNomeAdapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.ModificaGruppo;

import entita.Gruppo;
import entita.Orario;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.ModificaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.WheelViewAdapter;

import model.MyTextView;
import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModificaOrarioGruppoFragment extends Fragment implements OnClickListener, Response {

    /**
     * Host activity, cast in onCreateView; it provides the group being edited, its automation id
     * and the header buttons this fragment rebinds.
     */
    public ModificaGruppoActivity act;

    /**
     * Empty-state label, shown instead of the list when there are no schedules.
     */
    MyTextView text_orario;
    ListView lista;
    OrariSoloNomeAdapter adapter;

    /**
     * Schedule editor dialog, rebuilt from scratch by creaDialog on every open.
     */
    Dialog dialog;
    /**
     * Confirmation shown to masters before leaving; yes goes back without sending anything.
     */
    Dialog dialog_esci;
    /**
     * Confirmation for the checkmark button; yes calls sendOrari.
     */
    Dialog dialog_salva;

    /**
     * Once/monthly mode labels inside the editor dialog; onClick restyles both so that exactly one
     * of them looks selected.
     */
    MyTextView text_solo_una_volta;
    MyTextView text_mensile;
    MyTextView text_illimitato;

    /**
     * The months area, dimmed to 0.2 alpha in once mode, and the main content, dimmed while the
     * schedule is unlimited.
     */
    LinearLayout layout_mesi;
    LinearLayout layout_content;

    //WHEELS
    WheelView wheel_start_time_ore;
    /**
     * Wheels of the open dialog; each listener reads the partner wheel's current item, so hour and
     * minute are always combined into one timestamp.
     */
    WheelView wheel_start_time_min;
    WheelView wheel_end_time_ore;
    WheelView wheel_end_time_min;

    /**
     * Hour labels "00" to "23"; a wheel item index equals the hour of day.
     */
    String[] array_ore = new String[24];
    /**
     * Minute labels "00", "15", "30", "45"; a wheel item index times 15 gives the minute.
     */
    String[] array_minuti = new String[4];

    /**
     * Schedule being edited in the dialog; toggles and wheels write into it directly, and done
     * places it into orari.
     */
    Orario current_orario;
    /**
     * The entry of orari opened in the dialog; the dialog edits a copy of it, current_orario, so
     * closing without done leaves it unchanged.
     */
    Orario orario_aperto;
    /**
     * Working list shown by the adapter and sent on save; it only reaches act.gruppo after a 200
     * reply.
     */
    public ArrayList<Orario> orari = new ArrayList<Orario>();

    /**
     * Static so that the static WheelAdapter can read them; they are reassigned on each
     * onCreateView.
     */
    static Typeface tf_light;
    static Typeface tf_bold;

    /**
     * Inflates the layout, builds the wheel label arrays, wires the add button and list taps to
     * the editor dialog, and creates the exit and save confirmations; the list itself is filled
     * later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_orario_gruppo, null);

        act = (ModificaGruppoActivity)getActivity();

        // These must be set before any dialog or wheel item is styled, because both the toggles
        // and WheelAdapter use them.
        tf_light = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf");
        tf_bold = Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf");

        text_orario = (MyTextView)view.findViewById(R.id.text_orario);
        lista = (ListView)view.findViewById(R.id.lista);

        // Zero-pads each hour to two digits, so 7 becomes "07" and 13 stays "13".
        for(int i = 0; i < 24; i++){

            String ora = "" + i;

            if(i < 10){
                ora = "0" + ora;
            }

            array_ore[i] = ora;
        }

        // Steps minuti by 15 over four slots: 0 is padded to "00", then 15, 30 and 45 are used as
        // is.
        for(int i = 0, minuti = 0; i < 4; i++){

            String minuto = "" + minuti;

            if(minuti < 10){
                minuto = "0" + minuto;
            }

            array_minuti[i] = minuto;
            minuti = minuti + 15;
        }

        act.text_right2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh schedule with orario_aperto null, so done can match an existing entry
                // only by a non-empty id and otherwise appends.
                current_orario = new Orario();
                orario_aperto = null;
                creaDialog();
                dialog.show();

            }
        });

        lista.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Non-masters can see the list but cannot open the editor.
                if(!act.gruppo.isMaster()) return;

                // Keeps the tapped entry for identity matching on done, while the dialog works on
                // a clone, so closing the dialog leaves the listed entry untouched.
                orario_aperto = orari.get(i);
                current_orario = (Orario) orario_aperto.clone();
                creaDialog();
                dialog.show();
            }
        });

        //GESTIONE DEI DIALOG
        dialog_esci = Utils.createDialogDefault(
                getActivity(),
                getActivity().getResources().getString(R.string.alert_esci),
                getActivity().getResources().getString(R.string.si),
                getActivity().getResources().getString(R.string.annulla),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Leaves the screen; changes in orari that were never sent are not written
                        // anywhere.
                        dialog_esci.dismiss();
                        act.onBackPressed();
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog_esci.dismiss();
                    }
                });

        dialog_salva = Utils.createDialogDefault(
                getActivity(),
                getActivity().getResources().getString(R.string.alert_salva),
                getActivity().getResources().getString(R.string.si),
                getActivity().getResources().getString(R.string.annulla),
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Dismissed before sending so the dialog does not stay up while the
                        // request runs.
                        dialog_salva.dismiss();
                        sendOrari();
                    }
                },
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog_salva.dismiss();
                    }
                });


        return view;
    }

    /**
     * Each resume shows the add and save buttons only to masters, rebinds the activity's header
     * buttons to this fragment's handlers, and reloads the list from the group.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(act.gruppo.isMaster()){
            act.text_right2.setVisibility(View.VISIBLE);
        }
        else{
            act.text_right2.setVisibility(View.INVISIBLE);
        }

        if(act.gruppo.isMaster()) {

            act.text_right.setVisibility(View.VISIBLE);
        }
        else{
            act.text_right.setVisibility(View.INVISIBLE);
        }

        act.text_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Masters are asked to confirm first; everyone else goes back at once.
                if(act.gruppo.isMaster()) {
                    dialog_esci.show();
                }
                else{
                    act.onBackPressed();
                }
            }
        });

        act.text_right.setText(getString(R.string.fontello_checkmark));
        act.text_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog_salva.show();
            }
        });

        // Reloads orari from act.gruppo, so entries edited but not sent are replaced by the
        // group's stored schedules whenever the fragment resumes.
        updateOrarioLabel();
    }

    /**
     * Builds a new editor dialog bound to current_orario, so callers must set current_orario (and
     * orario_aperto) before calling. It restores the toggles, modes and wheels from that schedule,
     * and wires the done handler that validates the schedule and writes it into orari.
     */
    private void creaDialog(){

        // The field is about to be overwritten, so a dialog still showing is closed first,
        // otherwise it could no longer be reached.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setta_ora);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Back does not close the editor; only close or done do.
        dialog.setCancelable(false);

        LinearLayout layout_giorni = (LinearLayout)dialog.findViewById(R.id.layout_giorni);

        for (int i = 0; i < layout_giorni.getChildCount(); i++) {

            MyTextView toggleButton = (MyTextView) layout_giorni.getChildAt(i);

            toggleButton.setOnClickListener(this);

            // i tag dei giorni partono da 100
            int pos = Integer.parseInt((String)toggleButton.getTag()) - 100;

            // Day toggles start in the light style from the layout; only selected days get the
            // highlight color and bold font.
            if(current_orario.getGiorni()[pos] > 0){
                toggleButton.setTextColor(getResources().getColor(R.color.coloreActionBar));
                toggleButton.setTypeface(tf_bold);
            }
        }

        LinearLayout layout_mesi1 = (LinearLayout)dialog.findViewById(R.id.layout_mesi1);

        for (int i = 0; i < layout_mesi1.getChildCount(); i++) {

            MyTextView toggleButton = (MyTextView) layout_mesi1.getChildAt(i);

            toggleButton.setOnClickListener(this);

            if(current_orario.getMesi()[i] > 0){
                toggleButton.setTextColor(getResources().getColor(R.color.coloreActionBar));
                toggleButton.setTypeface(tf_bold);
            }
        }

        LinearLayout layout_mesi2 = (LinearLayout)dialog.findViewById(R.id.layout_mesi2);

        for (int i = 0; i < layout_mesi2.getChildCount(); i++) {

            MyTextView toggleButton = (MyTextView) layout_mesi2.getChildAt(i);

            toggleButton.setOnClickListener(this);

            // Second month row: child i maps to month index i + 5, so its first child is month
            // index 5.
            if(current_orario.getMesi()[i + 5] > 0){
                toggleButton.setTextColor(getResources().getColor(R.color.coloreActionBar));
                toggleButton.setTypeface(tf_bold);
            }
        }

        RelativeLayout illimitato = (RelativeLayout)dialog.findViewById(R.id.illimitato);
        layout_mesi = (LinearLayout)dialog.findViewById(R.id.layout_mesi);
        layout_content = (LinearLayout)dialog.findViewById(R.id.layout_content);
        text_illimitato = (MyTextView)dialog.findViewById(R.id.text_illimitato);

        MyTextView button_close = (MyTextView)dialog.findViewById(R.id.button_close);
        button_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        MyTextView button_ok = (MyTextView)dialog.findViewById(R.id.button_done);
        button_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlimited schedules skip validation. Once mode needs at least one day with value
                // 1; monthly mode needs at least one day and at least one month. A failed check
                // shows a toast and keeps the dialog open.
                if(current_orario.getUna_volta() && current_orario.getIllimitato() <= 0) {

                    boolean trovato = false;

                    for(int i : current_orario.getGiorni()){
                        if(i == 1){
                            trovato = true;
                            break;
                        }
                    }

                    if(!trovato) {
                        Toast.makeText(getActivity(), R.string.seleziona_un_giorno, Toast.LENGTH_SHORT).show();
                        return;
                    }

                }
                else if(!current_orario.getUna_volta() && current_orario.getIllimitato() <= 0){

                    boolean trovato = false;

                    for(int i : current_orario.getGiorni()){
                        if(i == 1){
                            trovato = true;
                            break;
                        }
                    }

                    if(!trovato) {
                        Toast.makeText(getActivity(), R.string.seleziona_un_giorno, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    trovato = false;

                    for(int i : current_orario.getMesi()){
                        if(i == 1){
                            trovato = true;
                            break;
                        }
                    }

                    if(!trovato) {
                        Toast.makeText(getActivity(), R.string.seleziona_un_mese, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Matches by identity with the tapped entry, or by equal non-empty id. For
                // example, a schedule with id "a" at position 2 is replaced at position 2.
                dialog.dismiss();

                int index_orario = -1;
                int index_current = 0;

                for(Orario orario : orari){

                    if(orario == orario_aperto || current_orario.getId().length() > 0 && orario.getId().equals(current_orario.getId())){

                        index_orario = index_current;
                        break;
                    }

                    index_current++;
                }

                if(orari.size() == 0 && index_orario == 0) {

                    orari.add(current_orario);
                }
                else if(index_orario >= 0 && index_orario < orari.size()) {

                    orari.set(index_orario, current_orario);
                }
                else{

                    orari.add(current_orario);
                }

                if(orari.size() == 0){

                    text_orario.setVisibility(View.VISIBLE);
                    lista.setVisibility(View.INVISIBLE);
                }
                else{

                    text_orario.setVisibility(View.INVISIBLE);
                    lista.setVisibility(View.VISIBLE);
                }

                // Refreshes the list so it shows the replaced or appended entry.
                adapter.notifyDataSetChanged();
            }
        });

        // The unlimited switch, the mode labels and the toggles all go to this fragment's onClick,
        // which tells them apart by tag or id.
        illimitato.setOnClickListener(this);

        text_solo_una_volta = (MyTextView)dialog.findViewById(R.id.text_solo_una_volta);
        text_mensile = (MyTextView)dialog.findViewById(R.id.text_mensile);

        text_solo_una_volta.setOnClickListener(this);
        text_mensile.setOnClickListener(this);

        //WHEELS
        wheel_start_time_ore = (WheelView)dialog.findViewById(R.id.wheel_start_time_ore);
        wheel_start_time_ore.setWheelBackground(0);
        wheel_start_time_ore.setVisibleItems(3);
        wheel_start_time_ore.setDrawShadows(false);
        wheel_start_time_ore.setWheelForeground(R.drawable.sfondo_transparente);
        wheel_start_time_ore.setViewAdapter(new WheelAdapter(getActivity(), array_ore, wheel_start_time_ore));

        wheel_start_time_ore.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                // Redraws the wheel so WheelAdapter moves the bold, enlarged style to the new
                // current item.
                wheel_start_time_ore.invalidateWheel(true);

                // Uses today's date with the chosen hour and minute; seconds and milliseconds keep
                // their current values, and only hour and minute are read back later. Index 2 on
                // the minute wheel gives 30 minutes.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, newValue);
                cal.set(Calendar.MINUTE, wheel_start_time_min.getCurrentItem() * 15);

                current_orario.setStart_time(cal.getTimeInMillis());
            }
        });

        wheel_start_time_min = (WheelView)dialog.findViewById(R.id.wheel_start_time_minuti);
        wheel_start_time_min.setWheelBackground(0);
        wheel_start_time_min.setVisibleItems(3);
        wheel_start_time_min.setDrawShadows(false);
        wheel_start_time_min.setWheelForeground(R.drawable.sfondo_transparente);
        wheel_start_time_min.setViewAdapter(new WheelAdapter(getActivity(), array_minuti, wheel_start_time_min));

        wheel_start_time_min.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                wheel_start_time_min.invalidateWheel(true);

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, wheel_start_time_ore.getCurrentItem());
                cal.set(Calendar.MINUTE, newValue * 15);

                current_orario.setStart_time(cal.getTimeInMillis());
            }
        });

        wheel_end_time_ore = (WheelView)dialog.findViewById(R.id.wheel_end_time_ore);
        wheel_end_time_ore.setWheelBackground(0);
        wheel_end_time_ore.setVisibleItems(3);
        wheel_end_time_ore.setDrawShadows(false);
        wheel_end_time_ore.setWheelForeground(R.drawable.sfondo_transparente);
        wheel_end_time_ore.setViewAdapter(new WheelAdapter(getActivity(), array_ore, wheel_end_time_ore));

        wheel_end_time_ore.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                wheel_end_time_ore.invalidateWheel(true);

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, newValue);
                cal.set(Calendar.MINUTE, wheel_end_time_min.getCurrentItem() * 15);

                current_orario.setEnd_time(cal.getTimeInMillis());
            }
        });

        wheel_end_time_min = (WheelView)dialog.findViewById(R.id.wheel_end_time_);
        wheel_end_time_min.setWheelBackground(0);
        wheel_end_time_min.setVisibleItems(3);
        wheel_end_time_min.setDrawShadows(false);
        wheel_end_time_min.setWheelForeground(R.drawable.sfondo_transparente);
        wheel_end_time_min.setViewAdapter(new WheelAdapter(getActivity(), array_minuti, wheel_end_time_min));

        wheel_end_time_min.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                wheel_end_time_min.invalidateWheel(true);

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, wheel_end_time_ore.getCurrentItem());
                cal.set(Calendar.MINUTE, newValue * 15);

                current_orario.setEnd_time(cal.getTimeInMillis());
            }
        });

        // Restores the dimmed look for unlimited schedules without touching the value, since
        // onClick here would toggle it.
        if(current_orario.getIllimitato() > 0){
            layout_content.setAlpha(0.2f);
            text_illimitato.setVisibility(View.VISIBLE);
        }

        // Reuses onClick to style the mode labels and months area, so it must run after
        // layout_mesi and both labels are assigned; it also writes back the same una_volta value.
        if(current_orario.getUna_volta()){
            text_solo_una_volta.performClick();
        }
        else{
            text_mensile.performClick();
        }

        // Only a schedule whose start is not -1 moves the wheels; otherwise they stay on their
        // first items, and the times change only once a wheel moves.
        if(current_orario.getStart_time() != -1){

            //INIZIO
            Calendar cal = Calendar.getInstance();
            // Turns the stored millis back into wheel positions: 09:45 gives hour item 9 and
            // minute item 45 / 15 = 3; minutes off the quarter round down.
            cal.setTimeInMillis(current_orario.getStart_time());
            int ora = cal.get(Calendar.HOUR_OF_DAY);
            wheel_start_time_ore.setCurrentItem(ora);
            int minuti = cal.get(Calendar.MINUTE) / 15;
            wheel_start_time_min.setCurrentItem(minuti);

            //FINE
            cal = Calendar.getInstance();
            cal.setTimeInMillis(current_orario.getEnd_time());
            ora = cal.get(Calendar.HOUR_OF_DAY);
            wheel_end_time_ore.setCurrentItem(ora);
            minuti = cal.get(Calendar.MINUTE) / 15;
            wheel_end_time_min.setCurrentItem(minuti);
        }
    }

    /**
     * Dispatches dialog clicks. Views with a tag are day toggles (tags 100 to 106, days 0 to 6) or
     * month toggles (tags 1000 to 1011, months 0 to 11), and their tags must parse as integers.
     * The mode labels and the unlimited switch have no tag and are found by id, because a tagged
     * view never reaches the id checks.
     */
    @Override
    public void onClick(View view) {

        if(view.getTag() != null) {

            int pos = Integer.parseInt((String)view.getTag());

            if(pos >= 100 && pos <= 106){//GIORNO

                pos = pos - 100;

                MyTextView toggleButton = (MyTextView)view;

                // Flips the day between 0 and 1 and updates its look to match; tag 103 toggles day
                // index 3.
                if(current_orario.getGiorni()[pos] > 0){

                    current_orario.setGiornoAtPosition(0, pos);
                    toggleButton.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
                    toggleButton.setTypeface(tf_light);
                }
                else{

                    current_orario.setGiornoAtPosition(1, pos);
                    toggleButton.setTextColor(getResources().getColor(R.color.coloreActionBar));
                    toggleButton.setTypeface(tf_bold);
                }
            }
            else if(pos >= 1000 && pos <= 1011){//MESE

                pos = pos - 1000;

                MyTextView toggleButton = (MyTextView)view;

                // Same flip for months; tag 1004 toggles month index 4.
                if(current_orario.getMesi()[pos] > 0){

                    current_orario.setMeseAtPosition(0, pos);
                    toggleButton.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
                    toggleButton.setTypeface(tf_light);
                }
                else{

                    current_orario.setMeseAtPosition(1, pos);
                    toggleButton.setTextColor(getResources().getColor(R.color.coloreActionBar));
                    toggleButton.setTypeface(tf_bold);
                }
            }
        }
        else if(view.getId() == R.id.text_solo_una_volta){

            text_solo_una_volta.setTextColor(getResources().getColor(R.color.coloreActionBar));
            text_solo_una_volta.setTypeface(tf_bold);
            text_mensile.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
            text_mensile.setTypeface(tf_light);
            layout_mesi.setAlpha(0.2f);

            // Once mode dims the months area, and done then skips the month check.
            current_orario.setUna_volta(true);
        }
        else if(view.getId() == R.id.text_mensile){

            text_mensile.setTextColor(getResources().getColor(R.color.coloreActionBar));
            text_mensile.setTypeface(tf_bold);
            text_solo_una_volta.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
            text_solo_una_volta.setTypeface(tf_light);
            layout_mesi.setAlpha(1.0f);

            current_orario.setUna_volta(false);
        }
        else if(view.getId() == R.id.illimitato){

            // Flips unlimited between 0 and 1; while it is on, content is dimmed, the notice is
            // shown, and done skips all checks.
            if(current_orario.getIllimitato() > 0){

                current_orario.setIllimitato(0);
                layout_content.setAlpha(1.0f);
                text_illimitato.setVisibility(View.INVISIBLE);
            }
            else{

                current_orario.setIllimitato(1);
                layout_content.setAlpha(0.2f);
                text_illimitato.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces orari with the group's current schedules and binds a new adapter to it, showing
     * either the empty label or the list; both branches clear orari first so nothing is listed
     * twice.
     */
    public void updateOrarioLabel(){

        if(act.gruppo.getOrari().size() == 0){

            text_orario.setVisibility(View.VISIBLE);
            lista.setVisibility(View.INVISIBLE);

            orari.clear();

            adapter = new OrariSoloNomeAdapter(getActivity(), orari, this);
            lista.setAdapter(adapter);
        }
        else{
            text_orario.setVisibility(View.INVISIBLE);
            lista.setVisibility(View.VISIBLE);

            orari.clear();
            orari.addAll(act.gruppo.getOrari());

            adapter = new OrariSoloNomeAdapter(getActivity(), orari, this);
            lista.setAdapter(adapter);
        }
    }

    /**
     * Reports whether the group itself, not the unsent local list, has at least one schedule.
     */
    public boolean goNext(){

        return act.gruppo.getOrari().size() > 0;
    }

    /**
     * Text adapter for the time wheels. It highlights the current item with the bold font, action
     * bar color and extra-large size, and shows all other items light and grey.
     */
    private static class WheelAdapter extends AbstractWheelTextAdapter implements WheelViewAdapter{

        private String[] forme;
        WheelView wheel;

        /**
         * Keeps the wheel it serves so getItem can compare each index with that wheel's current
         * item.
         */
        protected WheelAdapter(Context context, String[] forme, WheelView wheel) {
            super(context, R.layout.item_only_text, NO_RESOURCE);

            this.forme = forme;
            this.wheel = wheel;
        }

        /**
         * Styling depends on the wheel's current item, which is why the change listeners
         * invalidate the wheel after every move.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {

            View view = super.getItem(index, cachedView, parent);

            MyTextView s = (MyTextView)view.findViewById(androidx.loader.R.id.text);
            s.setText(forme[index]);

            if(wheel.getCurrentItem() == index){
                s.setTypeface(tf_bold);
                s.setTextColor(context.getResources().getColor(R.color.coloreActionBar));
                s.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_text_xxlarge));
            }
            else{
                s.setTypeface(tf_light);
                s.setTextColor(context.getResources().getColor(R.color.coloreGrigioKG));
                s.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_text_large));
            }

            return view;
        }

        /**
         * The item count is the label array length: 24 hours or 4 quarter hours.
         */
        @Override
        public int getItemsCount() {

            return forme.length;
        }

        @Override
        protected CharSequence getItemText(int i) {
            return forme[i];
        }
    }

    /**
     * Sends all of orari as the group's full schedule list, together with the automation id and
     * the device time zone id. Each entry carries its hours and minutes in that zone, the 0/1 day
     * and month arrays, repeat as the inverse of una_volta, always as the illimitato value, and
     * _id only when it is non-empty. Offline, only a toast is shown. On a JSONException nothing is
     * sent.
     */
    private void sendOrari(){

        if(Utils.isOnline(getActivity())) {

            JSONObject json = new JSONObject();

            try {

                json.put("automation", act.automazione.getId());
                json.put("timezone", TimeZone.getDefault().getID());

                JSONArray orario_array = new JSONArray();

                for (Orario orario : orari) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getDefault());
                    // Reads the stored millis back as hour and minute: a start at 08:30 gives
                    // startHour 8 and startMinutes 30.
                    cal.setTimeInMillis(orario.getStart_time());

                    int startHour = cal.get(Calendar.HOUR_OF_DAY);
                    int startMinutes = cal.get(Calendar.MINUTE);

                    cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getDefault());
                    cal.setTimeInMillis(orario.getEnd_time());

                    int endHour = cal.get(Calendar.HOUR_OF_DAY);
                    int endMinutes = cal.get(Calendar.MINUTE);

                    JSONObject object = new JSONObject();

                    if (orario.getId() != null && orario.getId().length() > 0) {
                        object.put("_id", orario.getId());
                    }

                    object.put("startHour", startHour);
                    object.put("endHour", endHour);
                    object.put("startMinutes", startMinutes);
                    object.put("endMinutes", endMinutes);

                    JSONArray days = new JSONArray();

                    for (int i : orario.getGiorni()) {
                        days.put(i);
                    }

                    object.put("days", days);

                    JSONArray months = new JSONArray();

                    for (int i : orario.getMesi()) {
                        months.put(i);
                    }

                    object.put("months", months);
                    object.put("repeat", !orario.getUna_volta());
                    object.put("always", orario.getIllimitato());

                    orario_array.put(object);
                }

                json.put("permissions", orario_array);

                Utente user = Utils.getObjectFromPrefs(getActivity(), Utente.class);
                // The group id goes in the path and the stored user's token in the query; the
                // result arrives at this fragment's onComplete.
                String URL = Utils.API_MODIFICA_ORARI_GROUP + "/" + act.gruppo.getId() + "?access_token=" + user.getToken();
                ModificaGruppo task_orari = new ModificaGruppo(getActivity(), this, URL, json.toString(), true);
                task_orari.execute("");

            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        else{
            Toast.makeText(getActivity(), R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On status 200, copies orari into act.gruppo, replaces every group with the same id in the
     * stored user's list, saves the user and leaves the screen. On any other status, shows the
     * server message, or a generic error when the message is null.
     */
    @Override
    public void onComplete(int statusCode, Object result, String message, String api) {

        if(statusCode == 200){

            // Clears the group's schedules first, so entries removed locally are also removed from
            // the group.
            act.gruppo.svuotaOrari();

            for(Orario orario: orari){
                act.gruppo.addOrario(orario);
            }

            int position = 0;

            Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);
            ArrayList<Gruppo> gruppi = utente.getGruppi();

            // position advances on every iteration, so it stays equal to the loop index;
            // ArrayList.set does not change the list's size, so the for-each loop keeps going.
            for(Gruppo gruppo : gruppi){
                if(gruppo.getId().equals(act.gruppo.getId())){
                    gruppi.set(position, act.gruppo);
                }
                position++;
            }

            Utils.storeObject(getActivity(), utente);

            act.onBackPressed();

        }
        else{

            if(message == null) {
                Toast.makeText(getActivity(), R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
