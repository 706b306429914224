/*
 * Shows the signed-in user's automations in a list and lets the user group them into scenarios and
 * reorder their commands. The user record stored in preferences is the source of truth: the list
 * is filled from it, and every scenario change is written back to it. Scenario creation, editing
 * and deletion happen in full-screen dialogs that send name, type and automation ids through
 * HttpRichieste, then rebuild the scenario menu through aggiornaVistaScenari. Two more dialogs
 * drag-reorder an automation's commands through the nested adapters and send the result through
 * UpdateAutomazione. onCreateView must run first, because every other method relies on the host
 * activity views and the adapter it wires up.
 */
package fragment;

import adapter.AutomazioniSelezionabiliAdapter;
import adapter.ComandiAutomazioniAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.HttpRichieste;
import backend.UpdateAutomazione;

import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import entita.Automazione;
import entita.Comando;
import entita.Scenario;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.AnimatingRelativeLayout;
import model.MyButton;
import model.MyEditText;
import model.MyTextView;
import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the activity's right header text and as the Response that
 * receives the result of scenario creation, since showDialogCreaScenario passes this fragment to
 * HttpRichieste.createNewScenario.
 */
public class ComandiFragment extends Fragment implements OnClickListener, Response {


    /**
     * Set in onCreateView; the header views, scenario menu and mask all belong to this activity,
     * so methods called before onCreateView would find it null.
     */
    MainActivity act;
    /**
     * Container of the scenario menu, borrowed from the activity; resized by aggiornaVistaScenari
     * when there are more than three scenarios.
     */
    ScrollView expandableLayout;
    /**
     * Placeholder shown only while automazioni is empty; otherwise set INVISIBLE so it keeps its
     * space.
     */
    LinearLayout layout_info;
    /**
     * Holds one inflated row per scenario; cleared and refilled on every aggiornaVistaScenari
     * call.
     */
    LinearLayout layoutExpandContent;
    /**
     * A RecyclerView despite its name; it shows automazioni through adapter, and the command
     * dialogs swap in a new adapter after a save.
     */
    RecyclerView listView;
    ComandiAutomazioniAdapter adapter;
    /**
     * The list instance handed to every ComandiAutomazioniAdapter; refreshes clear and refill it
     * in place so the adapter sees the new contents without being rebuilt.
     */
    ArrayList<Automazione> automazioni = new ArrayList<>();
    /**
     * Automations of the selected scenario; refilled from a copy of the scenario's array whenever
     * the selection, a created scenario or an edited scenario changes.
     */
    ArrayList<Automazione> automazioniScenario = new ArrayList<>();
    /**
     * Single dialog slot shared by all show methods; each dismisses the one still showing before
     * replacing it, and callbacks dismiss whatever this field holds when they run.
     */
    Dialog dialog;
    AnimatingRelativeLayout layoutScenario;
    AnimatingRelativeLayout layout_maschera;
    boolean inAutomazioni = false;
    /**
     * Current scenario; aggiornaVistaScenari resets it to the first scenario, or to a blank
     * Scenario when there are none.
     */
    Scenario scenarioSelezionato;
    /**
     * Clone edited by the modify dialog, so type and name changes do not reach the listed scenario
     * until the server reply replaces it.
     */
    Scenario scenarioNonSalvato;
    /**
     * Fresh scenario filled by the create dialog; the two command dialogs also reset it.
     */
    Scenario nuovoScenario;
    /**
     * List last passed to aggiornaVistaScenari; the index stored in each menu row's tag points
     * into it.
     */
    ArrayList<Scenario> scenariList;
    /**
     * Menu height in pixels: row height times scenario count, replaced by 400 when there are more
     * than three scenarios.
     */
    int altezzaMenuScenari;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_comandi, null);
        act = (MainActivity) getActivity();
        layout_info = (LinearLayout) view.findViewById(R.id.layout_info);
        expandableLayout = act.expandableLayout;
        layoutExpandContent = act.layoutExpandContent;

        layoutScenario = act.layoutScenario;
        layout_maschera = act.layout_maschera;

        listView = (RecyclerView) view.findViewById(R.id.listView);

        // Loads the stored user into the static field that the adapter also receives, then the
        // fragment adopts that user's automation list as its backing list.
        HttpRichieste.utente = Utils.getObjectFromPrefs(act, Utente.class);
        this.automazioni = HttpRichieste.utente.getAutomazioni();

        // The fragment is passed in so the adapter can call back into its public methods.
        adapter = new ComandiAutomazioniAdapter(getActivity(), this.automazioni, HttpRichieste.utente, this);
        listView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(act);
        listView.setLayoutManager(linearLayoutManager);

        listView.setLayoutManager(linearLayoutManager);

        // Puts the header into plain title mode and closes the scenario menu if an earlier state
        // left it open.
        goAutomazioni();

        // Fade animations for the dimming mask shown behind the scenario menu by showScenari and
        // hideScenari.
        layout_maschera.overrideDefaultInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animation_alpha_appar));
        layout_maschera.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animation_alpha_disappar));

        // Routes the activity's right header text to onClick, which opens the create-scenario
        // dialog.
        act.text_right.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // act is set only in onCreateView; the guard skips the refresh while it is still null.
        if (act != null) {
            act.title.setText(getResources().getString(R.string.comandi));

            // Reloads from preferences rather than HttpRichieste.utente, so anything the dialogs
            // stored with Utils.storeObject appears here. With no stored user the list stays empty
            // and aggiornaVista shows layout_info.
            automazioni.clear();
            Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);

            if (utente != null)
                automazioni.addAll(utente.getAutomazioni());

            // Passing automazioni itself hits aggiornaVista's identity branch, which skips the
            // copy and only notifies the adapter.
            aggiornaVista(automazioni);
        }


    }


    /**
     * Switches the header to the automation view: plain title shown, the scenario title row
     * hidden, both side header texts hidden, the list shown and the scenario menu closed if it is
     * open.
     */
    public void goAutomazioni() {

        // The cast requires titleScenario's parent to be a LinearLayout; the whole row is hidden,
        // not just the text.
        act.title.setVisibility(View.VISIBLE);
        ((LinearLayout) act.titleScenario.getParent()).setVisibility(View.INVISIBLE);

        inAutomazioni = true;
        act.text_left.setVisibility(View.INVISIBLE);
        act.text_right.setVisibility(View.INVISIBLE);

        listView.setVisibility(View.VISIBLE);

        if (layoutScenario.isVisible())
            hideScenari();
    }


    /**
     * Returns early until onCreateView has built the adapter. A list other than automazioni is
     * copied into it and must be an ArrayList<Automazione> or the cast throws. Example:
     * aggiornaVista(automazioni) only notifies; aggiornaVista(otherList) clears, copies its 3
     * items, notifies, and hides layout_info.
     */
    public void aggiornaVista(Object automazioniNew) {
        if (adapter == null) return;
        // Reference comparison: when the caller passes the backing list itself, clearing it first
        // would empty it before addAll could read it.
        if (automazioniNew != automazioni) {
            automazioni.clear();
            automazioni.addAll((ArrayList<Automazione>) automazioniNew);
        }

        adapter.notifyDataSetChanged();

        if (automazioni.size() == 0)
            layout_info.setVisibility(View.VISIBLE);
        else
            layout_info.setVisibility(View.INVISIBLE);
    }

    /**
     * Forwards to the host activity, which owns the messaging connection.
     */
    public void publishOnTopic(String topic, String payload) {
        act.publishOnTopic(topic, payload);
    }

    @Override
    public void onClick(View v) {
        // Only the right header text is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.text_right:
                showDialogCreaScenario();
                break;
        }
    }

    /**
     * Menu and mask are always shown and hidden together so the mask never outlives the menu.
     */
    public void showScenari() {
        layoutScenario.show();
        layout_maschera.show();
    }

    public void hideScenari() {
        layoutScenario.hide();
        layout_maschera.hide();
    }

    /**
     * Rebuilds the scenario menu from the given list, which is cast to ArrayList<Scenario>. Each
     * row gets its index as tag for the name and settings listeners. Height example: a 24 px icon
     * dimension and 8 px padding give 24 + 8 * 2 = 40 px per row, so 3 scenarios give 120 px,
     * while 5 scenarios give the 400 px cap. Finally it selects the first scenario, or a blank one
     * when the list is empty.
     */
    public void aggiornaVistaScenari(Object scenari) {

        Resources resources = getResources();
        int dimensionPixelSizeTextIcon = resources.getDimensionPixelOffset(R.dimen.text_image_fontello);
        int dimensionPixelSizePadding = resources.getDimensionPixelOffset(R.dimen.padding);

        // One row is the icon text height plus padding above and below.
        int height = dimensionPixelSizeTextIcon + dimensionPixelSizePadding * 2;

        this.scenariList = (ArrayList<Scenario>) scenari;
        layoutExpandContent.removeAllViews();
        // Computed before the loop and overwritten by the cap below when there are more than three
        // scenarios.
        altezzaMenuScenari = height * this.scenariList.size();
        for (int i = 0; i < this.scenariList.size(); i++) {
            final Scenario scenario = this.scenariList.get(i);
            LinearLayout item_scenario = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_scenario_name, null);
            MyTextView text_nome_scenario = (MyTextView) item_scenario.findViewById(R.id.text_nome_scenario);

            // The index stays valid until the next rebuild, which replaces scenariList and all
            // rows at the same time.
            text_nome_scenario.setTag(i);

            // A null entry still gets a row, shown with no name.
            if (scenario != null)
                text_nome_scenario.setText(scenario.getName());

            text_nome_scenario.setOnClickListener(clickScenario);
            MyTextView text_settings = (MyTextView) item_scenario.findViewById(R.id.text_settings);
            // Same index tag as the name, used to find the scenario whose edit dialog to open.
            text_settings.setTag(i);
            text_settings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("aggiornaVistaScenari", "click");
                    int position = (Integer) v.getTag();
                    showDialogModificaScenario(scenariList.get(position));
                }
            });

            layoutExpandContent.addView(item_scenario);
        }

        // Above 3 scenarios the menu is capped at 400 px high and full width,
        // and the ScrollView scrolls the rest.
        if (this.scenariList.size() > 3) {
            altezzaMenuScenari = 400;
            // RelativeLayout params mean expandableLayout's parent has to be a RelativeLayout; the
            // width fills the parent.
            expandableLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 400));
        }


        // Every rebuild resets the selection to the first scenario, even when the caller had just
        // edited or created another one.
        if (this.scenariList.size() > 0) {
            this.scenarioSelezionato = this.scenariList.get(0);
            act.titleScenario.setText(this.scenarioSelezionato.getName());

            automazioniScenario.clear();
            // getAutomazioni returns an array, so it is wrapped and copied before being added.
            automazioniScenario.addAll(new ArrayList<Automazione>(Arrays.asList(this.scenarioSelezionato.getAutomazioni())));
            adapter.notifyDataSetChanged();
        } else {
            // With no scenarios the selection becomes a blank Scenario and the title is cleared,
            // so later code never finds scenarioSelezionato null after a rebuild.
            this.scenarioSelezionato = new Scenario();
            act.titleScenario.setText("");
            automazioniScenario.clear();
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * One listener shared by every scenario name row: it reads the row index from the tag, makes
     * that scenario current, updates the title and the scenario's automation list, then closes the
     * menu.
     */
    OnClickListener clickScenario = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("aggiornaVistaScenari", "click");
            int position = (Integer) v.getTag();

            scenarioSelezionato = scenariList.get(position);
            act.titleScenario.setText(scenarioSelezionato.getName());

            automazioniScenario.clear();
            automazioniScenario.addAll(new ArrayList<Automazione>(Arrays.asList(scenarioSelezionato.getAutomazioni())));
            adapter.notifyDataSetChanged();
            hideScenari();
        }
    };

    /**
     * Opens the full-screen editor for one scenario, working on a clone. The group tab lists the
     * scenario's automations, pre-selected. The free tab lists the stored user's free automations.
     * idAutomazioni collects the ids to send, seeded with the current ones. Save sends name, type
     * and ids and replaces the scenario in the stored user; delete removes it. Both then rebuild
     * the menu.
     */
    public void showDialogModificaScenario(final Scenario scenario) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Edits go to the clone, so closing without saving leaves the listed scenario unchanged.
        scenarioNonSalvato = (Scenario) scenario.clone();

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_modifica_scenario);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Transparent full-screen window; because it is not cancelable, only the close, save and
        // delete buttons dismiss it.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);

        final MyEditText text_nome_automazione_dialog = (MyEditText) dialog.findViewById(R.id.text_nome_automazione);
        text_nome_automazione_dialog.setText(scenarioNonSalvato.getName());

        final LinearLayout view_info_auto = (LinearLayout) dialog.findViewById(R.id.info_auto);
        final MyTextView text_semi = (MyTextView) dialog.findViewById(R.id.text_semi);
        final MyTextView text_auto = (MyTextView) dialog.findViewById(R.id.text_auto);
        final MyTextView text_manuale = (MyTextView) dialog.findViewById(R.id.text_manuale);

        final AnimatingRelativeLayout layoutAutomazioniLibere = (AnimatingRelativeLayout) dialog.findViewById(R.id.layoutAutomazioniLibere);
        final AnimatingRelativeLayout layoutAutomazioniGruppo = (AnimatingRelativeLayout) dialog.findViewById(R.id.layoutAutomazioni);
        // The free tab starts hidden, so the group tab is what the dialog shows first.
        layoutAutomazioniLibere.hide();

        layoutAutomazioniLibere.overrideDefaultInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animation_alpha_appar));
        layoutAutomazioniLibere.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animation_alpha_disappar));
        layoutAutomazioniGruppo.overrideDefaultInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animation_alpha_appar));
        layoutAutomazioniGruppo.overrideDefaultOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.animation_alpha_disappar));

        final ListView listViewGruppo = (ListView) dialog.findViewById(R.id.listView);
        final ListView listViewLibere = (ListView) dialog.findViewById(R.id.listViewLibere);
        final MyTextView textGruppo = (MyTextView) dialog.findViewById(R.id.text_gruppo);
        final MyTextView textLibere = (MyTextView) dialog.findViewById(R.id.text_libere);

        // Tab switch: the chosen tab label gets full opacity, the other half, and the matching
        // list panel fades in while the other fades out.
        textGruppo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textGruppo.setAlpha(1);
                textLibere.setAlpha((float) 0.5);

                layoutAutomazioniGruppo.show();
                layoutAutomazioniLibere.hide();
            }
        });

        textLibere.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                textLibere.setAlpha(1);
                textGruppo.setAlpha((float) 0.5);

                layoutAutomazioniGruppo.hide();
                layoutAutomazioniLibere.show();
            }
        });

        // tipo automazione: 0 = manuale, 1 = semi, 2 = auto
        text_auto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Highlights the chosen type with the action bar colour and bold face, resets the
                // other two labels to white light face, and shows view_info_auto only for type 2.
                text_auto.setTextColor(getResources().getColor(R.color.coloreActionBar));
                text_semi.setTextColor(Color.WHITE);
                text_manuale.setTextColor(Color.WHITE);

                text_auto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf"));
                text_manuale.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));
                text_semi.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));

                // Only the clone records the type; the listed scenario changes only after a
                // successful save.
                scenarioNonSalvato.setTipoAutomazione(2);
                view_info_auto.setVisibility(View.VISIBLE);
            }
        });
        text_semi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                text_semi.setTextColor(getResources().getColor(R.color.coloreActionBar));
                text_auto.setTextColor(Color.WHITE);
                text_manuale.setTextColor(Color.WHITE);

                text_semi.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf"));
                text_auto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));
                text_manuale.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));

                // Semi type hides the extra info row that only the automatic type shows.
                scenarioNonSalvato.setTipoAutomazione(1);
                view_info_auto.setVisibility(View.INVISIBLE);
            }
        });

        text_manuale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                text_manuale.setTextColor(getResources().getColor(R.color.coloreActionBar));
                text_auto.setTextColor(Color.WHITE);
                text_semi.setTextColor(Color.WHITE);

                text_manuale.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf"));
                text_auto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));
                text_semi.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));

                // Manual type also hides the extra info row.
                scenarioNonSalvato.setTipoAutomazione(0);
                view_info_auto.setVisibility(View.INVISIBLE);
            }
        });

        // Replays the matching listener to paint the initial selection; a type outside 0 to 2
        // leaves all three labels and the info row as the layout defines them.
        if (scenarioNonSalvato.getTipoAutomazione() == 0) {
            text_manuale.performClick();
        } else if (scenarioNonSalvato.getTipoAutomazione() == 1) {
            text_semi.performClick();
        } else if (scenarioNonSalvato.getTipoAutomazione() == 2) {
            text_auto.performClick();
        }

        // Free automations are read fresh from the stored user each time the dialog opens.
        final ArrayList<Automazione> automazioniLibere = Utils.getObjectFromPrefs(getActivity(), Utente.class).getAutomazioniLibereFromScenari();
        final AutomazioniSelezionabiliAdapter adapter = new AutomazioniSelezionabiliAdapter(getActivity(), automazioniLibere);

        // Ids sent as "automations" on save; seeded with the scenario's current ids, so saving
        // without touching the lists keeps the membership unchanged.
        final ArrayList<String> idAutomazioni = new ArrayList<>();

        final ArrayList<String> temp = new ArrayList<>();
        Automazione[] automazioni = scenarioNonSalvato.getAutomazioni();
        for (Automazione a : automazioni) {
            temp.add(a.getId());
        }

        idAutomazioni.addAll(temp);

        listViewLibere.setAdapter(adapter);
        // Toggles a free automation. List.remove(Object) drops the first equal id and add appends,
        // so with ids [a, b], selecting c gives [a, b, c] and deselecting it gives [a, b] again.
        listViewLibere.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Automazione a = automazioniLibere.get(position);
                if (a.isSelezionata()) {
                    a.setSelezionata(false);
                    idAutomazioni.remove(a.getId());
                    adapter.notifyDataSetChanged();
                } else {
                    a.setSelezionata(true);
                    adapter.notifyDataSetChanged();
                    idAutomazioni.add(a.getId());
                }
            }
        });


        // Group rows are the clone's automations, all marked selected so their check state matches
        // the seeded idAutomazioni.
        final ArrayList<Automazione> automazioniGruppo = new ArrayList<>();
        Automazione[] automazioniTmp = scenarioNonSalvato.getAutomazioni();
        for (Automazione a : automazioniTmp) {
            a.setSelezionata(true);
            automazioniGruppo.add(a);
        }

        final AutomazioniSelezionabiliAdapter adapterGruppo = new AutomazioniSelezionabiliAdapter(getActivity(), automazioniGruppo);

        listViewGruppo.setAdapter(adapterGruppo);
        // Same toggle as the free list; it also refreshes the free list adapter after each change.
        listViewGruppo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Automazione a = automazioniGruppo.get(position);
                if (a.isSelezionata()) {
                    a.setSelezionata(false);
                    idAutomazioni.remove(a.getId());
                    adapterGruppo.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                } else {
                    a.setSelezionata(true);
                    adapterGruppo.notifyDataSetChanged();
                    idAutomazioni.add(a.getId());
                    adapter.notifyDataSetChanged();

                }
            }
        });

        final MyTextView buttonClose = (MyTextView) dialog.findViewById(R.id.button_close);
        MyTextView button_delete = (MyTextView) dialog.findViewById(R.id.button_delete);
        // The delete callback reads neither code nor data, so every completion dismisses the
        // dialog, removes the scenario by id from the stored user, saves it, closes the menu and
        // rebuilds it, which selects the first remaining scenario.
        button_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpRichieste.removeScenario(getActivity(), scenarioNonSalvato, new Response() {
                    @Override

                    public void onComplete(int code, Object data, String errorMessage, String type) {
                        dialog.dismiss();
                        Utente u = Utils.getObjectFromPrefs(getActivity(), Utente.class);
                        u.deleteScenario(scenarioNonSalvato.getId());
                        Utils.storeObject(getActivity(), u);

                        hideScenari();
                        aggiornaVistaScenari(u.getScenari());

                    }
                }, true);
            }
        });

        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final MyButton buttonSalva = (MyButton) dialog.findViewById(R.id.button_salva);
        buttonSalva.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline, only a toast is shown and the dialog stays open with its edits.
                if (Utils.isOnline(getActivity())) {

                    JSONObject json = new JSONObject();

                    try {
                        // The name is read from the text field only at save time and is stored on
                        // the clone too, because the success callback uses it for the title.
                        scenarioNonSalvato.setName(text_nome_automazione_dialog.getText().toString());
                        json.put("name", scenarioNonSalvato.getName());
                        json.put("automatic", scenarioNonSalvato.getTipoAutomazione());
                        // JSONArray built from the collected id strings, in toggle order.
                        json.put("automations", new JSONArray(idAutomazioni));

                        // On completion the old entry is removed by id and the returned Scenario
                        // appended, so the edited scenario moves to the end of the stored list.
                        // The title and automazioniScenario are set after the rebuild, so they
                        // reflect the edited scenario, while scenarioSelezionato is the first
                        // entry the rebuild chose.
                        HttpRichieste.updateScenario(getActivity(), scenarioNonSalvato, json, new Response() {
                            @Override
                            public void onComplete(int code, Object data, String errorMessage, String type) {
                                dialog.dismiss();

                                Utente u = Utils.getObjectFromPrefs(getActivity(), Utente.class);
                                u.deleteScenario(scenarioNonSalvato.getId());
                                u.getScenari().add((Scenario) data);
                                Utils.storeObject(getActivity(), u);
                                hideScenari();
                                aggiornaVistaScenari(u.getScenari());

                                act.titleScenario.setText(scenarioNonSalvato.getName());
                                automazioniScenario.clear();
                                automazioniScenario.addAll(new ArrayList<Automazione>(Arrays.asList(((Scenario) data).getAutomazioni())));
                                adapterGruppo.notifyDataSetChanged();
                                adapter.notifyDataSetChanged();
                            }
                        }, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Opens the create-scenario dialog: the same three-way type selector and a single list of free
     * automations, with no group tab. Save sends name, type and chosen ids through
     * HttpRichieste.createNewScenario with this fragment as callback, so the result arrives in
     * onComplete, which closes the dialog only on success.
     */
    public void showDialogCreaScenario() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        nuovoScenario = new Scenario();

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_crea_scenario);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);

        final MyEditText text_nome_automazione_dialog = (MyEditText) dialog.findViewById(R.id.text_nome_automazione);

        final LinearLayout view_info_auto = (LinearLayout) dialog.findViewById(R.id.info_auto);
        final MyTextView text_semi = (MyTextView) dialog.findViewById(R.id.text_semi);
        final MyTextView text_auto = (MyTextView) dialog.findViewById(R.id.text_auto);
        final MyTextView text_manuale = (MyTextView) dialog.findViewById(R.id.text_manuale);

        text_auto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                text_auto.setTextColor(getResources().getColor(R.color.coloreActionBar));
                text_semi.setTextColor(Color.WHITE);
                text_manuale.setTextColor(Color.WHITE);

                text_auto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf"));
                text_manuale.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));
                text_semi.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));

                nuovoScenario.setTipoAutomazione(2);
                view_info_auto.setVisibility(View.VISIBLE);
            }
        });
        text_semi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                text_semi.setTextColor(getResources().getColor(R.color.coloreActionBar));
                text_auto.setTextColor(Color.WHITE);
                text_manuale.setTextColor(Color.WHITE);

                text_semi.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf"));
                text_auto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));
                text_manuale.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));

                nuovoScenario.setTipoAutomazione(1);
                view_info_auto.setVisibility(View.INVISIBLE);
            }
        });

        text_manuale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                text_manuale.setTextColor(getResources().getColor(R.color.coloreActionBar));
                text_auto.setTextColor(Color.WHITE);
                text_semi.setTextColor(Color.WHITE);

                text_manuale.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Bold.otf"));
                text_auto.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));
                text_semi.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "HelveticaNeue-Light.otf"));

                nuovoScenario.setTipoAutomazione(0);
                view_info_auto.setVisibility(View.INVISIBLE);
            }
        });

        // Paints the initial selection from whatever type a new Scenario starts with.
        if (nuovoScenario.getTipoAutomazione() == 0) {
            text_manuale.performClick();
        } else if (nuovoScenario.getTipoAutomazione() == 1) {
            text_semi.performClick();
        } else if (nuovoScenario.getTipoAutomazione() == 2) {
            text_auto.performClick();
        }

        final ArrayList<Automazione> automazioniLibere = Utils.getObjectFromPrefs(getActivity(), Utente.class).getAutomazioniLibereFromScenari();
        ListView listView = (ListView) dialog.findViewById(R.id.listView);

        final AutomazioniSelezionabiliAdapter adapter = new AutomazioniSelezionabiliAdapter(getActivity(), automazioniLibere);

        // Starts empty: a new scenario holds only the free automations the user picks.
        final ArrayList<String> idAutomazioni = new ArrayList<>();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Automazione a = automazioniLibere.get(position);
                if (a.isSelezionata()) {
                    a.setSelezionata(false);
                    idAutomazioni.remove(a.getId());
                    adapter.notifyDataSetChanged();
                } else {
                    a.setSelezionata(true);
                    adapter.notifyDataSetChanged();
                    idAutomazioni.add(a.getId());
                }
            }
        });
        MyTextView buttonClose = (MyTextView) dialog.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        MyButton buttonSalva = (MyButton) dialog.findViewById(R.id.button_salva);
        buttonSalva.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(getActivity())) {
                    JSONObject json = new JSONObject();
                    try {
                        nuovoScenario.setName(text_nome_automazione_dialog.getText().toString());
                        json.put("name", nuovoScenario.getName());
                        json.put("automatic", nuovoScenario.getTipoAutomazione());
                        json.put("automations", new JSONArray(idAutomazioni));

                        // The result goes to this fragment's onComplete; the dialog stays open
                        // until that handler dismisses it.
                        HttpRichieste.createNewScenario(getActivity(), json, ComandiFragment.this, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Opens the command editor for one automation, using MyAdapter: long-press drag reorders
     * commands and the eye icon toggles each command's hide flag, both on a clone. Save sends the
     * clone's commands as JSON through UpdateAutomazione. A 200 reply with data puts the edited
     * automation back at its own index in automazioni and installs a new list adapter.
     */
    public void showDialogModificaComandiScenario(Automazione a) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Resets nuovoScenario as a side effect, discarding any scenario a create dialog had
        // started.
        nuovoScenario = new Scenario();
        final Automazione automazione = a;

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_modifica_comandi_automazione_scenario);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);

        MyTextView nameAutomazione = (MyTextView) dialog.findViewById(R.id.text_nome_automazione);
        nameAutomazione.setText(a.getName());

        RecyclerView listView = (RecyclerView) dialog.findViewById(R.id.recycler_view);

        RecyclerViewDragDropManager recyclerViewDragDropManager = new RecyclerViewDragDropManager();

        // Drag starts only after a long press, never from a plain touch move, so taps still reach
        // the eye icon.
        recyclerViewDragDropManager.setInitiateOnMove(false);
        recyclerViewDragDropManager.setInitiateOnLongPress(true);


        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        final MyAdapter myAdapter = new MyAdapter(automazione, getActivity());

        // The RecyclerView shows the wrapped adapter, not MyAdapter directly, so the drag manager
        // can intercept moves and call onMoveItem.
        listView.setAdapter(recyclerViewDragDropManager.createWrappedAdapter(myAdapter));
        recyclerViewDragDropManager.attachRecyclerView(listView);

        MyTextView buttonClose = (MyTextView) dialog.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        MyButton buttonSalva = (MyButton) dialog.findViewById(R.id.button_salva);
        buttonSalva.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(getActivity())) {
                    JSONObject json = new JSONObject();
                    try {
                        Gson gson = new Gson();

                        // Shadows the method parameter: this is the adapter's clone, holding the
                        // new order and hide flags.
                        Automazione a = myAdapter.getAutomazione();


                        // Gson turns the command list into a JSON array string, which is parsed
                        // back so "commands" holds a nested array rather than a quoted string.
                        json.put("commands", new JSONArray(gson.toJson(a.getComandi())));

                        new UpdateAutomazione(getActivity(), new Response() {
                            @Override
                            public void onComplete(int code, Object data, String errorMessage, String type) {
                                // Changes are applied only for code 200 with non-null data; other
                                // cases show the message, and "" + null shows the text "null".
                                if (code == 200) {
                                    if (data != null) {
                                        Automazione nuovaAutomazione = myAdapter.getAutomazione();

                                        // Linear search for the edited automation's index by id.
                                        // Example: ids [a, b, c] and an edited b give i = 1, so b
                                        // is replaced in place at index 1. With no match, i equals
                                        // the size and remove(i) throws IndexOutOfBoundsException,
                                        // so the id has to be present.
                                        int i = 0;
                                        for (Automazione a : automazioni) {
                                            if (a.getId().equals(nuovaAutomazione.getId())) {
                                                break;
                                            } else
                                                i++;
                                        }
                                        automazioni.remove(i);
                                        automazioni.add(i, nuovaAutomazione);

                                        // A fresh adapter over the same list replaces the field,
                                        // so later aggiornaVista calls notify this one.
                                        adapter = new ComandiAutomazioniAdapter(getActivity(), automazioni, HttpRichieste.utente, ComandiFragment.this);
                                        ComandiFragment.this.listView.setAdapter(adapter);
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, a, json.toString(), true).execute("");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Same editor as showDialogModificaComandiScenario but with MyAdapterComandi, which shows raw
     * command names and hides the eye icon, so only the order can change. The JSON carries the
     * clone's reordered commands, while UpdateAutomazione receives the automation the dialog was
     * opened for.
     */
    public void showDialogModificaComandi(Automazione a) {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // Also resets nuovoScenario, as the scenario variant does.
        nuovoScenario = new Scenario();
        final Automazione automazione = a;

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_modifica_comandi_automazione_scenario);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);

        MyTextView nameAutomazione = (MyTextView) dialog.findViewById(R.id.text_nome_automazione);
        nameAutomazione.setText(a.getName());

        RecyclerView listView = (RecyclerView) dialog.findViewById(R.id.recycler_view);

        RecyclerViewDragDropManager recyclerViewDragDropManager = new RecyclerViewDragDropManager();

        recyclerViewDragDropManager.setInitiateOnMove(false);
        recyclerViewDragDropManager.setInitiateOnLongPress(true);


        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Edits go to MyAdapterComandi's clone; getAutomazione returns it at save time.
        final MyAdapterComandi myAdapter = new MyAdapterComandi(automazione, getActivity());

        listView.setAdapter(recyclerViewDragDropManager.createWrappedAdapter(myAdapter));
        recyclerViewDragDropManager.attachRecyclerView(listView);

        MyTextView buttonClose = (MyTextView) dialog.findViewById(R.id.button_close);
        buttonClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        MyButton buttonSalva = (MyButton) dialog.findViewById(R.id.button_salva);
        buttonSalva.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isOnline(getActivity())) {
                    JSONObject json = new JSONObject();
                    try {
                        Gson gson = new Gson();

                        Automazione a = myAdapter.getAutomazione();


                        // Same Gson-to-JSONArray conversion, so "commands" is an array in the
                        // request body.
                        json.put("commands", new JSONArray(gson.toJson(a.getComandi())));

                        new UpdateAutomazione(getActivity(), new Response() {
                            @Override
                            public void onComplete(int code, Object data, String errorMessage, String type) {
                                if (code == 200) {
                                    if (data != null) {
                                        // The clone with the new order replaces the listed
                                        // automation, not the object passed to UpdateAutomazione.
                                        Automazione nuovaAutomazione = myAdapter.getAutomazione();

                                        // Same id search as above; the edited automation's id has
                                        // to be in automazioni or remove(i) throws.
                                        int i = 0;
                                        for (Automazione a : automazioni) {
                                            if (a.getId().equals(nuovaAutomazione.getId())) {
                                                break;
                                            } else
                                                i++;
                                        }
                                        automazioni.remove(i);
                                        automazioni.add(i, nuovaAutomazione);

                                        adapter = new ComandiAutomazioniAdapter(getActivity(), automazioni, HttpRichieste.utente, ComandiFragment.this);
                                        ComandiFragment.this.listView.setAdapter(adapter);
                                        dialog.dismiss();
                                    } else {
                                        Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, automazione, json.toString(), true).execute("");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Handles the create-scenario reply. Success needs code 200 and data, which is cast to
     * Scenario. Any other outcome shows the error message and leaves the dialog open.
     */
    @Override
    public void onComplete(int code, Object data, String errorMessage, String type) {


        if (code == 200) {
            // Dialog aggiorna lo scenario appena creato
            if (data != null) {
                scenarioSelezionato = (Scenario) data;
                // aggiornaVistaScenari runs later and overwrites this title and
                // scenarioSelezionato with the first stored scenario; only automazioniScenario is
                // refilled afterwards from the new scenario.
                act.titleScenario.setText(scenarioSelezionato.getName());
                adapter.notifyDataSetChanged();

                // Appends the new scenario to the stored user and saves it, so the rebuild below,
                // which re-reads preferences, includes it.
                Utente u = Utils.getObjectFromPrefs(getActivity(), Utente.class);
                u.getScenari().add(scenarioSelezionato);
                Utils.storeObject(getActivity(), u);

                hideScenari();
                aggiornaVistaScenari(Utils.getObjectFromPrefs(getActivity(), Utente.class).getScenari());
                // Runs after the rebuild so the list holds the created scenario's automations
                // rather than the first scenario's.
                automazioniScenario.clear();
                automazioniScenario.addAll(new ArrayList<Automazione>(Arrays.asList(scenarioSelezionato.getAutomazioni())));

                // Dismissed only on success, so a failed creation keeps the user's input.
                dialog.dismiss();

            } else {
                Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Row holder shared by both command adapters: textView is an edit text that onBindViewHolder
     * disables so it acts as a label, and textHidden is the eye icon that toggles a command's hide
     * flag.
     */
    static class MyViewHolder extends AbstractDraggableItemViewHolder {

        LinearLayout content;
        MyEditText textView;
        MyTextView textHidden;


        public MyViewHolder(View v) {
            super(v);
            textView = (MyEditText) v.findViewById(R.id.text_nome_comando);
            textHidden = (MyTextView) v.findViewById(R.id.text_visible);
        }
    }


    /**
     * Drag-reorder adapter over a clone of one automation. mItems and the clone's command list
     * stay in step: same length, same order, moved together in onMoveItem. Each item's id is its
     * starting index, which gives stable ids while rows move. getAutomazione hands the edited
     * clone to the save handler.
     */
    public static class MyAdapter extends RecyclerView.Adapter<MyViewHolder> implements DraggableItemAdapter<MyViewHolder> {

        Automazione automazione;
        Context context;
        List<MyItem> mItems;
        int positionDragged = -1;

        public MyAdapter(Automazione a, Context context) {

            setHasStableIds(true);
            // Moves and hide toggles change only the clone; mItems is read from the original a,
            // which starts in the same order.
            this.automazione = (Automazione) a.clone();
            this.context = context;
            mItems = new ArrayList<>();

            for (int i = 0; i < a.getComandi().size(); i++) {
                String comando = a.getComandi().get(i).getNome();
                // The starting index becomes the stable id. Example: commands X, Y, Z get ids 0,
                // 1, 2; dragging Z to the top gives order Z, X, Y with ids 2, 0, 1, so each row
                // keeps its id.
                mItems.add(new MyItem(i, comando));

                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            // Returns the id fixed at construction rather than the position, as
            // setHasStableIds(true) requires.
            return mItems.get(position).id;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comandi_drag, parent, false);
            return new MyViewHolder(v);
        }

        public void updateAutomazione(Automazione a) {
            this.automazione = a;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final MyItem item = mItems.get(position);

            // The stored command name is converted through Utils for display.
            holder.textView.setText(Utils.convertCommandToString(item.text, context));
            holder.textView.setEnabled(false);

            // Reads the command at the same position, which relies on mItems and the command list
            // sharing one order.
            if (automazione.getComandi().get(position).isHide()) {
                holder.textHidden.setText(context.getResources().getString(R.string.fontello_invisible));
            } else {
                holder.textHidden.setText(context.getResources().getString(R.string.fontello_visible));
            }

            // The position captured at bind time stays correct after a drag, because onMoveItem's
            // full notify rebinds every row with its new position.
            holder.textHidden.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (automazione.getComandi().get(position).isHide()) {
                        holder.textHidden.setText(context.getResources().getString(R.string.fontello_visible));
                        Comando comando = automazione.getComandi().get(position);
                        comando.setHide(false);
                        // Puts the same object back at the same index after flipping its flag.
                        automazione.getComandi().set(position, comando);
                    } else {
                        holder.textHidden.setText(context.getResources().getString(R.string.fontello_invisible));
                        Comando comando = automazione.getComandi().get(position);
                        comando.setHide(true);
                        automazione.getComandi().set(position, comando);
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            // Any row may be dragged from anywhere on it, once the long press starts the drag.
            return true;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {

            // Moves the item and its command in the same step so both lists keep one order.
            // Example: from 2 to 0 turns X, Y, Z into Z, X, Y in both.
            MyItem item = mItems.remove(fromPosition);
            mItems.add(toPosition, item);

            Comando comando = automazione.getComandi().remove(fromPosition);
            automazione.getComandi().add(toPosition, comando);

            // notifyItemMoved animates the move; the following full notify rebinds all rows so
            // their click listeners capture the new positions.
            notifyItemMoved(fromPosition, toPosition);
            positionDragged = -1;

            notifyDataSetChanged();

        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            Log.i("MyAdapter", "ItemDraggableRange");
            // A null range places no limit on where a row can be dragged.
            return null;
        }

        @Override
        public void onItemDragStarted(int position) {}
        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {}

        /**
         * Returns the clone with the user's reordering and hide flags; the save handlers read it.
         */
        public Automazione getAutomazione() {
            return automazione;
        }
    }

    /**
     * Same drag-reorder scheme as MyAdapter: clone of the automation, items kept parallel to its
     * commands, starting index as stable id. Rows show the raw command names, and the eye icon is
     * removed, so only the order can be edited.
     */
    static class MyAdapterComandi extends RecyclerView.Adapter<MyViewHolder>
            implements DraggableItemAdapter<MyViewHolder> {

        final Automazione automazione;
        Context context;
        List<MyItem> mItems;
        int positionDragged = -1;

        public MyAdapterComandi(Automazione a, Context context) {

            setHasStableIds(true);
            this.automazione = (Automazione) a.clone();
            this.context = context;
            mItems = new ArrayList<>();

            for (int i = 0; i < a.getComandi().size(); i++) {
                String comando = a.getComandi().get(i).getNome();
                mItems.add(new MyItem(i, comando));

                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).id;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comandi_drag, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final MyItem item = mItems.get(position);

            // Raw command name, without the Utils conversion MyAdapter applies.
            holder.textView.setText(item.text);
            holder.textView.setEnabled(false);
            // GONE removes the eye icon and its space, so hide flags cannot change here.
            holder.textHidden.setVisibility(View.GONE);

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public boolean onCheckCanStartDrag(MyViewHolder holder, int position, int x, int y) {
            return true;
        }

        @Override
        public void onMoveItem(int fromPosition, int toPosition) {

            // Item and command move together so the two lists never drift apart.
            MyItem item = mItems.remove(fromPosition);
            mItems.add(toPosition, item);

            Comando comando = automazione.getComandi().remove(fromPosition);
            automazione.getComandi().add(toPosition, comando);

            // Animated move, then a full rebind, as in MyAdapter.
            notifyItemMoved(fromPosition, toPosition);
            positionDragged = -1;

            notifyDataSetChanged();

        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            Log.i("MyAdapter", draggingPosition + " " + dropPosition);
            return true;
        }

        @Override
        public ItemDraggableRange onGetItemDraggableRange(MyViewHolder holder, int position) {
            Log.i("MyAdapter", "ItemDraggableRange");
            return null;
        }

        @Override
        public void onItemDragStarted(int position) {}
        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {}

        public Automazione getAutomazione() {
            return automazione;
        }
    }

    /**
     * Immutable row model: the stable id fixed at construction and the command name shown in the
     * row.
     */
    static class MyItem {

        public final long id;
        public final String text;


        public MyItem(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

}
