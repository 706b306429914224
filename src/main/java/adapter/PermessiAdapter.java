/*
 * Lists groups by name in a single-text row, using the no_name_group string when the name is
 * empty. The list is typed as Object, so each element is cast to Gruppo while binding.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Gruppo;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class PermessiAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;

    ArrayList<Object> gruppi;

    ImageLoader loader;
    DisplayImageOptions options;

    public PermessiAdapter(Context con, ArrayList<Object> p) {
        this.context = con;
        this.gruppi = p;
        inflater = LayoutInflater.from(con);
        loader = ImageLoader.getInstance();
        options = ((MyApplication) con.getApplicationContext()).imageOptions;

    }

    @Override
    public int getCount() {
        return gruppi.size();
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
            convertView = inflater.inflate(R.layout.item_only_text, null);
        }
        try {
            // A non-Gruppo element throws ClassCastException here, which is caught and printed.
            // The row then comes back without its text set, so a recycled row keeps its previous
            // text.
            Gruppo gruppo = (Gruppo) gruppi.get(position);
            String group_name = "";
            // A null element passes the cast but fails instanceof, so group_name stays empty and
            // the no-name text is shown.
            if (gruppo instanceof Gruppo) {
                group_name = gruppo.getNome();
            }
            MyTextView text = (MyTextView) convertView.findViewById(R.id.text);
            // A null name from getNome throws NullPointerException at length(), which the
            // ClassCastException handler does not catch.
            if (group_name.length() == 0) {
                text.setText(context.getString(R.string.no_name_group));
            } else {
                text.setText(group_name);
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        return convertView;
    }

}
