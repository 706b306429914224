/*
 * Lists people by full name, each row holding a nested grid that is given the number of automation
 * ids the person has. Tapping a row passes the person to the hosting fragment when it is a
 * UtentiFragment; with any other host, the tap does nothing. The list is held by reference, so it
 * changes along with the caller's list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Persona;

import fragment.UtentiFragment;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class PersoneAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;

    ArrayList<Persona> persone;

    Fragment fragment;

    ImageLoader loader;
    DisplayImageOptions options;

    public PersoneAdapter(Context con, ArrayList<Persona> persone, Fragment fr) {
        this.context = con;
        this.persone = persone;
        this.fragment = fr;

        inflater = LayoutInflater.from(con);
        loader = ImageLoader.getInstance();
        options = ((MyApplication) con.getApplicationContext()).imageOptions;

    }

    @Override
    public int getCount() {
        return persone.size();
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
    public View getView(final int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_persona, null);
        }

        final Persona p = persone.get(position);

        MyTextView nome = (MyTextView)convertView.findViewById(R.id.text_persona);
        GridView grid = (GridView)convertView.findViewById(R.id.grid);

        nome.setText(p.getNome() + " " + p.getCognome());

        // A new GridCircleAdapter is built on each bind from the length of getId_automazioni, so
        // three ids pass 3; a null array would throw NullPointerException here.
        grid.setAdapter(new GridCircleAdapter(context, p.getId_automazioni().length));

        // The listener is reset on each bind, so a recycled row reports the person now at this
        // position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment instanceof UtentiFragment) {
                    ((UtentiFragment) fragment).onClickItem(p);
                }
            }
        });
        return convertView;
    }

}
