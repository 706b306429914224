/*
 * Shows the names of permission groups, one per row, and falls back to a no-name permission string
 * when a group's name is empty.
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

public class SoloNomePermessiAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Object> permessi;
	ImageLoader loader;
	DisplayImageOptions options;
	
	

	public SoloNomePermessiAdapter(Context context, ArrayList<Object> permessi) {
		this.context = context;
		this.permessi = permessi;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		options = ((MyApplication) context.getApplicationContext()).imageOptions;
	}

	@Override
	public int getCount() {
		return permessi.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_only_text, null);
		}
		
		// Every element must be a Gruppo. The list is typed as Object, but this cast has no guard,
		// so any other type throws ClassCastException out of getView.
		Gruppo gruppo = (Gruppo) permessi.get(position);
        MyTextView textView = (MyTextView) convertView.findViewById(R.id.text);

        // Both branches set the text, so a recycled row never keeps the previous group's name.
        if(gruppo.getNome().length() == 0){
            textView.setText(context.getString(R.string.no_name_permission));
        }
        else{
            textView.setText(gruppo.getNome());
        }

		
		return convertView;
	}

}
