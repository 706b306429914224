/*
 * Shows, for each automation, its name and two coupon counts taken from its coupon status: current
 * users and available users. Rows whose available count is zero or below are disabled.
 * updateCoupons puts a new status on one automation and redraws the list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.AutomationCouponStatus;
import entita.Automazione;
import entita.Gruppo;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;

public class AutomazioniCouponAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	ArrayList<Object> automazioni;
	ImageLoader loader;
	DisplayImageOptions options;

	public AutomazioniCouponAdapter(Context context, ArrayList<Object> automazioni) {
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
			view = inflater.inflate(R.layout.automation_coupon_row, null);
		// Every item is cast to Automazione here, so the list must hold only Automazione objects
		// or a ClassCastException is thrown.
		Automazione automazione = (Automazione) automazioni.get(position);
		String nome = "";

		if (automazione instanceof Automazione) {
			nome = ((Automazione) automazione).getName();
		} else {
			nome = ((Gruppo) (Object) automazione).getNome();
		}

		MyTextView text = (MyTextView) view.findViewById(R.id.text);
		MyTextView user_automation = (MyTextView) view.findViewById(R.id.user_automation);
		MyTextView max_coupon = (MyTextView) view.findViewById(R.id.max_coupon);

		// An empty name falls back to the generic no-name string.
		if (nome.length() == 0) {
			text.setText(context.getString(R.string.no_name_automation));
		} else {
			text.setText(nome);
		}
		Automazione aut = (Automazione) automazione;
		// With no coupon status, the two count fields keep whatever text the layout or a recycled
		// row already had.
		if (aut.getAutomationCouponStatus() != null) {
			user_automation.setText(String.valueOf(aut.getAutomationCouponStatus().getCurrentUsers()));
			max_coupon.setText(String.valueOf(aut.getAutomationCouponStatus().getAvailableUsers()));
			// A count of 0 or less disables the row view, e.g. 0 available users.
			if (aut.getAutomationCouponStatus().getAvailableUsers() <= 0) {
				view.setEnabled(false);
			}
		}

		return view;
	}

	/**
	 * indexOf relies on Automazione's equals. If auto is not in the list (index -1), nothing
	 * changes and no redraw happens. Otherwise the stored element gets the new status, and
	 * notifyDataSetChanged makes getView redraw the counts.
	 */
	public void updateCoupons(AutomationCouponStatus item, Automazione auto) {
		int position = automazioni.indexOf(auto);
		if (position > -1) {
			((Automazione) automazioni.get(position)).setAutomationCouponStatus(item);
			notifyDataSetChanged();
		}
	}
}
