/*
 * Shows a fixed palette of ten colors as circles and marks the selected one with a black ring
 * drawn on top. setSelezionato stores the position and redraws the grid, and getColoreSelezionato
 * returns its hex string, or fully transparent black when nothing is selected.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.valvabex.mykinggate.R;

public class GridleCircleAdapterColorChange extends BaseAdapter {

    Context context;
    /**
     * Cell i shows colors[i]; each value must be a format Color.parseColor accepts.
     */
    public String colors[]={"#FC5722","#FDB74D","#FED54F","#CDDC39","#8BC34A","#4CAF50","#169688","#26C6DA","#29B6F6","#3F51B5"};
    /**
     * -1 means no selection; getView and getColoreSelezionato test for it.
     */
    int selezionato=-1;
    public GridleCircleAdapterColorChange(Context context) {
        this.context=context;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every cell has id 10.
        return 10;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view;
        if(convertView==null){
            // New cells have the color circle as child 0 and the selection ring as child 1; the
            // lookups below depend on that order.
            RelativeLayout contener=new RelativeLayout(context);
            final int size=context.getResources().getDimensionPixelOffset(R.dimen.size_text_xxlarge);
            contener.setLayoutParams(new AbsListView.LayoutParams(size,size));
            final ImageView colore=new ImageView(context);
            colore.setLayoutParams(new RelativeLayout.LayoutParams(size,size));
            colore.setBackgroundResource(R.drawable.round_action_bar);
            contener.addView(colore);

            final ImageView scelto=new ImageView(context);
            scelto.setLayoutParams(new RelativeLayout.LayoutParams(size,size));
            scelto.setBackgroundResource(R.drawable.round_bordo_nero);
            contener.addView(scelto);

            view=contener;
        }else{
            view=convertView;
        }

        ImageView scelto=(ImageView)((RelativeLayout) view).getChildAt(1);
        ImageView colore=(ImageView)((RelativeLayout) view).getChildAt(0);

        // The color is applied on every call, so a recycled cell takes on the color of its new
        // position.
        GradientDrawable gradientDrawable=(GradientDrawable)colore.getBackground();
        gradientDrawable.setColor(Color.parseColor(colors[i]));

        // INVISIBLE hides the ring but keeps its space, so every cell keeps the same size.
        if(selezionato == i){
            scelto.setVisibility(View.VISIBLE);
        }else{
            scelto.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public void setSelezionato(int position){
        selezionato=position;
        // Redrawing moves the ring to the new position.
        notifyDataSetChanged();
    }

    public String getColoreSelezionato(){
        // With alpha 00 this color is fully transparent.
        if(selezionato==-1)
            return "#00000000";
        return colors[selezionato];
    }
}
