/*
 * Lists reports under sticky month headers by implementing StickyListHeadersAdapter alongside
 * BaseAdapter. Each row shows the report's key-derived text, its creation date and an automation
 * label computed for the user that the constructor reads from preferences. The header library asks
 * getHeaderId for each position and builds each section header through getHeaderView. Rows with
 * equal ids form one section only when they sit next to each other, so reports of the same month
 * must be adjacent in the list.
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
import entita.Utente;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;
import model.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SegnalazioniAdapterSection extends BaseAdapter implements StickyListHeadersAdapter {

	Context context;
	LayoutInflater inflater;
	ArrayList<Segnalazione> segnalazioni;
	ImageLoader loader;
	DisplayImageOptions options;
	Utente utente;

	public SegnalazioniAdapterSection(Context context,
			ArrayList<Segnalazione> segnalazioni) {
		this.context = context;
		this.segnalazioni = segnalazioni;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		options = ((MyApplication) context.getApplicationContext()).imageOptionsAutomazioni;
		// The user is loaded once here, so a user saved to preferences after construction is not
		// seen until a new adapter is created.
		utente = Utils.getObjectFromPrefs(context, Utente.class);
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
		View view = null;
		if (convertView == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.item_segnalazione, null);
			holder.text_text = (MyTextView) view.findViewById(R.id.text_nome);
			holder.text_data = (MyTextView) view.findViewById(R.id.text_data);
			holder.text_key = (MyTextView) view.findViewById(R.id.text_key);
		} else {
			holder = new ViewHolder();
			view = convertView;
			holder.text_text = (MyTextView) convertView.findViewById(R.id.text_nome);
			holder.text_data = (MyTextView) convertView.findViewById(R.id.text_data);
			holder.text_key = (MyTextView) convertView.findViewById(R.id.text_key);
		}

		Segnalazione segnalazione = segnalazioni.get(position);
		// A null entry is skipped, so nothing is written to that row.
		if(segnalazione!=null){
			holder.text_text.setText(segnalazione.getTextByKey(context));
			holder.text_data.setText(segnalazione.getCreatedAt());
			// The automation label depends on the stored user, which is passed in on every bind.
			holder.text_key.setText(segnalazione.getAutomation(utente));
		}
		
		return view;
	}

	@Override
	public View getHeaderView(int arg0, View view, ViewGroup parent) {
		HeaderViewHolder holder;
		if (view == null) {
			holder = new HeaderViewHolder();
			// Inflated against the parent without attaching, so the header gets the parent's
			// layout parameters while the library adds it itself. The holder is kept as the tag so
			// reused headers skip the lookup.
			view = inflater.inflate(R.layout.item_log_header, parent, false);
			holder.text = (MyTextView) view.findViewById(R.id.text_nome_automazione);
			view.setTag(holder);
		} else {
			holder = (HeaderViewHolder) view.getTag();
		}

		Segnalazione segnalazione = segnalazioni.get(arg0);

		holder.text.setText(segnalazione.getMeseName());
		return view;
	}

	@Override
	public long getHeaderId(int arg0) {
		// The month number is the section key. For example, two adjacent reports that both return
		// 3 share one header, and a following report that returns 4 starts a new one.
		return segnalazioni.get(arg0).getMeseInt();
	}
	
	class ViewHolder {
		MyTextView text_text;
		MyTextView text_key;
		MyTextView text_data;
	}

	class HeaderViewHolder {
		MyTextView text;
	}

}
