/*
 * Builds a vertical list with one row per automation, showing its number, name and state, plus a
 * swipeable pager of command buttons grouped four to a page. The static automazioni list and the
 * static fragment must both be set before updateView is called, and every instance of the layout
 * shares them. For each row, the current automation is read from the stored user, cloned, and
 * handed to a ScreenSlidePagerAdapter. The adapter trims groups of commands that are fully hidden
 * and creates one ComandiScenarioFragment per page. Each fragment fills up to four slots and, when
 * the automation is online, publishes the tapped command's code through the shared fragment.
 */
package model;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import entita.Utente;

import fragment.ComandiFragment;

import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

public class ComandiAutomazioniLayout extends LinearLayout{
    LayoutInflater inflater;
    ImageLoader loader;
    DisplayImageOptions options;
    /**
     * Static, so every ComandiAutomazioniLayout reads the same list; updateView iterates it
     * directly and needs it to be non-null.
     */
    public static ArrayList<Automazione> automazioni;

    Context context;
    /**
     * Static host fragment. Rows and pager pages use it to open the settings dialog and to publish
     * commands, and it supplies the activity whose fragment manager backs each pager.
     */
    public static ComandiFragment fragment;
    public ComandiAutomazioniLayout(Context context) {
        super(context);
        init(context);
    }

    public ComandiAutomazioniLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ComandiAutomazioniLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors, so the inflater is ready whichever constructor the
     * framework uses, before updateView runs.
     */
    private void init(Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(context);


    }

