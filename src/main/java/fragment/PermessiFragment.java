/*
 * Shows the stored user's groups as a list and opens ModificaGruppoActivity for the tapped group.
 * onResume reloads the groups from preferences each time the fragment comes back. aggiornaVista
 * then refreshes the adapter and shows an info panel when the list is empty. When the editing
 * activity returns RESULT_OK, the list is refilled from preferences again.
 */
package fragment;

import adapter.GruppiAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import entita.Gruppo;
import entita.Utente;

import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.ModificaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.Utils;

public class PermessiFragment extends Fragment {

    MainActivity act;
    GruppiAdapter adapter;
    LinearLayout layout_info;
    ListView listView;
    /**
     * Request code that onActivityResult checks to recognise returns from group editing.
     */
    int REQUEST_MODIFICA_GRUPPO = 102;

    ArrayList<Gruppo> gruppi = new ArrayList<>();
    ArrayList<Gruppo> gruppi_tutti = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_permessi, null);

        act = (MainActivity) getActivity();
        layout_info = (LinearLayout) view.findViewById(R.id.layout_info);
        listView = (ListView) view.findViewById(R.id.lista);

        adapter = new GruppiAdapter(getActivity(), gruppi);
        listView.setAdapter(adapter);


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // position maps straight into gruppi because this
                                                // list has no header.
                                                Gruppo gruppo = gruppi.get(position);
                                                startActivityForResult(new Intent(getActivity(), ModificaGruppoActivity.class)
                                                        .putExtra("automazione", gruppo.getAutomazione())
                                                        .putExtra("gruppo", gruppo)
                                                        .putExtra("inDettaglioAutomazione", false)
                                                , REQUEST_MODIFICA_GRUPPO);
                                            }
                                        }
        );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // act is set only in onCreateView, so a resume without it leaves the toolbar and the list
        // untouched.
        if(act == null){
            return;
        }
        act.title.setVisibility(View.VISIBLE);
        ((LinearLayout)act.titleScenario.getParent()).setVisibility(View.GONE);
        act.title.setText(getResources().getString(R.string.permessi));
        act.text_left.setVisibility(View.INVISIBLE);
        act.text_right.setVisibility(View.INVISIBLE);

        gruppi_tutti.clear();
        gruppi.clear();
        Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);
        gruppi.addAll(utente.getGruppi());
        gruppi_tutti.addAll(utente.getGruppi());

        aggiornaVista(gruppi);
    }


    /**
     * Accepts any list of groups, copies it into both gruppi and gruppi_tutti, then refreshes the
     * view. It returns early while adapter is still null, which is the case before onCreateView
     * has run.
     */
    public void aggiornaVista(Object objs) {
        if(adapter == null)
            return;

        // When called with gruppi itself, as onResume does, copying is skipped, because clearing
        // gruppi first would empty the very list being copied.
        if(objs != gruppi) {
            gruppi.clear();
            gruppi.addAll((ArrayList<Gruppo>)objs);

            gruppi_tutti.clear();
            gruppi_tutti.addAll((ArrayList<Gruppo>)objs);
        }

        adapter.notifyDataSetChanged();

        // The info panel appears only for an empty list.
        if(gruppi.size() == 0){
            layout_info.setVisibility(View.VISIBLE);
        }else{
            layout_info.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MODIFICA_GRUPPO) {
            // Only a successful edit triggers a reload. gruppi is refilled in place, so the
            // adapter keeps working on the same list object.
            if (resultCode == getActivity().RESULT_OK) {
                Utente utente = Utils.getObjectFromPrefs(getActivity(), Utente.class);
                gruppi.clear();
                gruppi.addAll(utente.getGruppi());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
