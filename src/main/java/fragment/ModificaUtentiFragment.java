/*
 * Lets the user choose which of their stored people belong to the group being edited in the host
 * ModificaGruppoActivity, then saves that choice to the server. onCreateView loads the people
 * saved in preferences and marks those already in act.gruppo as selected. It keeps two lists:
 * persone_tutte holds everyone, and persone is the filtered view the adapter shows. Tapping a row
 * toggles its selection, and the save button wired in onResume opens a confirmation dialog that
 * calls sendUtenti. Its ModificaGruppo request reports back through onComplete, which on success
 * rebuilds the group from the selections, writes it into the stored user and leaves the screen.
 */
package fragment;

import adapter.PersoneSelezionabiliAdapter;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.ModificaGruppo;

import entita.Gruppo;
import entita.Persona;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.ModificaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyEditText;
import model.MyTextView;
import model.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModificaUtentiFragment extends Fragment implements Response{


    PersoneSelezionabiliAdapter adapter;
    ModificaGruppoActivity act;
    MyEditText edit;
    /**
     * Filtered list handed to the adapter. It holds the same Persona objects as persone_tutte, so
     * toggling a selection here also changes the entry in the full list.
     */
    ArrayList<Persona> persone = new ArrayList<>();
    /**
     * Every person of the stored user, unfiltered. Search results are rebuilt from it, and the
     * save request reads selections from it, so selected people hidden by the search are still
     * sent.
     */
    ArrayList<Persona> persone_tutte = new ArrayList<>();
    ListView listView;

    Dialog dialog_esci;
    Dialog dialog_salva;

    MyTextView text_selezionati;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_scegli_utenti, null);

        act = (ModificaGruppoActivity) getActivity();
        text_selezionati = (MyTextView) view.findViewById(R.id.text_selezionati);

        // Both lists are cleared first because these fields outlive the view, so a recreated view
        // would otherwise append every person a second time.
        persone_tutte.clear();
        persone.clear();
        Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);
        // A person starts selected when any member of act.gruppo has the same id. The flag is set
        // explicitly either way, so no earlier value carries over.
        for(Persona persona: utente.getPersone()){
            boolean found = false;
            for(Persona persona_check: act.gruppo.getPersone()){
                if(persona_check.getId().equals(persona.getId())){
                    found = true;
                    break;
                }
            }
            if(found){
                persona.setSelezionata(true);
            }else {
                persona.setSelezionata(false);
            }
            persone.add(persona);
            persone_tutte.add(persona);
        }

        listView = (ListView)view.findViewById(R.id.lista);
        adapter = new PersoneSelezionabiliAdapter(getActivity(), persone);

        // The search box lives in a list header, which shifts every row position by one in the
        // click listener below.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_search, null);
        edit = (MyEditText) headerView.findViewById(R.id.edit_cerca);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query restores the full list.
                if(s.length() == 0){
                    persone.clear();
                    persone.addAll(persone_tutte);
                    adapter.notifyDataSetChanged();
                }else{
                    persone.clear();
                    for(Persona persona: persone_tutte){
                        // Matching is a case-insensitive substring test on surname and name joined
                        // without a space, so a query can span both. For surname Rossi and name
                        // Anna the text is rossianna, and the query sia matches across the join.
                        String corr = persona.getCognome() + persona.getNome();
                        corr = corr.toLowerCase();
                        if(corr.contains(s.toString().toLowerCase())){
                            persone.add(persona);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the search header
                Persona persona = persone.get(position-1);

                if(persona.isSelezionata()){
                    persona.setSelezionata(false);
                    adapter.notifyDataSetChanged();
                }else{
                    persona.setSelezionata(true);
                    adapter.notifyDataSetChanged();
                }
                adapter.notifyDataSetChanged();

                // The counter shows selected people over the people currently listed, so with a
                // search active both numbers refer to the filtered rows only. With 3 selected of
                // 10 shown, it reads 3/10 with the 3 in bold.
                int count = 0;
                for(Persona persona2: persone){
                    if(persona2.isSelezionata())
                        count++;
                }
                text_selezionati.setText(Html.fromHtml("<b>"+count+"</b>" +"/"+persone.size()));

            }
        });

        // The initial counter is the current group size over all people loaded, so a group of two
        // among eight people reads 2/8.
        text_selezionati.setText(Html.fromHtml("<b>"+act.gruppo.getPersone().size()+"</b>" +"/"+persone.size()));

        // Both dialogs are built here so they exist before onResume wires the toolbar buttons that
        // show them.
        dialog_esci = Utils.createDialogDefault(getActivity(), getActivity().getResources().getString(R.string.alert_esci),
                getActivity().getResources().getString(R.string.si), getActivity().getResources().getString(R.string.annulla),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming leaves the screen without sending anything.
                        dialog_esci.dismiss();
                        act.onBackPressed();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_esci.dismiss();
                    }
                });

        dialog_salva = Utils.createDialogDefault(getActivity(), getActivity().getResources().getString(R.string.alert_salva),
                getActivity().getResources().getString(R.string.si), getActivity().getResources().getString(R.string.annulla),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming starts the save, and cancelling only closes the dialog.
                        dialog_salva.dismiss();
                        sendUtenti();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog_salva.dismiss();

                    }
                });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar buttons belong to the host activity and are reconfigured on each resume. The
        // save checkmark is visible only when the group is master.
        act.text_right2.setVisibility(View.INVISIBLE);
        if(act.gruppo.isMaster()){
            act.text_right.setVisibility(View.VISIBLE);
        }else{
            act.text_right.setVisibility(View.INVISIBLE);
        }

        act.text_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only master groups ask for confirmation before leaving; other groups go back at
                // once.
                if(act.gruppo.isMaster()){
                    dialog_esci.show();
                }else{
                    act.onBackPressed();
                }
            }
        });
        act.text_right.setText(getString(R.string.fontello_checkmark));
        act.text_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_salva.show();
            }
        });
    }
    private boolean selezionata(Persona persona) {
        boolean res = false;
        for(Persona persona_sel: act.gruppo.getPersone()){
            if(persona.getId().equals(persona_sel)){
                res = true;
            }
        }
        return res;
    }

    /**
     * Removes the first member with the same id. If none matches, index ends equal to the size and
     * nothing is removed.
     */
    private void rimuoviPersona(Persona persona) {
        ArrayList<Persona> persone = new ArrayList<Persona>();
        persone.addAll(act.gruppo.getPersone());
        int index = 0;
        for(Persona p2: persone){
            if(persona.getId().equals(p2.getId()))
                break;
            index++;
        }
        if(index < act.gruppo.getPersone().size()) {
            act.gruppo.getPersone().remove(index);
        }
    }

    /**
     * Sends the ids of every selected person in persone_tutte, together with the automation id, as
     * the new member list of act.gruppo. The group id and the user's access token go in the URL.
     * The result arrives in onComplete because this fragment is passed as the Response. Without a
     * connection, only a toast is shown and nothing changes.
     */
    private void sendUtenti(){
        if(Utils.isOnline(getActivity())) {
            JSONObject body = new JSONObject();
            try {
                body.put("automation", act.automazione.getId());
                JSONArray jsonArray = new JSONArray();
                for(Persona persona: persone_tutte){
                    if(persona.isSelezionata())
                        jsonArray.put(persona.getId());
                }
                body.put("users", jsonArray);

                Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);
                String method = Utils.API_CREA_GRUPPO + "/" + act.gruppo.getId()+ "/user?access_token=" + utente.getToken();

                new ModificaGruppo(getActivity(), this, method, body.toString(), true).execute("");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getActivity(), R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onComplete(int code, Object result, String error, String method) {
        // On code 200, the local group is emptied and refilled from the selections in
        // persone_tutte, so it matches what was sent.
        if(code == 200){
            int index = 0;
            act.gruppo.svuotaPersone();
            for(Persona persona: persone_tutte){
                if(persona.isSelezionata()){
                    act.gruppo.addPersona(persona);
                }
            }

            // The stored user is read again, the group with the same id is replaced at its
            // position, and the user is saved back so screens that read preferences see the new
            // members. index grows for every group visited, so it stays equal to the list
            // position.
            Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);
            ArrayList<Gruppo> gruppi = utente.getGruppi();
            for(Gruppo gruppo: gruppi){
                if(gruppo.getId().equals(act.gruppo.getId())){
                    gruppi.set(index, act.gruppo);
                }
                index++;
            }
            utente.setGruppi(gruppi);
            Utils.storeObject(getActivity(), utente);
            act.onBackPressed();
        }else{
            // Any other code shows the server's error text, or a generic message when none was
            // given.
            if(error == null) {
                Toast.makeText(getActivity(), R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
