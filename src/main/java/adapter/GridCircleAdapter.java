/*
 * Shows num identical circles, each an ImageView sized from size_text_large with the
 * round_action_bar background tinted to coloreActionBar. Cells carry no data: getItem is null and
 * every id is 0.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.valvabex.mykinggate.R;

public class GridCircleAdapter extends BaseAdapter {
    Context context;
    /**
     * The number of cells the grid shows.
     */
    int num;

    public GridCircleAdapter(Context context,int num){
        this.num=num;
        this.context=context;
    }
    @Override
    public int getCount() {
        return num;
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
            // Only new views are built and styled; recycled views are returned as they are, since
            // every cell looks the same.
            final ImageView colore=new ImageView(context);
            final int size=context.getResources().getDimensionPixelOffset(R.dimen.size_text_large);
            colore.setLayoutParams(new AbsListView.LayoutParams(size,size));
            colore.setBackgroundResource(R.drawable.round_action_bar);
            // The cast requires round_action_bar to inflate to a GradientDrawable.
            GradientDrawable bgShape = (GradientDrawable)colore.getBackground();
            bgShape.setColor(context.getResources().getColor(R.color.coloreActionBar));


            view=colore;
        }else{
            view=convertView;
        }
        return view;
    }
}
