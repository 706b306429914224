/*
 * Edits a group's name and color inside ModificaGruppoActivity, which owns the group being edited
 * (act.gruppo) and the toolbar buttons. onCreateView preselects the group's current color in a
 * grid and builds exit and save confirmation dialogs, and onResume wires the toolbar buttons to
 * those dialogs. Confirming save sends the name and color to the server through ModificaGruppo. On
 * status 200, onComplete updates the group, replaces it in the stored user's group list, and goes
 * back.
 */
package fragment;

import adapter.GridleCircleAdapterColorChange;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.ModificaGruppo;

import entita.Gruppo;
import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.ModificaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyEditText;
import model.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModificaGruppoNomeFragment extends Fragment  implements Response{

    public MyEditText edit_nome_gruppo;
    public GridleCircleAdapterColorChange adapter;
    GridView grid;
    Dialog dialog_esci,dialog_salva;
    /**
     * Stays null until a grid item is tapped or the group's current color is found in the palette;
     * it is sent as is, even when null.
     */
    String colore;
    ModificaGruppoActivity act;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nome_colore_gruppo, null);

        act =(ModificaGruppoActivity) getActivity();

        grid=(GridView) view.findViewById(R.id.grid);
        edit_nome_gruppo=(MyEditText)view.findViewById(R.id.edit_nome);


        adapter=new GridleCircleAdapterColorChange(getActivity());
        grid.setAdapter(adapter);

        // A linear search of the palette for the group's color. If it equals colors[3],
        // selezionato becomes 3; with no match it stays -1 and nothing is preselected.
        int selezionato=-1;
        for(int i=0;i<adapter.colors.length;i++)
        {
            if(adapter.colors[i].equals(act.gruppo.getColor())) {
                selezionato=i;
                break;
            }
        }

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelezionato(position);
                colore=adapter.getColoreSelezionato();
            }
        });


        if(selezionato>=0 && selezionato<adapter.colors.length){
            adapter.setSelezionato(selezionato);
            colore=adapter.getColoreSelezionato();
        }


        // Keeps the soft keyboard hidden when the screen opens, even though the name field is
        // editable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        act.text_right2.setVisibility(View.INVISIBLE);

        edit_nome_gruppo.setText(act.gruppo.getNome());

        act.text_right.setText(getString(R.string.fontello_checkmark));

        // Choosing yes dismisses the dialog first, then leaves through the activity's back
        // handling without saving.
        dialog_esci= Utils.createDialogDefault(getActivity(), getActivity().getResources().getString(R.string.alert_esci), getActivity().getResources().getString(R.string.si), getActivity().getResources().getString(R.string.annulla), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_esci.dismiss();
                act.onBackPressed();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_esci.dismiss();
            }
        });

        dialog_salva= Utils.createDialogDefault(getActivity(), getActivity().getResources().getString(R.string.alert_salva), getActivity().getResources().getString(R.string.si), getActivity().getResources().getString(R.string.annulla), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_salva.dismiss();
                sendNomeColore();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_salva.dismiss();
            }
        });

        return view;
    }


    /**
     * The typed name is written into act.gruppo before the check, so the group keeps it even when
     * the result is false. True needs a non-empty name and a non-null color on the group itself;
     * the grid choice in colore is not consulted.
     */
    public boolean goNext(){
        act.gruppo.setNome(edit_nome_gruppo.getText().toString());
        if(act.gruppo.getNome().length()>0 && act.gruppo.getColor()!=null)
            return true;
        else
            return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only master groups show the save button; for other groups, the back button leaves
        // without asking.
        if(act.gruppo.isMaster())
            act.text_right.setVisibility(View.VISIBLE);
        else
            act.text_right.setVisibility(View.INVISIBLE);

        // These listeners are set again on each resume, replacing the previous ones, because a
        // view keeps a single click listener.
        act.text_left.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       if (act.gruppo.isMaster())
                           dialog_esci.show();
                       else
                           act.onBackPressed();
                   }
               });

               act.text_right.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       dialog_salva.show();
                   }
               });
           }





    private void sendNomeColore(){

        // An empty name is rejected before any network check.
        if(edit_nome_gruppo.getText().length()==0){
            Toast.makeText(getActivity(),R.string.inserisic_un_nome, Toast.LENGTH_SHORT).show();
            return;
        }

        if(Utils.isOnline(getActivity())){
            JSONObject body=new JSONObject();
            try {
                body.put("name",edit_nome_gruppo.getText().toString());
                body.put("color",colore);
                Utente u=Utils.getObjectFromPrefs(getActivity(),Utente.class);


                // The group id is a path segment and the user's token a query parameter; for id 42
                // and token t the URL ends in "/42?access_token=t".
                String url=Utils.API_CREA_GRUPPO+"/"+act.gruppo.getId()+"?access_token="+u.getToken();

                // This fragment is passed as the Response, so the result comes back to onComplete.
                new ModificaGruppo(getActivity(),this,url,body.toString(),true).execute("");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            Toast.makeText(getActivity(),R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onComplete(int statusCode, Object result, String error, String api) {

        // The name is read again from the field at response time, and the color is overwritten
        // only when one was selected.
        if(statusCode==200)
        {
            act.gruppo.setNome(edit_nome_gruppo.getText().toString());
            if(colore!=null)
                act.gruppo.setColor(colore);

            Utente u=Utils.getObjectFromPrefs(getActivity(),Utente.class);
            ArrayList<Gruppo> gruppi=u.getGruppi();

            // c tracks the index, so every group with a matching id is replaced by act.gruppo. set
            // does not change the list's structure, so it is allowed inside the for-each loop.
            int c=0;

            for(Gruppo g :gruppi){
                if(g.getId().equals(act.gruppo.getId())){

                    gruppi.set(c,act.gruppo);
                }
                c++;
            }
            // Storing the user persists the edit, so screens that read the user from preferences
            // see the new name and color.
            Utils.storeObject(getActivity(),u);

            act.onBackPressed();
        }
        else {
            // errore
            if (error == null)
                Toast.makeText(getActivity(), R.string.verificato_un_errore, Toast.LENGTH_SHORT).show();
            else {
                // The server's error text is shown directly; a null error falls back to the
                // generic message above.
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }

        }
    }
}
