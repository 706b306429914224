/*
 * Shows one row per group with a color stripe, the group's name, its member count with a singular
 * or plural label, the name of its automation, a fixed expiry label, and an icon glyph chosen by
 * whether the group is master. Rows come straight from the list in getView; getItem is null and
 * every id is 0.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Gruppo;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class GruppiAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;
    ArrayList<Gruppo> gruppi;
    ImageLoader loader;
    DisplayImageOptions options;


    public GruppiAdapter(Context context, ArrayList<Gruppo> gruppi) {
        this.context=context;
        this.gruppi=gruppi;
        inflater=LayoutInflater.from(context);
        loader=ImageLoader.getInstance();
        options=((MyApplication) context.getApplicationContext()).imageOptions;

    }


    @Override
    public int getCount() {
        return gruppi.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view;
        if(convertView==null){
            // The row is inflated without a parent, and recycled views are used again as they are.
            view=inflater.inflate(R.layout.item_permessi,null);
        }else{
            view=convertView;
        }

        Gruppo gruppo=gruppi.get(i);

        LinearLayout layoutColor=(LinearLayout)view.findViewById(R.id.layout_color_permesso);
        MyTextView nomePermesso=(MyTextView)view.findViewById(R.id.text_nome_permesso);
        MyTextView numPersone=(MyTextView)view.findViewById(R.id.text_num_membri);
        MyTextView  automazione=(MyTextView)view.findViewById(R.id.text_nome_automazione);
        MyTextView  scadenza=(MyTextView)view.findViewById(R.id.text_scadenza_permesso);
        MyTextView  setting=(MyTextView)view.findViewById(R.id.text_settings);

        // Color.parseColor throws IllegalArgumentException when the group's color string is not a
        // color format it accepts.
        layoutColor.setBackgroundColor(Color.parseColor(gruppo.getColor()));
        nomePermesso.setText(gruppo.getNome());
        // Exactly one member takes the singular label; 0 or 2 and more take the plural, for
        // example "3" followed by the plural string.
        if(gruppo.getPersone().size()==1)
            numPersone.setText(gruppo.getPersone().size()+" "+context.getResources().getString(R.string.membro));
        else
            numPersone.setText(gruppo.getPersone().size()+" "+context.getResources().getString(R.string.membri));
        // When the group has no automation, this text is cleared.
        if(gruppo.getAutomazione()!=null)
            automazione.setText(gruppo.getAutomazione().getName());
        else
            automazione.setText("");
        // Every row shows the same label here; nothing from the group is added to it.
        scadenza.setText(context.getResources().getString(R.string.scadenza_permesso));
        // Master groups show the settings glyph and others show the visible glyph.
        if(gruppo.isMaster())
            setting.setText(R.string.fontello_settings_permesso);
        else
            setting.setText(R.string.fontello_visible);



        return view;

    }
}
