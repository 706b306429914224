/*
 * Fills a list row for each automation: its image through the shared image loader, an
 * online/offline badge, a master/slave label, the name and log, and a status line. The status
 * comes from the last report when there is one. Otherwise it comes from the last command's code or
 * the stored state text. The adapter also implements the MQTT topic listener, but an arriving
 * message is only logged.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Automazione;
import entita.LastReport;

import interfacce.ListenerTopicMqtt;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import model.MyTextView;
import model.Utils;

public class AutomazioniAdapter extends BaseAdapter implements ListenerTopicMqtt {
	LayoutInflater inflater;
	Context context;
	ArrayList<Automazione> automazioni;
	ArrayList<Automazione> automazioniIniziali;
	ImageLoader loader;
	DisplayImageOptions options;
	
	public AutomazioniAdapter(Context context, ArrayList<Automazione> automazioni){
		this.context = context;
		this.automazioni = automazioni;
		// Both fields are set to the same list reference, so a change made through one is visible
		// through the other.
		this.automazioniIniziali = automazioni;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		// Image options are read from the application object, so the context must belong to an app
		// whose application class is MyApplication, or this cast throws.
		options = ((MyApplication) context.getApplicationContext()).imageOptionsAutomazioni;
	}
	
	
	@Override
	public int getCount() {
		// The row count follows the list's current size, so after the list changes,
		// notifyDataSetChanged must be called for the view to catch up.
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
		// A recycled row is reused as it is. Every image and text below is set on each call, in
		// every branch, so content from the previous automation is overwritten.
		if (view == null)
			view = inflater.inflate(R.layout.item_automazioni, null);
		Automazione automazione = automazioni.get(position);

		View imageViewStato = view.findViewById(R.id.image_tipo_automazione);
		MyTextView imageTextStato = (MyTextView) view.findViewById(R.id.image_tipo_automazione_status);
		MyTextView view_tipo_automazioni = (MyTextView) view.findViewById(R.id.image_tipo_automazione_label);
		MyTextView text_nome_automazione = (MyTextView) view.findViewById(R.id.text_nome_automazione);
		MyTextView text_stato_automazione = (MyTextView) view.findViewById(R.id.text_stato_automazione);
		MyTextView text_log_automazione = (MyTextView) view.findViewById(R.id.text_log_automazione);
		ImageView image_automazione = (ImageView) view.findViewById(R.id.image_automazione);

		// An OutOfMemoryError raised while starting the image load is logged instead of ending the
		// app, and the rest of the row is still filled in.
		try {
			loader.displayImage(automazione.getImage(context), image_automazione, options);
		} catch (OutOfMemoryError exception) {
			Log.e("AutomazioniAdapter", exception.getMessage());
		}

		if (automazione.getOnline()) {
			imageViewStato.setBackground(context.getResources().getDrawable(R.drawable.circle_colored_green));
			imageTextStato.setText(context.getResources().getString(R.string.online));
		}
		else {
			imageViewStato.setBackground(context.getResources().getDrawable(R.drawable.circle_colored_red));
			imageTextStato.setText(context.getResources().getString(R.string.offline));
		}

		if (automazione.isMaster())
			view_tipo_automazioni.setText(context.getResources().getText(R.string.master));
		else
			view_tipo_automazioni.setText(context.getResources().getText(R.string.slave));

		text_nome_automazione.setText(automazione.getName());

		// This log text is replaced further down by the report's formatted date when a last report
		// with a non-null date exists.
		text_log_automazione.setText(automazione.getLog());

		if (automazione.getLastReport() != null){
			LastReport lastReport = automazione.getLastReport();
			int type = lastReport.getType();
			int highByte = lastReport.getHighByte();
			int midByte = lastReport.getMidByte();
			int lowByte =lastReport.getLowByte();
			int family = lastReport.getFamily();
			Date date = lastReport.getDate();

			// The status is derived from the report type plus the high and mid byte, then turned
			// into display text using the mid and high byte again.
			model.StatusAutomation status = Utils.calculateStatus(type, highByte, midByte);
			String statusToShow = Utils.convertStatusToString(status, midByte, highByte, context);
			text_stato_automazione.setText(statusToShow);

			// The pattern gives two-digit day, month, hours (24-hour) and minutes with a
			// four-digit year, in the device's default locale and time zone.
			SimpleDateFormat inputDate = new SimpleDateFormat("dd/MM/yyyy HH:mm");

			if(date!=null) {
				text_log_automazione.setText(inputDate.format(date));
			}
		}else {
			// If the command code maps to the "unknown" string, the stored state text is shown
			// instead. With neither a report nor a command, the status view is left empty.
			if (automazione.getLastCommand()!=null && Utils.convertCommandToString(automazione.getLastCommand().getCode(), context).equals(context.getResources().getString(R.string.sconosciuto))){
				text_stato_automazione.setText(automazione.getStato());
			}else if(automazione.getLastCommand()!=null){
				text_stato_automazione.setText(Utils.convertCommandToString(automazione.getLastCommand().getCode(), context));
			}else{
				text_stato_automazione.setText("");
			}
		}

		return view;
	}

	@Override
	public void messageArrived(String message, String topic) {
		Log.d("messageAr AutAdapter",message);
		
	}

}
