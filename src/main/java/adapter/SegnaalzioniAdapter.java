/*
 * Fills a list with report cards, one for each entry of the given list. Each card shows the text
 * the report builds from its key and its creation date. The list view reuses rows, so each call
 * looks the text views up again and rewrites them. The item id is simply the position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Segnalazione;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class SegnaalzioniAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Segnalazione> segnalazioni;
	ImageLoader loader;
	DisplayImageOptions options;

	public SegnaalzioniAdapter(Context context,
			ArrayList<Segnalazione> segnalazioni) {
		this.context = context;
		this.segnalazioni = segnalazioni;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		options = ((MyApplication) context.getApplicationContext()).imageOptionsAutomazioni;
	}

	@Override
	public int getCount() {
		return segnalazioni.size();
	}

	@Override
	public Object getItem(int i) {
		return segnalazioni.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the root's layout parameters in the layout file are
			// not applied against a parent at this point.
			view = inflater.inflate(R.layout.item_segnalazione_card, null);
			holder.text_text = (MyTextView) view.findViewById(R.id.text_nome);
			holder.text_key = (MyTextView) view.findViewById(R.id.text_key);
			holder.text_data = (MyTextView) view.findViewById(R.id.text_data);
		} else {
			// A fresh holder is built on each call and never stored as a tag, so both branches
			// repeat the same findViewById lookups.
			holder = new ViewHolder();
			view = convertView;
			holder.text_text = (MyTextView) convertView.findViewById(R.id.text_nome);
			holder.text_key = (MyTextView) convertView.findViewById(R.id.text_key);
			holder.text_data = (MyTextView) convertView.findViewById(R.id.text_data);
		}
		
		Segnalazione segnalazione = segnalazioni.get(position);
		// Only the name and date views are written for each report.
		holder.text_text.setText(segnalazione.getTextByKey(context));
		holder.text_data.setText(segnalazione.getCreatedAt());
		return view;
	}

	class ViewHolder {
		MyTextView text_text;
		MyTextView text_key;
		MyTextView text_data;
	}

}
