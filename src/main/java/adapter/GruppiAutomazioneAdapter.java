/*
 * Fills a list with one row per group from the list handed in, showing the group's name, a member
 * count with singular or plural wording, a fixed expiry label, a circle tinted with the group's
 * color string and a glyph chosen by the group's master flag. The list is held by reference, so a
 * caller that changes it must call notifyDataSetChanged for the rows to follow. Rows are reused
 * when the list view passes one back, and every field is rewritten on each bind so no stale value
 * carries over.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Gruppo;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class GruppiAutomazioneAdapter extends BaseAdapter {
    ImageLoader loader;
    DisplayImageOptions options;
    LayoutInflater inflater;
    Context context;

    ArrayList<Gruppo> gruppi;

    public GruppiAutomazioneAdapter(Context con, ArrayList<Gruppo> listPlateau) {

        inflater = LayoutInflater.from(con);
        loader = ImageLoader.getInstance();
        context = con;
        options = ((MyApplication) con.getApplicationContext()).imageOptions;
        gruppi = listPlateau;
    }

    @Override
    public int getCount() {
        // The row count is the shared list's size at the moment the list view asks.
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
    public View getView(final int position, View convertView, final ViewGroup container) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is given; with a null parent the layout
            // root's own layout params are not applied.
            convertView = inflater.inflate(R.layout.item_permessi_automazione, null);
        }
        final Gruppo gruppo = gruppi.get(position);
        ImageView roundImage = (ImageView) convertView.findViewById(R.id.image_round);


        MyTextView nomePermesso = (MyTextView) convertView.findViewById(R.id.text_nome_permesso);
        MyTextView scadenzaPermesso = (MyTextView) convertView.findViewById(R.id.text_scadenza_permesso);
        MyTextView text_numero_membri = (MyTextView) convertView.findViewById(R.id.text_num_membri);
        MyTextView text_settings = (MyTextView) convertView.findViewById(R.id.text_settings);

        roundImage.setBackgroundColor(Color.parseColor(gruppo.getColor()));

        nomePermesso.setText(gruppo.getNome());
        // Exactly one member selects the singular string, while zero or two or more select the
        // plural: 1 gives "1 " plus the singular word, and 0 or 3 give "0 " or "3 " plus the
        // plural.
        if(gruppo.getPersone().size() == 1) {
            text_numero_membri.setText(gruppo.getPersone().size() + " " + context.getResources().getString(R.string.membro));
        } else {
            text_numero_membri.setText(gruppo.getPersone().size() + " " + context.getResources().getString(R.string.membri));
        }
        scadenzaPermesso.setText(context.getResources().getString(R.string.scadenza_permesso));

        /**CAMBIA COLORE CERCHIO*/
        roundImage.setBackgroundResource(R.drawable.round_action_bar);
        // The cast holds only while round_action_bar resolves to a GradientDrawable; any other
        // drawable type there would throw ClassCastException.
        GradientDrawable gDrawable = (GradientDrawable) roundImage.getBackground();
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
        // getColor must return a form such as #RRGGBB or #AARRGGBB.
        gDrawable.setColor(Color.parseColor(gruppo.getColor()));

        // Master groups show the settings string and all other groups show the visible one.
        if (gruppo.isMaster()){
            text_settings.setText(R.string.fontello_settings_permesso);
        } else {
            text_settings.setText(R.string.fontello_visible);
        }

        return convertView;
    }

}
