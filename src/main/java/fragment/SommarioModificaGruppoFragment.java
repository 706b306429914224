/*
 * Shows the summary of an existing group held by the hosting ModificaGruppoActivity, reusing the
 * creation summary layout. onCreateView fills the same fields and shows per-row icons depending on
 * whether the group is master. Taps on the name, schedule or user rows ask the activity to display
 * edit page 0, 1 or 2. The click flag allows one such request until onResume runs again. onResume
 * also sets up the activity's toolbar buttons for this screen.
 */
package fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import entita.Orario;
import entita.Persona;

import it.valvabex.mykinggate.ModificaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.Calendar;

import model.MyButton;
import model.MyTextView;

public class SommarioModificaGruppoFragment extends Fragment implements View.OnClickListener {
    ModificaGruppoActivity act;
    /**
     * These are the name, schedule and user rows. In each one, child index 1 is a MyTextView icon
     * that onCreateView may make visible.
     */
    RelativeLayout layout_nome, layout_orari, layout_utenti;
    // allows only one edit page to be opened until the fragment is resumed again
    boolean click = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sommario_crea_gruppo,null);
        act = (ModificaGruppoActivity) getActivity();
        LinearLayout layout_group = root.findViewById(R.id.layout_sommario);
        MyTextView name = root.findViewById(R.id.text_nome);
        MyTextView orari = root.findViewById(R.id.text_orari);
        MyTextView persone = root.findViewById(R.id.text_utenti);
        MyButton button = root.findViewById(R.id.button_condividi_invito);

        layout_nome = root.findViewById(R.id.layout_nome);
        layout_orari = root.findViewById(R.id.layout_orari);
        layout_utenti = root.findViewById(R.id.layout_utenti);
        // Masters see the icon on the name and user rows. The schedule icon is made visible for
        // everyone, but for non-masters its text is replaced with the fontello_visible glyph.
        if(act.gruppo.isMaster())
            ((MyTextView) layout_nome.getChildAt(1)).setVisibility(View.VISIBLE);
        ((MyTextView) layout_orari.getChildAt(1)).setVisibility(View.VISIBLE);
        if(!act.gruppo.isMaster())
            ((MyTextView) layout_orari.getChildAt(1)).setText(R.string.fontello_visible);
        if(act.gruppo.isMaster())
            ((MyTextView) layout_utenti.getChildAt(1)).setVisibility(View.VISIBLE);
        layout_group.setBackgroundColor(Color.parseColor(act.gruppo.getColor()));
        name.setText(act.gruppo.getNome());
        orari.setText(getTextOrari());
        button.setOnClickListener(this);

        String text_persone = "";
        for(Persona persona : act.gruppo.getPersone()) {
            text_persone += persona.getNome() + " " +  persona.getCognome() + "\n";
        }
        persone.setText(text_persone);
        // The rows, the outer layout and the three text views all send clicks to onClick, whose
        // cases group them into three edit targets.
        layout_nome.setOnClickListener(this);
        layout_orari.setOnClickListener(this);
        layout_utenti.setOnClickListener(this);
        name.setOnClickListener(this);
        layout_group.setOnClickListener(this);
        orari.setOnClickListener(this);
        persone.setOnClickListener(this);
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The toolbar shared with the activity is set up again on every resume. The second right
        // item is hidden, the first shows the erase glyph and sends its clicks to the activity
        // itself, and the left item acts as back.
        act.text_right2.setVisibility(View.INVISIBLE);
        act.text_right.setVisibility(View.VISIBLE);
        act.text_right.setText(getString(R.string.fontello_erase));
        act.text_right.setOnClickListener(act);
        act.text_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.onBackPressed();
            }
        });
        // Coming back from an edit page resumes this fragment, and that is what lets the next row
        // tap through.
        click = true;
    }
    private String getTextOrari(){
        // This uses the same formatting as the creation summary. For example, 7:00 to 18:45 gives
        // "07:00-18:45", followed by the day and month repetitions on their own lines. If
        // getIllimitato() is positive, only the illimitato text is returned.
        if(act.gruppo.getOrari().size() == 1) {
            Orario orario = act.gruppo.getOrari().get(0);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(orario.getStart_time());
            String start,end;
            int hour = c.get(Calendar.HOUR_OF_DAY);
            start = String.valueOf(hour) + ":";
            if(hour < 10)
                start = "0" + String.valueOf(hour) + ":";
            int min = c.get(Calendar.MINUTE);
            start += min < 10 ? "0" + String.valueOf(min) : min;
            c.setTimeInMillis(orario.getEnd_time());
            hour = c.get(Calendar.HOUR_OF_DAY);
            end = String.valueOf(hour) + ":";
            if(hour < 10)
                end = "0" + String.valueOf(hour) + ":";
            min = c.get(Calendar.MINUTE);
            end += min < 10 ? "0" + String.valueOf(min) : min;
            String orari = start + "-" + end + "\n";
            orari += orario.getGiorniRipetizioni(getActivity()).toLowerCase() + "\n";
            orari += orario.getMesiRipetizioni(getActivity()).toLowerCase();
            return orario.getIllimitato() > 0 ? getActivity().getResources().getString(R.string.illimitato).toLowerCase() : orari;
        }
        else if(act.gruppo.getOrari().size() == 0){
            return "";
        }
        else return act.gruppo.getOrari().size() + " " + getActivity().getResources().getString(R.string.fasce_orarie);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_condividi_invito:
                act.condividiInvito();
                break;
            // The name page opens only for masters. For other users the tap does nothing and
            // leaves click unchanged.
            case R.id.layout_sommario:
            case R.id.text_nome:
            case R.id.layout_nome:
                if(act.gruppo.isMaster()) {
                    if (click) {
                        act.displayView(0);
                    }
                    click = false;
                }
                break;
            // The schedule page opens for every user, matching the icon that onCreateView always
            // makes visible on this row.
            case R.id.text_orari:
            case R.id.layout_orari:
                if (click) {
                    act.displayView(1);
                }
                // Clearing click even when it is already false means later taps cannot call
                // displayView again until onResume.
                click = false;
                break;
            case R.id.text_utenti:
            case R.id.layout_utenti:
                // The user list page is for masters only, like the name page.
                if (act.gruppo.isMaster()) {
                    if (click) {
                        act.displayView(2);
                    }
                    click = false;
                }
                break;
        }
    }
}
