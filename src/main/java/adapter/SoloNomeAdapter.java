/*
 * Shows one name per row for a mixed list of automations and groups. Each element's name comes
 * from its own getter, and a placeholder string replaces any empty name.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Automazione;
import entita.Gruppo;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class SoloNomeAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Object> automazioni;
	ImageLoader loader;
	DisplayImageOptions options;

	public SoloNomeAdapter(Context context, ArrayList<Object> automazioni) {
		this.context = context;
		this.automazioni = automazioni;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		options = ((MyApplication) context.getApplicationContext()).imageOptions;
	}

	@Override
	public int getCount() {
		return automazioni.size();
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
		// Every row uses the same layout, so a recycled view is reused as it is and only its text
		// is replaced.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_only_text, null);
		}

		try {
			Object automazione = automazioni.get(position);
			String automazioneName;
			// Anything that is not an Automazione is treated as a Gruppo. Any other type makes the
			// cast throw, which is caught below, and the row is then returned without new text.
			if(automazione instanceof Automazione)
				automazioneName = ((Automazione) automazione).getName();
			else
				automazioneName = ((Gruppo) automazione).getNome();
			
			MyTextView textView = (MyTextView) convertView.findViewById(R.id.text);
			
			// An empty name (length 0) shows the no-name automation string instead of a blank row,
			// for groups as well.
			if (automazioneName.length() == 0)
				textView.setText(context.getString(R.string.no_name_automation));
			else
				textView.setText(automazioneName);

		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
