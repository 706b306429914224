/*
 * Builds one list row per automation, with the row's number and name, its state, a settings link
 * and a ViewPager that shows the automation's commands four to a page with a circle indicator.
 * getView looks the automation up again on the user by id, dims and disables rows that are
 * offline, and gives each pager its own clone of the automation. The nested pager adapter removes
 * groups of commands that are all hidden from that clone, then creates one page fragment per group
 * of four. A page fragment sends a command code through publishOnTopic on the static
 * ComandiFragment.
 */
package adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Automazione;
import entita.Comando;
import entita.Gruppo;
import entita.Orario;
import entita.Scenario;
import entita.Utente;

import fragment.ComandiFragment;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.Calendar;

import me.relex.circleindicator.CircleIndicator;

import model.MyTextView;
import model.Utils;

public class ComandiAutomazioniScenarioAdapter extends BaseAdapter {


    LayoutInflater inflater;
    Context context;
    /**
     * Rows are built from this list, and a row's position in it gives the number shown before the
     * name.
     */
    ArrayList<Automazione> automazioni;
    ImageLoader loader;
    DisplayImageOptions options;
    /**
     * Source of the data each row shows: getView resolves the automation, its scenario and its
     * groups through this user by id.
     */
    private final Utente user;
    /**
     * Static, so every instance of this adapter and every page fragment uses the ComandiFragment
     * passed to the constructor that ran last.
     */
    static ComandiFragment fragment;

    public ComandiAutomazioniScenarioAdapter(Context context, ArrayList<Automazione> automazioni, Utente user, ComandiFragment frag) {
        this.context = context;
        this.automazioni = automazioni;
        inflater = LayoutInflater.from(context);
        loader = ImageLoader.getInstance();
        // The cast requires the application object to be MyApplication.
        options = ((MyApplication) context.getApplicationContext()).imageOptions;
        this.user = user;
        fragment = frag;
    }

    @Override
    public int getCount() {
        return automazioni.size();
    }

