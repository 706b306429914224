/*
 * Lists time slots, each shown either as a start-end range with repeat days and months or as a
 * single unlimited label, with a delete control. Whether delete is shown is fixed at construction
 * from the master flag of the group held by the hosting fragment, when the fragment is one of two
 * known types; with any other fragment it stays visible. Delete changes different state for each
 * host: for one type it changes the group's slots and the fragment's label, and for the other it
 * changes the fragment's own list and refreshes this adapter.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Orario;

import fragment.ModificaOrarioGruppoFragment;
import fragment.ScegliOrarioGruppoFragment;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.Calendar;

import model.MyTextView;

public class OrariSoloNomeAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;

    ArrayList<Orario> orari;

    ImageLoader loader;
    DisplayImageOptions options;

    Fragment fragment;

    /**
     * Defaults to true, so hosts of neither known type keep delete enabled.
     */
    boolean delete = true;

    public OrariSoloNomeAdapter(Context con, ArrayList<Orario> orari, Fragment fr) {
        this.context   = con;
        this.orari     = orari;
        inflater        = LayoutInflater.from(con);
        loader          = ImageLoader.getInstance();
        options         = ((MyApplication) con.getApplicationContext()).imageOptions;
        this.fragment   = fr;

        // act.gruppo is read once here, so a later change to the group's master flag is not
        // reflected until the adapter is rebuilt.
        if(fragment instanceof ScegliOrarioGruppoFragment){
            delete = ((ScegliOrarioGruppoFragment)fragment).act.gruppo.isMaster();
        } else if(fragment instanceof ModificaOrarioGruppoFragment){
            delete = ((ModificaOrarioGruppoFragment)fragment).act.gruppo.isMaster();
        }
    }

    @Override
    public int getCount() {
        return orari.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup container) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_orario, null);
        }

        final Orario orario = orari.get(position);

        MyTextView ora      = (MyTextView) convertView.findViewById(R.id.text_ora);
        MyTextView giorni   = (MyTextView) convertView.findViewById(R.id.text_giorni);
        MyTextView mesi     = (MyTextView) convertView.findViewById(R.id.text_mesi);
        MyTextView tv_delete= (MyTextView) convertView.findViewById(R.id.text_delete);

        // Start and end are read as epoch milliseconds in the device's default time zone, so the
        // shown hours follow the phone's zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(orario.getStart_time());
        int orastart = cal.get(Calendar.HOUR_OF_DAY);

        // Hours and minutes are zero-padded to two digits: a start of 9h 5m and an end of 14h 30m
        // give 09:05-14:30.
        String orario_text=""+orastart+":";
        if(orastart < 10){
            orario_text=""+"0"+orastart+":";
        }
        int minutostart = cal.get(Calendar.MINUTE);
        if (minutostart < 10) {
            orario_text = orario_text + "0" + minutostart;
        } else {
            orario_text = orario_text + minutostart;
        }


        cal.setTimeInMillis(orario.getEnd_time());
        int oraend = cal.get(Calendar.HOUR_OF_DAY);
        String orarioend_text = "" + oraend + ":";
        if(oraend<10){
            orarioend_text=""+"0"+oraend+":";
        }
        int minend = cal.get(Calendar.MINUTE);
        if (minend < 10) {
            orarioend_text = orarioend_text + "0" + minend;
        } else {
            orarioend_text = orarioend_text + minend;
        }

        orario_text+="-"+orarioend_text;

        ora.setText(orario_text);

        giorni.setText(orario.getGiorniRipetizioni(context));
        mesi.setText(orario.getMesiRipetizioni(context));
        // Any positive getIllimitato value replaces the range with the unlimited text and blanks
        // days and months; zero or a negative value keeps the computed text.
        if(orario.getIllimitato() > 0){
            ora.setText(context.getResources().getString(R.string.illimitato));
            giorni.setText("");
            mesi.setText("");
        }

        // Visibility is set on every bind because the row may be a recycled one.
        if(delete){
            tv_delete.setVisibility(View.VISIBLE);
        } else {
            tv_delete.setVisibility(View.GONE);
        }

        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For ScegliOrarioGruppoFragment, the slot is removed from the group and the
                // fragment refreshes its label, with no notifyDataSetChanged here. For
                // ModificaOrarioGruppoFragment, the fragment's orari list is changed and this
                // adapter is refreshed, which shows the removal here only if that list is the one
                // this adapter holds.
                if (fragment instanceof ScegliOrarioGruppoFragment) {
                    ((ScegliOrarioGruppoFragment) fragment).act.gruppo.removeOrario(orario);
                    ((ScegliOrarioGruppoFragment) fragment).updateOrarioLabel();
                } else if (fragment instanceof ModificaOrarioGruppoFragment) {
                    ((ModificaOrarioGruppoFragment) fragment).orari.remove(orario);
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

}
