/*
 * Shows the people linked to the user's automations as a searchable list, and lets the user invite
 * new people through QR codes. The visible list persone and the full copy persone_tutte are
 * refilled from the stored Utente in onResume. The search box narrows the visible list, and
 * aggiornaVista redraws it. The header button opens a panel with master and slave choices, and
 * each choice leads through dialogs to a GetQrCode request. That reply, and the person list,
 * person detail and delete replies, return through onComplete, which tells them apart by URI. A QR
 * success alert handled in messageArrived closes the QR dialog, and confirming it reloads the
 * people with GetPersone.
 */
package fragment;

import adapter.PersoneAdapter;
import adapter.SoloNomeAdapter;
import adapter.SoloNomePermessiAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.DeleteUtente;
import backend.GetPersone;
import backend.GetQrCode;
import backend.HttpRichieste;

import entita.Automazione;
import entita.Gruppo;
import entita.Persona;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.CreaGruppoActivity;
import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.HashMap;

import model.AnimatingRelativeLayout;
import model.MyEditText;
import model.MyTextView;
import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment con l'elenco delle persone associate alle automazioni dell'utente
 */
public class UtentiFragment extends Fragment implements View.OnClickListener, Response {


    MyTextView text_master, text_slave;
    LinearLayout layout_info;
    AnimatingRelativeLayout layoutTipoAnimazione;
    LinearLayout contentList;
    ListView listView;
    /**
     * Visible list, the same instance handed to the adapter in onCreateView, so it is only cleared
     * and refilled in place; replacing the reference would leave the adapter showing a list nobody
     * updates.
     */
    ArrayList<Persona> persone = new ArrayList<>();
    /**
     * Unfiltered copy that the search filter reads from; onResume, aggiornaVista and the delete
     * reply keep it in step with persone.
     */
    ArrayList<Persona> persone_tutte= new ArrayList<>();
    PersoneAdapter adapter;
    /**
     * dialog is reused for whichever dialog is current: the automation list, the group list, the
     * dialog from Utils.createDialog before a QR request, or the person detail, so each path
     * dismisses or nulls it before reassigning.
     */
    Dialog dialog,dialog_confirm_delete_user,dialog_qrcode,dialog_succes,dialog_scegli_azione;
    MainActivity act;
    /**
     * Set in onClickItem and read when the detail reply arrives, both to match its URI and to fill
     * the detail dialog.
     */
    Persona personaSelezionata;
    String topic;
    Integer qos;
    MyEditText edit;
    /**
     * Rebuilt on every master or slave click; positions clicked in the list dialog index straight
     * into it.
     */
    ArrayList<Object> automazioni;
    /**
     * Request code for CreaGruppoActivity, matched in onActivityResult.
     */
    int REQUEST_CREA_GRUPPO=103;
    /**
     * Group list handed to the group dialog; cleared and refilled in place so clicked positions
     * map to the rows shown.
     */
    ArrayList<Object> gruppi=new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_utenti, null);
        // Kept for the activity's header views; onResume skips all of its setup while this is
        // null.
        act=(MainActivity)getActivity();
        layoutTipoAnimazione=view.findViewById(R.id.layout_tipo_automazione);
        text_master=(MyTextView)view.findViewById(R.id.text_master);
        text_slave=(MyTextView)view.findViewById(R.id.text_slave);
        layout_info=view.findViewById(R.id.layout_info);
        contentList=view.findViewById(R.id.contentList);
        listView=view.findViewById(R.id.lista);
        adapter=new PersoneAdapter(getActivity(),persone,this);
        edit=view.findViewById(R.id.edit_cerca);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query restores every person from persone_tutte.
                if (s.length()==0) {
                    persone.clear();
                    persone.addAll(persone_tutte);
                    adapter.notifyDataSetChanged();
                }
                else{
                    persone.clear();
                    for (Persona persona: persone_tutte){
                        // The key is surname then first name joined with no space and lowercased;
                        // for Rossi and Mario it is rossimario, so "simar" matches across the join
                        // while "mario rossi" matches nothing.
                        if ((persona.getCognome()+persona.getNome()).toLowerCase().contains(s.toString().toLowerCase())){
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
        listView.setAdapter(adapter);
        // The header button belongs to the activity, so this fragment takes over its click
        // listener here and sets its icon and tag in onResume.
        act.text_right.setOnClickListener(this);
        text_master.setOnClickListener(this);
        text_slave.setOnClickListener(this);
        return view;
    }

    /**
     * Remembers the person and requests their details; the reply arrives in onComplete, which
     * opens showDettaglioPersona.
     */
    public void onClickItem(Persona person){
        personaSelezionata=person;
        if (Utils.isOnline(getActivity()))
            HttpRichieste.getDettaglioPersona(getActivity(),person,this,true);
        else{
            Toast.makeText(getActivity(),R.string.rete_non_disponibile,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (act!=null){
            act.title.setVisibility(View.VISIBLE);
            ((LinearLayout)act.titleScenario.getParent()).setVisibility(View.GONE);
            act.title.setText(getResources().getString(R.string.utenti));
            act.text_left.setVisibility(View.INVISIBLE);
            act.text_right.setText(R.string.fontello_add_utente);
            // Tag 0 means the add panel is closed; onClick reads the tag to decide whether to show
            // or hide the panel.
            act.text_right.setTag(0);
            act.text_right.setVisibility(View.VISIBLE);
            persone_tutte.clear();
            persone.clear();
            // Both lists are rebuilt from the stored Utente on every resume, so the list shows
            // everyone again and changes saved elsewhere appear.
            Utente utente=Utils.getObjectFromPrefs(getActivity(),Utente.class);
            persone.addAll(utente.getPersone());
            persone_tutte.addAll(utente.getPersone());
            // Passing persone itself makes aggiornaVista skip its copy step and only redraw.
            aggiornaVista(persone);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.text_right){
            // Tag 0 opens the master/slave panel and switches the icon to delete; tag 1 hides the
            // panel and restores the add icon.
            int tipo=(int)act.text_right.getTag();
            if (tipo==0){
                layoutTipoAnimazione.show();
                contentList.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.slide_down_from_top_list));
                act.text_right.setText(R.string.fontello_delete);
                act.text_right.setTag(1);
            }
            else if (tipo==1){
                layoutTipoAnimazione.hide();
                contentList.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.slide_top_from_top_list));
                act.text_right.setText(R.string.fontello_add_utente);
                act.text_right.setTag(0);
            }
        }
        else if(v.getId()==R.id.text_master){
            // Closes the panel and resets the header before the automation list opens.
            layoutTipoAnimazione.hide();
            contentList.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.slide_top_from_top_list));
            act.text_right.setText(R.string.fontello_add_utente);
            act.text_right.setTag(0);
            automazioni=new ArrayList<>();
            Utente utente= Utils.getObjectFromPrefs(getActivity(),Utente.class);
            // Only automations flagged master are offered.
            for (Automazione automazione: utente.getAutomazioni()){
                if (automazione.isMaster())
                    automazioni.add(automazione);
            }
            dialog=Utils.createDialogListaAutomazioni(getActivity(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Automazione auto_select=(Automazione) automazioni.get(position);
                    if (Utils.isOnline(getActivity())){
                        dialog.dismiss();
                        dialog=null;
                        // The list is dismissed before the request starts, and the string
                        // master=true is passed as the task argument.
                        new GetQrCode(getActivity(),UtentiFragment.this,auto_select.getId(),null,true).execute("master=true");
                    }
                    else{
                        Toast.makeText(getActivity(),R.string.rete_non_disponibile,Toast.LENGTH_SHORT).show();
                    }

                }
            },automazioni);
            dialog.show();
        }
        else if(v.getId()==R.id.text_slave){
            // Same header reset as the master branch.
            layoutTipoAnimazione.hide();
            contentList.startAnimation(AnimationUtils.loadAnimation(getActivity(),R.anim.slide_top_from_top_list));
            act.text_right.setText(R.string.fontello_add_utente);
            act.text_right.setTag(0);
            automazioni=new ArrayList<>();
            Utente utente= Utils.getObjectFromPrefs(getActivity(),Utente.class);
            for (Automazione automazione: utente.getAutomazioni()){
                // As in the master branch, only automations flagged master are listed.
                if (automazione.isMaster())
                    automazioni.add(automazione);
            }
            dialog=Utils.createDialogListaAutomazioni(getActivity(), new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Automazione auto_select=(Automazione) automazioni.get(position);
                    // Three handlers for the chosen automation: the first opens the group list,
                    // the second starts CreaGruppoActivity, the third requests a QR code with no
                    // group.
                    dialog_scegli_azione=Utils.createDialogScegliAzione(getActivity(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Groups are reloaded from the stored user each time, so a group saved
                            // by CreaGruppoActivity shows up.
                            gruppi.clear();
                            gruppi.addAll(Utils.getObjectFromPrefs(getActivity(),Utente.class).getGruppi());
                            dialog=Utils.createDialogListGruppi(getActivity(), new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Gruppo gruppo=(Gruppo)gruppi.get(position);
                                    if (Utils.isOnline(getActivity())){
                                        dialog.dismiss();
                                        dialog=null;
                                        new GetQrCode(getActivity(),UtentiFragment.this,auto_select.getId(),gruppo,true).execute("master=false");
                                    }
                                    else{
                                        Toast.makeText(getActivity(),R.string.rete_non_disponibile,Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },gruppi);
                            // The shared group-list dialog has its text view set to the permission
                            // prompt.
                            MyTextView text=dialog.findViewById(R.id.text);
                            text.setText(R.string.seleziona_permesso);
                            dialog.show();
                            dialog_scegli_azione.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The result comes back in onActivityResult, which requests the QR
                            // code for the new group; the action dialog stays open until then.
                            startActivityForResult(new Intent(getActivity(),CreaGruppoActivity.class).putExtra("automazione",auto_select),REQUEST_CREA_GRUPPO);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Utils.isOnline(getActivity())){
                                dialog_scegli_azione.dismiss();
                                // dialog now holds the dialog from Utils.createDialog, which the
                                // QR reply in onComplete dismisses.
                                dialog=Utils.createDialog(act,"");
                                new GetQrCode(getActivity(),UtentiFragment.this,auto_select.getId(),null,true).execute("master=false");
                            }
                            else{
                                Toast.makeText(getActivity(),R.string.rete_non_disponibile,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // Closes the automation list before the action dialog appears; the inner
                    // handlers assign dialog again later.
                    dialog.dismiss();
                    dialog=null;
                    dialog_scegli_azione.show();
                }
            },automazioni);
            dialog.show();
        }
    }

    @Override
    public void onComplete(int statusCode, Object result, String origin, String uri) {
        // Replies can arrive after the fragment is detached; with no activity there is no context
        // for toasts or stored data, so the reply is dropped.
        if (getActivity()==null)
            return;
        // Branches are chosen by URI and, for deletion, also by origin; the exact match on
        // API_GET_PERSONE is tested before the single-person check, whose URI contains that same
        // path followed by a slash and the id.
        if (uri.contains("/automation/user/")&&origin.equals("deleteUtente")){
            if (statusCode==200){
                Utente utente=Utils.getObjectFromPrefs(getActivity(),Utente.class);
                // The delete reply carries the removed person's id as its result.
                String idPersona=(String)result;
                for (Persona persona:persone){
                    if (persona.getId().equals(idPersona)){
                        // The break right after the removal ends the for-each, since continuing to
                        // iterate after a removal would throw ConcurrentModificationException.
                        persone.remove(persona);
                        break;
                    }
                }

                for (Persona persona:persone_tutte){
                    if (persona.getId().equals(idPersona)){
                        persone_tutte.remove(persona);
                        break;
                    }
                }
                // The stored user receives the full list, not the filtered one, so an active
                // search does not drop people from storage.
                utente.setPersone(persone_tutte);
                Utils.storeObject(getActivity(),utente);
                aggiornaVista(persone);
                // Closes the person detail dialog, which dialog still holds at this point.
                dialog.dismiss();
            }
            else{
                Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
            }
        }
        else if (uri.contains(Utils.API_GET_QR_AUTOMAZIONE)){
            if (statusCode==200){
                if (result!=null){
                    String qrcode=(String)result;
                    dialog_qrcode=Utils.createDialogQrCode(getActivity(),qrcode);
                    dialog_qrcode.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    // dialog holds the dialog from the no-group action, or is null after the list
                    // paths cleared it.
                    if (dialog!=null)
                        dialog.dismiss();
                    dialog_qrcode.show();
                    apriConnessioneMqttQrCode();
                }
                else{
                    Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
                }

            }
            else{
                Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
            }
        }
        else if (uri.equals(Utils.API_GET_PERSONE)){
            if (statusCode==200){
                if (result!=null){
                    // Reply to GetPersone, for example after a QR success; aggiornaVista replaces
                    // both lists with it.
                    aggiornaVista(result);
                }
                else{
                    Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
                }

            }
            else{
                Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
            }
        }
        else if (uri.contains(Utils.API_GET_PERSONE+"/"+personaSelezionata.getId())){
            if (statusCode==200){
                if (result!=null){
                    // The detail reply is a map holding lists under automazioniMaster,
                    // automazioniSlave and permessi.
                    HashMap<String ,Object> map=(HashMap<String, Object>) result;
                    ArrayList<Object> automazioniMaster=(ArrayList<Object>)map.get("automazioniMaster");
                    ArrayList<Object> automazioniSlave=(ArrayList<Object>)map.get("automazioniSlave");
                    ArrayList<Object> permessi=(ArrayList<Object>)map.get("permessi");
                    showDettaglioPersona(personaSelezionata,automazioniMaster,automazioniSlave,permessi);
                }
                else{
                    Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
                }

            }
            else{
                Toast.makeText(getActivity(),R.string.verificato_un_errore,Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void messageArrived(String topic,String message){
        // Messages carrying placeholder status and last values are ignored.
        if (message.indexOf("\"status\":\"- -\",\"last\":\"- -\"")>=0)
            return;
        // While the success dialog is showing, further messages are ignored so a second dialog is
        // not stacked on it.
        if (dialog_succes!=null&&dialog_succes.isShowing())
            return;
        if (message==null)
            return;
        if (message.length()==0)
            return;
        try {
            JSONObject response;
            // Drops anything after the last closing brace, so {"a":1}xyz parses as {"a":1}. With
            // no brace, lastIndexOf gives -1, the substring is empty, and JSONObject throws
            // JSONException, which the catch absorbs.
            String jsonMessage=message.substring(0,message.lastIndexOf("}")+1);
            response = new JSONObject(jsonMessage);
            if (response.has("alert")&&response.has("category")){
                // Only alerts in the QR category whose esito is true close the QR dialog and show
                // the success dialog.
                if (response.getString("category").equals(Utils.MQTT_MESSAGE_CATEGORY_QRCODE)){
                    JSONObject alert=response.getJSONObject("alert");
                    if (alert.has("esito")&&alert.getBoolean("esito")){
                        dialog_qrcode.dismiss();
                        dialog_succes=Utils.createDialogSucces(getActivity(), getActivity().getResources().getString(R.string.automazione_associata_al_utente), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog_succes.dismiss();
                                // Confirming fetches the people again on the thread pool executor;
                                // the reply goes to onComplete.
                                new GetPersone(getActivity(),UtentiFragment.this,true, Utils.getObjectFromPrefs(getActivity(),Utente.class)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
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

    public void aggiornaVista(Object data){
        // Does nothing before onCreateView has built the adapter.
        if (adapter==null)
            return;
        // Identity check: if persone itself were passed, clearing it first would empty the source
        // before addAll, so in that case only the redraw runs.
        if (data!=persone) {
            persone.clear();
            // Any other data is taken as a list of Persona and copied into both lists, which also
            // drops any search filter.
            persone.addAll((ArrayList<Persona>)data);
            persone_tutte.clear();
            persone_tutte.addAll((ArrayList<Persona>) data);
        }
        adapter.notifyDataSetChanged();
        // layout_info becomes visible only when the visible list is empty after this update.
        if (persone.size()==0)
            layout_info.setVisibility(View.VISIBLE);
        else
            layout_info.setVisibility(View.INVISIBLE);
    }

    public void apriConnessioneMqttQrCode(){
    }

    public void showDettaglioPersona(Persona persona,ArrayList<Object> automazioniMaster,ArrayList<Object>automazioniSlave,ArrayList<Object>permessi) {
        // Any dialog still held in dialog is closed before it is replaced.
        if (dialog!=null&&dialog.isShowing())
            dialog.dismiss();
        dialog=new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_dettalgio_persona);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Not cancelable, so it closes only through the close button or the dismiss in the delete
        // reply.
        dialog.setCancelable(false);
        MyEditText text=(MyEditText)dialog.findViewById(R.id.text_nome_automazione);
        text.setText(persona.getNome()+" "+persona.getCognome());
        text.setEnabled(false);
        ListView listViewMaster=(ListView)dialog.findViewById(R.id.listViewMaster);
        ListView listViewSlave=(ListView)dialog.findViewById(R.id.listViewSlave);
        ListView listViewPermessi=(ListView)dialog.findViewById(R.id.listViewPermessi);
        SoloNomeAdapter adapterMaster=new SoloNomeAdapter(getActivity(),automazioniMaster);
        SoloNomeAdapter adapterSlave=new SoloNomeAdapter(getActivity(),automazioniSlave);
        SoloNomePermessiAdapter adapterPermessi=new SoloNomePermessiAdapter(getActivity(),permessi);
        listViewMaster.setAdapter(adapterMaster);
        listViewSlave.setAdapter(adapterSlave);
        listViewPermessi.setAdapter(adapterPermessi);
        MyTextView buttonClose = dialog.findViewById(R.id.button_close);
        MyTextView buttonDelete = dialog.findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utente utente=Utils.getObjectFromPrefs(getActivity(),Utente.class);
                // The confirmation dialog is built further down in this method, before the detail
                // dialog is shown, so it exists by the time this button can be pressed.
                dialog_confirm_delete_user.show();
            }
        });
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog=null;
            }
        });
        dialog_confirm_delete_user=Utils.createDialogDefault(getContext(), getString(R.string.sure_cancel_user_from_automation), getString(R.string.ok), getString(R.string.annulla), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_confirm_delete_user.dismiss();
                Utente utente=Utils.getObjectFromPrefs(getActivity(),Utente.class);
                // The reply is handled in onComplete's delete branch, which removes the person
                // from both lists and from storage.
                new DeleteUtente(act,UtentiFragment.this,true,utente.getToken(),persona.getId()).execute();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_confirm_delete_user.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_CREA_GRUPPO){
            if (resultCode== Activity.RESULT_OK){
                // The action dialog stayed open while CreaGruppoActivity ran, so it is closed
                // here.
                dialog_scegli_azione.dismiss();
                // The new group comes back under the extra named gruppo.
                Gruppo gruppo=(Gruppo) data.getExtras().get("gruppo");
                Utente utente=Utils.getObjectFromPrefs(getActivity(),Utente.class);
                // CreaGruppo has already saved the new group with the user, so later group lists
                // include it (adding it again here listed it twice).
                ArrayList<Gruppo>gruppi=new ArrayList<>();
                gruppi.addAll(utente.getGruppi());
                utente.setGruppi(gruppi);
                Utils.storeObject(getActivity(),utente);
                // Requests the QR code for the new group's own automation with master=false, as
                // the no-group path does.
                new GetQrCode(getActivity(),UtentiFragment.this,gruppo.getAutomazione().getId(),gruppo,true).execute("master=false");
            }
        }
    }
}
