/*
 * Shows the stored user's profile: name, email, id, counts of automations, groups and people, and
 * the app version. The user data is read once from preferences in onCreateView. A click on the
 * toolbar's left button goes back, and the logout button clears the stored user and opens the
 * login screen. A long press on the header asks for confirmation before sending a DeleteAllMe
 * request. onComplete receives that request's result and logs out when the deletion succeeded.
 */
package fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.DeleteAllMe;
import backend.HttpRichieste;

import entita.Utente;

import interfacce.Response;

import it.valvabex.mykinggate.LoginActivity;
import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.R;

import model.MyButton;
import model.MyTextView;
import model.Utils;

public class ProfiloFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, Response{

    MyButton button_logout;
    MyTextView text_nome;
    MyTextView text_email;
    MyTextView text_num_tot;
    MyTextView text_num_slave;
    MyTextView text_num_master;

    MyTextView text_num_permessi;
    MyTextView text_num_utenti;

    private MyTextView text_id_utente;
    private RelativeLayout header_profile;

    MainActivity act;

    private Dialog dialogEliminaTutto;

    private MyTextView text_version;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profilo, null);

        act = (MainActivity) getActivity();

        text_nome = (MyTextView) view.findViewById(R.id.text_nome);
        text_email = (MyTextView) view.findViewById(R.id.text_email);
        text_id_utente = (MyTextView)  view.findViewById(R.id.text_id_utente);

        button_logout = (MyButton) view.findViewById(R.id.button_logout);

        text_num_master = (MyTextView)view.findViewById(R.id.num_master);
        text_num_tot = (MyTextView)view.findViewById(R.id.num_totali);
        text_num_slave = (MyTextView)view.findViewById(R.id.num_slave);
        text_num_permessi = (MyTextView)view.findViewById(R.id.text_permessi);
        text_num_utenti = (MyTextView)view.findViewById(R.id.text_utenti);
        text_version = (MyTextView)view.findViewById(R.id.text_version);

        header_profile = (RelativeLayout) view.findViewById(R.id.header_profile);
        header_profile.setOnLongClickListener(this);

        Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);

        text_nome.setText(utente.getNome()+ " " +utente.getCognome());
        text_email.setText(utente.getEmail());

        // Each count is joined with an empty string so that setText receives text rather than a
        // number.
        text_num_tot.setText(utente.getAutomazioni().size() + "");
        text_num_slave.setText(utente.getNumAutomazioniSlave() + "");
        text_num_master.setText(utente.getNumAutomazioniMaster() + "");

        text_num_permessi.setText(utente.getGruppi().size()+"");
        text_num_utenti.setText(utente.getPersone().size()+"");

        text_id_utente.setText(getString(R.string.id_utente) +" "+ utente.getId_binary());


        // The host's left toolbar button is routed to this fragment's onClick, which recognises it
        // by its id.
        act.text_left.setOnClickListener(this);

        button_logout.setOnClickListener(this);


        // The version name comes from the package info. If the package cannot be found, the field
        // keeps its layout text.
        try {
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            text_version.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return  view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // act is assigned only in onCreateView, so without it the toolbar is not touched.
        if(act == null){
            return;
        }
        act.title.setText(getResources().getString(R.string.profilo));
        act.text_left.setText(R.string.fontello_arrow_left);
        act.text_left.setVisibility(View.VISIBLE);
        act.text_right.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.text_left)
            act.onBackPressed();
        else if(view.getId() == R.id.button_logout){
            doLogout();
        }
    }

    /**
     * Clears both the in-memory user held by HttpRichieste and the copy in preferences, then opens
     * the login screen. It finishes the current activity so that back does not return to it.
     */
    private void doLogout(){
        HttpRichieste.utente = null;
        Utils.removeObject(getActivity(), Utente.class);
        startActivity(new Intent(getActivity(), LoginActivity.class));
        getActivity().finish();
    }

    @Override
    public boolean onLongClick(View v) {
        if(v.getId() == R.id.header_profile){

            // The dialog is rebuilt on each long press. Confirming reads the token from the stored
            // user and starts DeleteAllMe with this fragment as the callback.
            dialogEliminaTutto = Utils.createDialogDefault(act, act.getResources().getString(R.string.elimina_tutti_i_dati), act.getResources().getString(R.string.ok),
                    act.getResources().getString(R.string.annulla),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogEliminaTutto.dismiss();
                            Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
                            new DeleteAllMe(act, ProfiloFragment.this, true, utente.getToken()).execute();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogEliminaTutto.dismiss();
                        }
                    });

            dialogEliminaTutto.show();

        }

        // Returning false reports the long press as not consumed.
        return false;
    }

    @Override
    public void onComplete(int code, Object result, String error, String method) {

        // Only results whose method contains /me are handled. result is cast to boolean, and true
        // shows the deleted-data message and then logs out.
        if(method.contains("/me")){
            boolean res = (boolean) result;
            if(res){
                Toast.makeText(act, act.getResources().getString(R.string.dati_eliminati), Toast.LENGTH_LONG).show();
                doLogout();
            }else{
                Toast.makeText(act, act.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
            }
        }

    }
}