    /**
     * Rebuilds every row from scratch: it clears existing children, then inflates and adds one row
     * per entry of automazioni, in list order.
     */
    public void updateView(){
        this.removeAllViews();
        for(int i = 0; i<automazioni.size(); i++){
            final Automazione automazione = automazioni.get(i);
            // Inflated without a parent, so the row is attached only by the addView at the end of
            // this loop pass.
            View view = inflater.inflate(R.layout.item_comandi_scenario, null);
            MyTextView nome = (MyTextView) view.findViewById(R.id.text_nome_automazione);
            MyTextView stato = (MyTextView) view.findViewById(R.id.text_nome_stato_automazione);
            // the stored user holds the current data of the automation
            final Automazione finalA = Utils.getObjectFromPrefs(context, Utente.class).getAutomazioneById(automazione.getId());
            MyTextView settings = (MyTextView) view.findViewById(R.id.text_settings);
            // The dialog receives a clone taken at tap time rather than finalA itself.
            settings.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showDialogModificaComandiScenario((Automazione) finalA.clone());
                }
            });
            // Rows are numbered from 1; for example, the third automation, named Gate, shows
            // "3-Gate".
            nome.setText((i+1)+"-"+finalA.getName());
            stato.setText(finalA.getStato());
            ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
            CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);
            // A row layout without a pager skips the command pages entirely, and the indicator is
            // bound only when a pager exists.
            if(pager != null) {
                // The adapter constructor removes commands from the object it receives, so it
                // gets a clone. Pages are added to the container with the pager's id, so each
                // row's pager gets its own.
                ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(((MainActivity) fragment.getActivity()).getSupportFragmentManager(), (Automazione) finalA.clone());
                pager.setId(View.generateViewId());
                pager.setAdapter(adapter);
                indicator.setViewPager(pager);
            }
            addView(view);
        }
    }

    /**
     * Each ComandiScenarioFragment gets its adapter's automazione in its arguments.
     */
    private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page size: four command slots per page, matching the four button views inflated in each
         * page layout.
         */
        private static final int NUM_ITEM_PAGE = 4;
        Automazione automazione;
        /**
         * Trims the given automation's visible commands in place. It walks a copy in groups of
         * four, collects each group whose members are all hidden, and removes them from the
         * original only after the walk, so indices stay stable while it runs.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm, Automazione automazione) {
            super(fm);
            this.automazione = automazione;
            // The walk reads this copy, while removals are applied to the original list
            // afterwards.
            ArrayList<Comando> listPage = new ArrayList<>(automazione.getComandiVisibili());
            int nihidden = automazione.getComandiVisibili().size();
            ArrayList<Comando> todelete = new ArrayList<Comando>();
            int numItemPage = 0;
            int nhidden = 0;
            // pages whose commands are all hidden are dropped
            for(int i = 0; i<listPage.size(); i++){
                // At a group boundary, numItemPage has just counted a full group, so nhidden holds
                // the hidden count of the four items before it. Example: with 8 commands and the
                // first four hidden, at i = 4 numItemPage is 4 and nhidden is 4, so indices 0 to 3
                // are collected.
                if(numItemPage%NUM_ITEM_PAGE == 0){
                    if(nhidden == NUM_ITEM_PAGE){
                        Comando to0 = automazione.getComandiVisibili().get(numItemPage - 4);
                        Comando to1 = automazione.getComandiVisibili().get(numItemPage - 3);
                        Comando to2 = automazione.getComandiVisibili().get(numItemPage - 2);
                        Comando to3 = automazione.getComandiVisibili().get(numItemPage - 1);
                        todelete.add(to0);
                        todelete.add(to1);
                        todelete.add(to2);
                        todelete.add(to3);
                        nihidden -= NUM_ITEM_PAGE;
                    }
                    // Reset so that the next group's hidden count starts from zero.
                    nhidden = 0;
                }
                if(listPage.get(i).isHide())nhidden++;
                numItemPage++;
                // The boundary test never runs after the last item, so the last group is checked
                // here instead; this covers both a short trailing group and a full final group of
                // four.
                if(numItemPage == listPage.size()){
                    // The final group is dropped only if all its commands are hidden. Example:
                    // with 6 commands and 4 and 5 hidden, the final group holds (6-1) % 4 + 1 = 2,
                    // equal to nhidden 2, so j runs 5 then 4 and both are removed.
                    if((numItemPage-1)%NUM_ITEM_PAGE+1 == nhidden){
                        for(int j = numItemPage-1; j>numItemPage-nhidden-1; j--){
                            Comando to = automazione.getComandiVisibili().get(j);
                            todelete.add(to);
                        }
                    }
                }
            }
            // List.remove(Object) drops the first element equal to each collected command.
            for(Comando remove : todelete){
                automazione.getComandiVisibili().remove(remove);
            }
        }
        @Override
        public Fragment getItem(int position) {
            Fragment f = new ComandiScenarioFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putSerializable("automazione", automazione);
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            // Page count is the ceiling of commands over four, taken after trimming; for example,
            // 6 commands give ceil(1.5) = 2 pages, and an empty list gives 0.
            int number = (int) Math.ceil((automazione.getComandiVisibili().size())/(double)NUM_ITEM_PAGE);
            Log.i("numPage", number+"");
            return number;
        }

        public static class ComandiScenarioFragment extends Fragment {
            /**
             * Deserialized copy taken from the arguments; the click handlers index into its
             * visible commands.
             */
            private Automazione automazione;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.item_comando_scenario, container, false);
                // Requires the "position" and "automazione" arguments set in getItem.
                int posizione = getArguments().getInt("position");
                automazione = (Automazione) getArguments().getSerializable("automazione");
                LinearLayout buttonLayout1 = (LinearLayout) view.findViewById(R.id.view1);
                ImageButton b1 = (ImageButton) view.findViewById(R.id.button1);
                MyTextView text1 = (MyTextView) view.findViewById(R.id.text1);
                LinearLayout buttonLayout2 = (LinearLayout) view.findViewById(R.id.view2);
                ImageButton b2 = (ImageButton) view.findViewById(R.id.button2);
                MyTextView text2 = (MyTextView) view.findViewById(R.id.text2);
                LinearLayout buttonLayout3 = (LinearLayout) view.findViewById(R.id.view3);
                ImageButton b3 = (ImageButton) view.findViewById(R.id.button3);
                MyTextView text3 = (MyTextView) view.findViewById(R.id.text3);
                LinearLayout buttonLayout4 = (LinearLayout) view.findViewById(R.id.view4);
                ImageButton b4 = (ImageButton) view.findViewById(R.id.button4);
                MyTextView text4 = (MyTextView) view.findViewById(R.id.text4);
                // j is the slot counter, 0 to 3, mapped to the four button views, while i is the
                // absolute index into the visible commands.
                int j = 0;
                // Page p covers indices 4p to 4p+3; for example, page 1 shows commands 4 to 7.
                for(int i = posizione*NUM_ITEM_PAGE; i<posizione*NUM_ITEM_PAGE+NUM_ITEM_PAGE; i++){
                    if(i<automazione.getComandiVisibili().size()){
                        Comando comando = automazione.getComandiVisibili().get(i);
                        if(j == 0){
                            // A hidden command still occupies its slot, but its view is gone, so
                            // later commands do not shift into it.
                            if(comando.isHide())buttonLayout1.setVisibility(GONE);
                            text1.setText(comando.getNome());
                            // The tag stores the absolute index, so the handler can find the
                            // command when tapped; for example, page 1, slot 2 carries tag 6.
                            b1.setTag(i);
                            b1.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only an online automation sends anything. The payload is the
                                    // command's code as text, on the topic "fromApp/" followed by
                                    // the automation id.
                                    if(automazione.getOnline()){
                                        int tag = (int) v.getTag();
                                        fragment.publishOnTopic("fromApp/" + automazione.getId(), automazione.getComandiVisibili().get(tag).getCode() + "");

                                    }else{
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }else if(j == 1){
                            if(comando.isHide())buttonLayout2.setVisibility(GONE); text2.setText(comando.getNome());
                            b2.setTag(i);
                            b2.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(automazione.getOnline()){
                                        int tag = (int) v.getTag();
                                        fragment.publishOnTopic("fromApp/" + automazione.getId(), automazione.getComandiVisibili().get(tag).getCode() + "");

                                    }else{
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }if(j == 2){
                            if(comando.isHide())buttonLayout3.setVisibility(GONE); text3.setText(comando.getNome());
                            b3.setTag(i);
                            b3.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(automazione.getOnline()){
                                        int tag = (int) v.getTag();
                                        fragment.publishOnTopic("fromApp/" + automazione.getId(), automazione.getComandiVisibili().get(tag).getCode() + "");
                                    }else{
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }if(j == 3){
                            if(comando.isHide())buttonLayout4.setVisibility(GONE); text4.setText(comando.getNome());
                            b4.setTag(i);
                            b4.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(automazione.getOnline()){
                                        int tag = (int) v.getTag();
                                        fragment.publishOnTopic("fromApp/" + automazione.getId(), automazione.getComandiVisibili().get(tag).getCode() + "");
                                    }else{
                                        Toast.makeText(getActivity(), R.string.automazione_offline, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }else {
                        // Slots past the end of the list are hidden. Slot 0 is never past the end,
                        // because a page exists only when index 4p is within the list.
                        if (j == 1) {buttonLayout2.setVisibility(GONE); }
                        else if (j == 2) {buttonLayout3.setVisibility(GONE);}
                        else if (j == 3) {buttonLayout4.setVisibility(GONE);}
                    }
                    j++;
                }

                return view;
            }
        }
    }
}