    @Override
    public Object getItem(int i) {
        return automazioni.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The creation timestamp serves as the item id, so two automations created with the same
        // timestamp share an id.
        return automazioni.get(i).getTimeStampCreate();
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup parent) {
        final Automazione automazione = automazioni.get(i);
        // The row shows the user's automation with this id rather than the list entry itself, and
        // the calls below assume the lookup finds one.
        final Automazione finalAutomazione = user.getAutomazioneById(automazione.getId());

        View v;
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_comandi_scenario, null);
        } else {
            v = convertView;
        }
        Scenario scenario = user.getScenarioAutomazione(finalAutomazione.getId());
        // A true result disables the row here, but both branches of the online check below set
        // enabled again, so in the end only getOnline decides it.
        boolean permesso = checkPermissions(finalAutomazione,scenario);

        if(permesso) {
            v.setEnabled(false);
        }

        MyTextView nome = (MyTextView) v.findViewById(R.id.text_nome_automazione);

        MyTextView stato= (MyTextView) v.findViewById(R.id.text_nome_stato_automazione);

        MyTextView setting = (MyTextView) v.findViewById(R.id.text_settings);
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives a clone rather than the instance held by the user.
                fragment.showDialogModificaComandiScenario((Automazione) finalAutomazione.clone());
            }
        });

        // Numbers start at one, so i = 0 shows "1-" followed by the name.
        int posizione=i+1;
        nome.setText(posizione+"-"+finalAutomazione.getName());
        stato.setText(finalAutomazione.getStato());

        ViewPager pager = (ViewPager) v.findViewById(R.id.pager);
        CircleIndicator indicator=(CircleIndicator)v.findViewById(R.id.indicator);
        // Online rows and their pager and indicator get full opacity and are enabled; offline rows
        // get alpha 0.7 and are disabled.
        if(finalAutomazione.getOnline()) {
            v.setEnabled(true);
            v.setAlpha(1);
            if(pager!=null) {
                pager.setEnabled(true);
                pager.setAlpha(1);
            }
            indicator.setEnabled(true);
            indicator.setAlpha(1);
            indicator.setClickable(true);
        }else{
            v.setEnabled(false);
            v.setAlpha((float) 0.7);
            if(pager!=null) {
                pager.setEnabled(false);
                pager.setAlpha((float) 0.7);
            }
            indicator.setEnabled(false);
            indicator.setClickable(false);
            indicator.setAlpha((float) 0.7);
        }


        if(pager!=null) {
            // Each call builds a new pager adapter around a fresh clone, because that adapter's
            // constructor removes commands from the automation it is given.
            ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(fragment.getChildFragmentManager(),(Automazione) finalAutomazione.clone());
            // Page fragments are added to their container by its id, so each row's pager gets its
            // own id. With 3 rows the ids are 3, 4 and 5.
            pager.setId(i+getCount());
            pager.setAdapter(adapter);
            indicator.setViewPager(pager);
        }

        return v;
    }

    /**
     * Returns true only when the scenario is not null, the automation is not master, and one of
     * the user's groups for it has a schedule that is unlimited or covers the current moment. The
     * body checks auto once for each scenario entry, so an empty scenario gives false.
     */
    private boolean checkPermissions(Automazione auto, Scenario scenario) {
        boolean permesso=false;
        if(scenario!=null){
            for(Automazione automazione:scenario.getAutomazioni()) {
                if(!auto.isMaster()) {
                    ArrayList<Gruppo> gruppi = user.getGruppiByAutomazione(auto.getId());
                    if (gruppi.size() == 0)
                        Log.v("Geofencing", "automazione slave non ho il permesso");
                    else {
                        Calendar c = Calendar.getInstance();
                        for (Gruppo g : gruppi) {
                            for (Orario o : g.getOrari()) {
                                if (o.getIllimitato() > 0)
                                    permesso = true;
                                else {
                                    // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one
                                    // gives indexes 0 to 6, and Monday maps to 1. MONTH is already
                                    // 0 to 11.
                                    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
                                    int month = c.get(Calendar.MONTH);
                                    // Start and end are compared as epoch milliseconds and include
                                    // both ends; the day and month flags must also be positive.
                                    if (c.getTime().getTime() <= o.getEnd_time() && c.getTime().getTime() >= o.getStart_time() && o.getGiorni()[dayOfWeek] > 0 && o.getMesi()[month] > 0)
                                        permesso = true;
                                }
                                // The first schedule that matches ends the search.
                                if (permesso)
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return permesso;
    }

    /**
     * Pages four commands per page. The constructor changes the visible command list of the
     * automation it is given, and getCount and the pages read that changed list.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The automation of this adapter's row; each page fragment gets it in its arguments.
         */
        Automazione aut;


        public ScreenSlidePagerAdapter(FragmentManager fm,Automazione au) {
            super(fm);
             aut=au;
            // This copy fixes the size and the hidden flags that the loop reads.
            ArrayList<Comando>newArrayComandi=new ArrayList<>(aut.getComandiVisibili());
            // Size of the list less the full groups already marked for removal.
            int totComandi=aut.getComandiVisibili().size();

            // Collect pages of four hidden commands, plus hidden trailing commands, for removal
            ArrayList<Comando>daCancellare=new ArrayList<>();
            // count is how many commands have been read so far; countHide counts the hidden ones
            // in the current group of four.
            int count=0;
            int countHide=0;
            for(int i=0;i<newArrayComandi.size();i++){
                // At each group boundary (count 4, 8, ...) the group just finished is checked; for
                // example, if commands 0 to 3 are all hidden, then at i = 4 indexes 0 to 3 are
                // collected. The last group is handled by the check that runs at the end.
                if(count % 4 == 0) {
                    if(countHide==4){
                        Comando com1=aut.getComandiVisibili().get(count-4);
                        Comando com2=aut.getComandiVisibili().get(count-3);
                        Comando com3=aut.getComandiVisibili().get(count-2);
                        Comando com4=aut.getComandiVisibili().get(count-1);
                        daCancellare.add(com1);
                        daCancellare.add(com2);
                        daCancellare.add(com3);
                        daCancellare.add(com4);
                        totComandi=totComandi-4;
                    }
                    // The hidden count starts again for the next group.
                    countHide=0;
                }
                if(newArrayComandi.get(i).isHide()){
                   countHide++;
                }

                count++;
                // On the last command, the final group is dropped when every command in it is
                // hidden. Example: 6 commands with 4 and 5 hidden gives a final group of
                // (6-1) % 4 + 1 = 2 = countHide, maxLimit 5 and minLimit 3, so indices 5 and 4 go.
                if(count==newArrayComandi.size()){
                    if((count-1)%4+1==countHide) {
                        int maxLimit = count-1;
                        int minLimit = maxLimit - countHide;
                        for (int j = maxLimit; j > minLimit; j--) {
                            daCancellare.add(aut.getComandiVisibili().get(j));
                        }
                    }
                }
            }
            // remove(Object) takes out the first element equal to each collected command.
            for(Comando com:daCancellare){
                aut.getComandiVisibili().remove(com);
            }
        }



        @Override
        public Fragment getItem(int position) {
            // The page receives its position and this adapter's automation, whose commands it
            // reads when the view is created.
            Fragment fragment = new ScreenSlidePagerAdapter.ComandiScenarioFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            // The page reads its commands from this serialized automation, not from the adapter.
            args.putSerializable("automazione", aut);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {

            int numPage = 0;
            // Pages are size / 4 rounded up, so 5 commands give 1.25 and 2 pages, and 0 commands
            // give no pages.
            double page=(double) aut.getComandiVisibili().size()/4;
            numPage = (int) Math.ceil(page);
            Log.i("numPage",""+numPage);
            return numPage;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only delegates, so page fragments are removed as the superclass does it.
            super.destroyItem(container, position, object);
        }

        /**
         * Public, static and with an empty constructor, so the framework can create it again; all
         * of its state comes from its arguments.
         */
        public static class ComandiScenarioFragment extends Fragment {
            private Automazione aut;

            public ComandiScenarioFragment() {

            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View v = null;
                v = inflater.inflate(R.layout.item_comando_scenario, container, false);
                int pos = getArguments().getInt("position");
                // Arguments are set in getItem, and this method relies on them being there.
                aut = (Automazione) getArguments().getSerializable("automazione");
                LinearLayout parent1 = (LinearLayout) v.findViewById(R.id.view1);
                LinearLayout parent2 = (LinearLayout) v.findViewById(R.id.view2);
                LinearLayout parent3 = (LinearLayout) v.findViewById(R.id.view3);
                LinearLayout parent4 = (LinearLayout) v.findViewById(R.id.view4);

                ImageButton img1 = (ImageButton) v.findViewById(R.id.button1);
                MyTextView text1 = (MyTextView) v.findViewById(R.id.text1);
                ImageButton img2 = (ImageButton) v.findViewById(R.id.button2);
                MyTextView text2 = (MyTextView) v.findViewById(R.id.text2);
                ImageButton img3 = (ImageButton) v.findViewById(R.id.button3);
                MyTextView text3 = (MyTextView) v.findViewById(R.id.text3);
                ImageButton img4 = (ImageButton) v.findViewById(R.id.button4);
                MyTextView text4 = (MyTextView) v.findViewById(R.id.text4);

                // i is the slot (0 to 3) on the page and y is the command index. Page pos covers
                // 4*pos to 4*pos+3, so page 1 covers indexes 4 to 7.
                int i=0;
                for (int y = 4 * pos; y < 4 * pos + 4; y++) {

                    // Since there are size / 4 pages rounded up, index 4*pos is always in range,
                    // so slot 0 always has a command.
                    if (y < aut.getComandiVisibili().size()) {
                        Comando c = aut.getComandiVisibili().get(y);
                        if (i == 0) {
                            // A hidden command keeps its index, but its slot is removed from the
                            // layout.
                            if (c.isHide()) {
                                parent1.setVisibility(View.GONE);
                            }
                            text1.setText(c.getNome());
                            text1.setText(Utils.convertCommandToString(String.valueOf(c.getCode()),getContext()));
                            // Only slot 0 sets the alpha of the whole page: 0.4 when the
                            // automation is offline, 1 when online.
                            if (!aut.getOnline()) {
                                v.setAlpha(0.4f);
                                v.setEnabled(false);
                            }else{
                                v.setAlpha(1f);
                                v.setEnabled(true);
                            }


                            // The tag holds the command index, and the click handler reads it back
                            // to find the command to send.
                            img1.setTag(y);
                            img1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Online is read from this page's copy of the automation when
                                    // the click happens.
                                    if (aut.getOnline()) {
                                        int tag = (int) view.getTag();
                                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep);
                                        // The player is released once the beep has finished.
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                        Utils.shakeItBaby(getActivity());
                                        // Publishes the command code as a string to the topic
                                        // "fromApp/" plus the automation id, through the shared
                                        // static fragment.
                                        fragment.publishOnTopic("fromApp/" + aut.getId(), aut.getComandiVisibili().get(tag).getCode() + "");
                                    } else {
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else if (i == 1) {
                            if (c.isHide()) {
                                parent2.setVisibility(View.GONE);
                            }
                            text2.setText(Utils.convertCommandToString(String.valueOf(c.getCode()),getContext()));

                            img2.setTag(y);
                            img2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (aut.getOnline()) {
                                        int tag = (int) view.getTag();
                                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep);
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                        Utils.shakeItBaby(getActivity());
                                        fragment.publishOnTopic("fromApp/" + aut.getId(), aut.getComandiVisibili().get(tag).getCode() + "");
                                    } else {
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        if (i == 2) {
                            if (c.isHide()) {
                                parent3.setVisibility(View.GONE);
                            }
                            text3.setText(Utils.convertCommandToString(String.valueOf(c.getCode()),getContext()));

                            img3.setTag(y);
                            img3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (aut.getOnline()) {
                                        int tag = (int) view.getTag();
                                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep);
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                        Utils.shakeItBaby(getActivity());
                                        fragment.publishOnTopic("fromApp/" + aut.getId(), aut.getComandiVisibili().get(tag).getCode() + "");
                                    } else {
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                        if (i == 3) {
                            if (c.isHide()) {
                                parent4.setVisibility(View.GONE);
                            }
                            text4.setText(Utils.convertCommandToString(String.valueOf(c.getCode()),getContext()));

                            img4.setTag(y);
                            img4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (aut.getOnline()) {
                                        int tag = (int) view.getTag();
                                        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep);
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                        // Unlike the other three slots, this slot makes no
                                        // Utils.shakeItBaby call before publishing.
                                        fragment.publishOnTopic("fromApp/" + aut.getId(), aut.getComandiVisibili().get(tag).getCode() + "");
                                    } else {
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    } else {
                        // Past the end of the list, the empty slots 1 to 3 are removed from the
                        // layout; slot 0 never gets here.
                        if (i == 1) {
                            parent2.setVisibility(View.GONE);
                        } else if (i == 2) {
                            parent3.setVisibility(View.GONE);
                        } else if (i == 3) {
                            parent4.setVisibility(View.GONE);
                        }

                    }
                    i++;
                }
                return v;
            }

        }
    }
}
