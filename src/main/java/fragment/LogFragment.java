/*
 * Shows two sticky-header lists, the user's logs and reports, with a search box and two tabs. Each
 * list has a full copy (logs_tutte, segnalazioni_tutte) and a shown copy that the adapters are
 * built on. The text watcher rebuilds the shown copies from the full ones, and onResume reloads
 * both from the Utente stored in preferences. onCreateView must run before onResume or
 * aggiornaVista, because it creates the adapters and views they use.
 */
package fragment;

import adapter.LogAdapterSection;
import adapter.SegnalazioniAdapterSection;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import entita.LogEntity;
import entita.Segnalazione;
import entita.Utente;

import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyButton;
import model.MyEditText;
import model.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class LogFragment extends Fragment implements View.OnClickListener {

    MainActivity act;
    LogAdapterSection adapter;
    SegnalazioniAdapterSection adapterSegnalazione;
    StickyListHeadersListView listView,listViewSegnalazioni;
    LinearLayout layout_info;
    Utente utente;


    /**
     * The adapters hold these exact list objects, so they are always changed in place with clear
     * and addAll; reassigning them would leave the adapters showing stale data.
     */
    ArrayList<LogEntity> logs=new ArrayList<LogEntity>();
    ArrayList<LogEntity> logs_tutte=new ArrayList<LogEntity>();
    ArrayList<Segnalazione> segnalazioni=new ArrayList<Segnalazione>();
    ArrayList<Segnalazione> segnalazioni_tutte=new ArrayList<Segnalazione>();

    RelativeLayout layout_log,layout_segnalazioni,old_item;

    MyEditText edit;
    int coloreBase;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_log, null);

        act = (MainActivity) getActivity();
        coloreBase=getActivity().getResources().getColor(R.color.coloreActionBar);

        layout_info = (LinearLayout) root.findViewById(R.id.layout_info);
        listView = root.findViewById(R.id.lista);
        listViewSegnalazioni = root.findViewById(R.id.listaSegnalazioni);

        // old_item starts at the log tab so the first onClickTab has a previous tab to repaint;
        // tags 0 and 1 are read back in onClickTab to pick the tab.
        old_item=layout_log=root.findViewById(R.id.layout_item_log);
        layout_segnalazioni=root.findViewById(R.id.layout_item_segnalaazioni);

        layout_log.setTag(0);
        layout_segnalazioni.setTag(1);

        adapter = new LogAdapterSection(getActivity(), logs);
        adapterSegnalazione = new SegnalazioniAdapterSection(getActivity(), segnalazioni);

        utente= Utils.getObjectFromPrefs(getActivity(), Utente.class);

        edit= (MyEditText) root.findViewById(R.id.edit_cerca);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // An empty query restores the full, unfiltered lists.
                if(s.length()==0)
                {
                    logs.clear();
                    logs.addAll(logs_tutte);
                    adapter.notifyDataSetChanged();


                    segnalazioni.clear();
                    segnalazioni.addAll(segnalazioni_tutte);
                    adapterSegnalazione.notifyDataSetChanged();
                } else{
                    // Matching is a case-insensitive substring test on user, automation name for
                    // the user loaded in onCreateView, creation date, month name and command; for
                    // example, the query "ab" keeps a log whose user is "Abc".
                    logs.clear();
                    for(LogEntity log:logs_tutte)
                    {
                        if(log.getUser().toLowerCase().contains(s.toString().toLowerCase())
                                || log.getAutomation(utente).toLowerCase().contains(s.toString().toLowerCase())
                                || log.getCreatedAt().toLowerCase().contains(s.toString().toLowerCase())
                                || log.getMeseName().toLowerCase().contains(s.toString().toLowerCase())
                                || log.getCmd().toLowerCase().contains(s.toString().toLowerCase()))
                            logs.add(log);
                    }
                    adapter.notifyDataSetChanged();


                    segnalazioni.clear();
                    // Reports match on creation date or text only.
                    for(Segnalazione seg:segnalazioni_tutte)
                    {
                        if(seg.getCreatedAt().toLowerCase().contains(s.toString().toLowerCase())||
                                seg.getText().toLowerCase().contains(s.toString().toLowerCase()))
                            segnalazioni.add(seg);
                    }
                    adapterSegnalazione.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setAdapter(adapter);
        listViewSegnalazioni.setAdapter(adapterSegnalazione);

        layout_log.setOnClickListener(this);
        layout_segnalazioni.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(act!=null){
            act.title.setVisibility(View.VISIBLE);

            LinearLayout parent_title = (LinearLayout) act.titleScenario.getParent();
            parent_title.setVisibility(View.GONE);
            act.title.setText(getResources().getString(R.string.log));
            act.text_left.setVisibility(View.INVISIBLE);
            act.text_right.setVisibility(View.INVISIBLE);

            // Both copies are refilled from the stored user on every resume, so the lists come
            // back unfiltered.
            logs_tutte.clear();
            logs.clear();
            Utente u=Utils.getObjectFromPrefs(getActivity(),Utente.class);
            logs.addAll(u.getLog());
            logs_tutte.addAll(u.getLog());
            adapter.notifyDataSetChanged();

            // Passing the shown list itself skips the replacement branch in aggiornaVista and only
            // updates the empty-state panel.
            aggiornaVista(logs);



            segnalazioni_tutte.clear();
            segnalazioni.clear();
            segnalazioni.addAll(u.getSegnalazioni());
            segnalazioni_tutte.addAll(u.getSegnalazioni());
            adapterSegnalazione.notifyDataSetChanged();

            aggiornaVista(segnalazioni);

        }
    }

    /**
     * The argument must be an ArrayList, or the cast below throws. For a foreign list, the class
     * of its first element decides which pair of lists it replaces, and an empty foreign list
     * replaces nothing. The method returns early if called before onCreateView has created the
     * adapter.
     */
    public void aggiornaVista(Object obj){

        if(adapter==null)
            return;

        ArrayList<?> list = ((ArrayList<?>)obj);

        // a list other than the displayed ones replaces both the shown and the full data
        if(obj!=logs && obj!=segnalazioni)
        {
            if(list.size()>0 && list.get(0) instanceof LogEntity){
                logs.clear();
                logs.addAll(((ArrayList<LogEntity>) list));

                logs_tutte.clear();
                logs_tutte.addAll(((ArrayList<LogEntity>) list));

                adapter.notifyDataSetChanged();
            }

            if (list.size()>0 && list.get(0) instanceof Segnalazione) {
                segnalazioni.clear();
                segnalazioni.addAll(((ArrayList<Segnalazione>) list));

                segnalazioni_tutte.clear();
                segnalazioni_tutte.addAll(((ArrayList<Segnalazione>) list));

                adapterSegnalazione.notifyDataSetChanged();
            }
        }

        // The info panel shows only when both shown lists are empty; INVISIBLE keeps its layout
        // space.
        if (logs.size() == 0 && segnalazioni.size()==0)
            layout_info.setVisibility(View.VISIBLE);
        else
            layout_info.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        onClickTab((RelativeLayout) view);
    }

    /**
     * Each tab layout must have a MyButton at child 0 and an indicator view at child 1. The
     * previous tab is repainted white with its indicator hidden, and the new tab is drawn in
     * coloreBase.
     */
    public void onClickTab(RelativeLayout layout){

        if(old_item!=null){
            ((MyButton)old_item.getChildAt(0)).setTextColor(Color.WHITE);
            old_item.getChildAt(1).setVisibility(View.INVISIBLE);
        }

        // The tag is the boxed Integer set in onCreateView; the cast unboxes it.
        int ID=(int)layout.getTag();



        ((MyButton)layout.getChildAt(0)).setTextColor(coloreBase);
        layout.getChildAt(1).setVisibility(View.VISIBLE);
        layout.getChildAt(1).setBackgroundColor(coloreBase);


        // Tapping the already selected tab only repaints it. Tab 0 shows the log list and tab 1
        // hides it; the reports list's visibility is not changed here.
        if(old_item!=layout) {
                if (ID == 0) {
                    listView.setVisibility(View.VISIBLE);

                    act.title.setText(R.string.log);

                } else if (ID == 1) {

                    listView.setVisibility(View.INVISIBLE);

                    act.title.setText(R.string.segnalazioni_lower);
                }
        }

        old_item=layout;


    }

}
