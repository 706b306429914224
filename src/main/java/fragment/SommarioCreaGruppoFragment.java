/*
 * Fills a group summary screen from the gruppo object held by the hosting CreaGruppoActivity.
 * onCreateView inflates the layout and sets the background colour, name, schedule text and member
 * list. getTextOrari turns the group's schedules into one display string. The share-invite button
 * hands off to the activity's condividiInvito. onResume re-tags the activity's right toolbar text.
 */
package fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import entita.Orario;
import entita.Persona;

import it.valvabex.mykinggate.CreaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.Calendar;

import model.MyButton;
import model.MyTextView;

public class SommarioCreaGruppoFragment extends Fragment implements View.OnClickListener {
    /**
     * This is the host activity, cast in onCreateView. getTextOrari and onClick read its gruppo,
     * so they rely on onCreateView having already run.
     */
    CreaGruppoActivity act;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sommario_crea_gruppo,null);
        act = (CreaGruppoActivity) getActivity();
        LinearLayout layout_group = root.findViewById(R.id.layout_sommario);
        MyTextView name = root.findViewById(R.id.text_nome);
        MyTextView orari = root.findViewById(R.id.text_orari);
        MyTextView persone = root.findViewById(R.id.text_utenti);
        MyButton button = root.findViewById(R.id.button_condividi_invito);
        // getColor must return a string that Color.parseColor accepts, such as "#RRGGBB";
        // otherwise parseColor throws IllegalArgumentException.
        layout_group.setBackgroundColor(Color.parseColor(act.gruppo.getColor()));
        name.setText(act.gruppo.getNome());
        orari.setText(getTextOrari());
        button.setOnClickListener(this);

        // Each person becomes one "nome cognome" line, so the text ends with a newline, and an
        // empty list leaves the field blank.
        String text_persone = "";
        for(Persona persona : act.gruppo.getPersone()) {
            text_persone += persona.getNome() + " " +  persona.getCognome() + "\n";
        }
        persone.setText(text_persone);
        return root;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The tag is set to 4 every time this page returns to the foreground, not only when it is
        // first created.
        act.text_right.setTag(4);
    }
    private String getTextOrari(){
        // One schedule is spelled out in full, none gives an empty string, and two or more give
        // only a count: three schedules give "3 " followed by the fasce_orarie string.
        if(act.gruppo.getOrari().size() == 1) {
            Orario orario = act.gruppo.getOrari().get(0);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(orario.getStart_time());
            String start,end;
            int hour = c.get(Calendar.HOUR_OF_DAY);
            // Hours and minutes are zero-padded by hand. A start at 9:05 gives hour 9, so "09:",
            // and minute 5, so "05", producing "09:05". A start at 14:30 stays "14:30".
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
            // The time range and repetition lines are built even when getIllimitato() is positive,
            // but in that case only the lowercased illimitato string is returned.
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
        }
    }
}
