/*
 * Shows a list of people as selectable rows, each with the person's first and last name and a
 * round marker that appears only when the person is selected. The adapter reads the list it was
 * given directly, so changes to that list or to a person's selected flag show up once the list
 * view redraws.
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

import entita.Persona;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class PersoneSelezionabiliAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Persona> persone;
	ImageLoader loader;
	DisplayImageOptions options;

	public PersoneSelezionabiliAdapter(Context context,
			ArrayList<Persona> persone) {
		this.context = context;
		this.persone = persone;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		options = ((MyApplication) context.getApplicationContext()).imageOptions;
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
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		// A row is inflated once and then reused by the list, so every step below rewrites the
		// row's content and a recycled row carries nothing over from its previous person.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_only_text_selezionabile,
					null);
		}

		Persona persona = persone.get(position);
		
		MyTextView textView = (MyTextView) convertView.findViewById(R.id.text);
		textView.setText(persona.getNome() + " " + persona.getCognome());

		ImageView round = (ImageView) convertView.findViewById(R.id.round);
		// INVISIBLE instead of GONE keeps the marker's space, so names stay aligned. Both branches
		// are needed because a reused row may still show the previous person's state.
		if (persona.isSelezionata())
			round.setVisibility(View.VISIBLE);
		else
			round.setVisibility(View.INVISIBLE);
		// The marker's background in the layout must be a GradientDrawable, or this cast throws
		// ClassCastException.
		GradientDrawable bgShape = (GradientDrawable) round.getBackground();
		bgShape.setColor(context.getResources().getColor(R.color.coloreActionBar));

		return convertView;
	}

}
