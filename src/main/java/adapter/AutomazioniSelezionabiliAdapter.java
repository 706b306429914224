/*
 * Lists automations by name for picking, showing a round marker only on those whose
 * isSelezionata() is true. The marker reflects each object's flag at the moment getView runs, so a
 * change to the flag shows only once the list is redrawn.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Automazione;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class AutomazioniSelezionabiliAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	ArrayList<Automazione> automazioni;
	ImageLoader loader;
	DisplayImageOptions options;

	public AutomazioniSelezionabiliAdapter(Context context, ArrayList<Automazione> automazioni) {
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
	public View getView(int position, View view, ViewGroup container) {
		if (view == null)
			view = inflater.inflate(R.layout.item_only_text_selezionabile_white, null);
		Automazione automazione = automazioni.get(position);

		MyTextView text = (MyTextView) view.findViewById(R.id.text);
		ImageView round = (ImageView) view.findViewById(R.id.round);
		// Every row sets the marker's visibility in both branches, so a recycled row never keeps
		// the previous automation's marker state.
		if (automazione.isSelezionata()) {
			round.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so names line up whether or not
			// the row is selected.
			round.setVisibility(View.INVISIBLE);
		}

		((GradientDrawable) round.getBackground()).setColor(context.getResources().getColor(R.color.coloreActionBar));

		text.setText(automazione.getName());
		return view;
	}
}
