package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

/**
 * Lista delle reti Wi-Fi (SSID) trovate durante la ricerca delle automazioni. Tiene la lista del
 * chiamante, che la riempie e poi chiama notifyDataSetChanged.
 */
public class WiFiAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<String> reti;

	public WiFiAdapter(Context context, ArrayList<String> reti) {
		this.context = context;
		this.reti = reti;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return reti.size();
	}

	@Override
	public Object getItem(int position) {
		return reti.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_only_text, parent, false);
		}

		MyTextView textView = (MyTextView) convertView.findViewById(R.id.text);
		textView.setText(reti.get(position));

		return convertView;
	}

}
