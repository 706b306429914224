/*
 * Lets the user build the list of schedules (Orario) of the group held by CreaGruppoActivity,
 * shown in a ListView, or as a placeholder label while the group has none. Tapping the activity's
 * text_right2 starts a new schedule, and tapping a list row edits a clone of that row's schedule.
 * Both paths set current_orario and then call creaDialog, which builds a full-screen dialog of day
 * and month toggles, mode toggles and four time wheels that all write into current_orario. On
 * done, the checked copy is appended to act.gruppo or replaces the opened schedule, and
 * updateOrarioLabel rebuilds the list from the group. A single onClick serves every toggle,
 * choosing the case by view tag or id.
 */
package fragment;

import adapter.OrariSoloNomeAdapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import entita.Orario;

import it.valvabex.mykinggate.CreaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import model.MyTextView;

public class ScegliOrarioGruppoFragment extends Fragment implements OnClickListener{

	public CreaGruppoActivity act;
	MyTextView text_orario;
	/**
	 * Static so that the static nested WheelAdapter can style its items with them; both are
	 * reloaded from assets on every onCreateView.
	 */
	static Typeface tf_light;
	static Typeface tf_bold;
	WheelView wheel_start_time_ore;
	WheelView wheel_start_time_min;
	WheelView wheel_end_time_ore;
	WheelView wheel_end_time_min;
	LinearLayout layout_mesi;
	LinearLayout layout_content;
	MyTextView text_illimitato;
	MyTextView text_solo_una_volta;
	MyTextView text_mensile;
	Dialog dialog;
	/**
	 * The schedule being edited; creaDialog reads it while building its views, so it must be set
	 * before each creaDialog call, and every toggle and wheel listener writes to it.
	 */
	Orario current_orario;
	/**
	 * The schedule of the group opened in the dialog; the dialog edits a copy of it,
	 * current_orario, which replaces it only on done.
	 */
	Orario orario_aperto;
	OrariSoloNomeAdapter adapter;
	ListView lista;
	
	/**
	 * Hour labels "00" to "23", so a wheel position is the hour itself.
	 */
	String[] array_ore=new String[24];
	/**
	 * Quarter-hour labels "00", "15", "30", "45"; wheel position p stands for p*15 minutes.
	 */
	String[] array_minuti=new String[4];
	
	/**
	 * Copy of the group's schedules that backs the list adapter, so a clicked list position
	 * indexes this list directly.
	 */
	ArrayList<Orario> orari=new ArrayList<Orario>();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_orario_gruppo, null);
		act=(CreaGruppoActivity) getActivity();
		tf_light = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeue-Light.otf");
		tf_bold = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeue-Bold.otf");
		text_orario=(MyTextView) view.findViewById(R.id.text_orario);
		lista=(ListView) view.findViewById(R.id.lista);
		
		// base advances by 15 per label; only the first value, 0, is below 10 and gets padded to
		// "00".
		int base=0;
		for(int i=0;i<24;i++)
		{
			String ora=""+i;
			// Zero-pads single digits, e.g. 7 becomes "07".
			if(i<10)
				ora="0"+ora;
			
			array_ore[i]=ora;
		}
		
		for(int i=0;i<4;i++)
		{
			String minuti=""+base;
			
			if(base<10) minuti="0"+minuti;
			
			array_minuti[i]=minuti;
			base+=15;
		}
		
		act.text_right2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh schedule with orario_aperto null makes the done handler append rather
				// than replace.
				current_orario=new Orario();
				orario_aperto=null;
				creaDialog();
				dialog.show();
			}
		});
		
		lista.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				orario_aperto=orari.get(pos);
				// The dialog edits a clone, so closing it without done leaves the listed schedule
				// unchanged.
				current_orario=(Orario) orario_aperto.clone();
				creaDialog();
				dialog.show();
			}
		});
		

		return view;
	}
	


	
	@Override
	public void onResume() {
		super.onResume();
		// Sets the activity's text_right tag to 2 for this step and shows text_right2, whose click
		// opens a new schedule.
		act.text_right.setTag(2);
		act.text_right2.setVisibility(View.VISIBLE);
		
		// Rebuilds the list on every resume so it reflects the group's current schedules.
		updateOrarioLabel();
	}
	
	
	private void creaDialog() {
		
		// A dialog left showing from an earlier call is dismissed before the field is replaced.
		if(dialog!=null)
			if(dialog.isShowing())
				dialog.dismiss();
		
		dialog=new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_setta_ora);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// Not cancelable, so the dialog closes only through the close or done buttons.
		dialog.setCancelable(false);
		
		LinearLayout layout_giorni=(LinearLayout) dialog.findViewById(R.id.layout_giorni);
		// Day views carry string tags "100" to "106"; subtracting 100 gives the giorni index, e.g.
		// "103" gives 3. Only selected days are restyled here, the rest keep their layout style.
		for(int i=0;i<layout_giorni.getChildCount();i++)
		{
			MyTextView text_icona=(MyTextView) layout_giorni.getChildAt(i);
			text_icona.setOnClickListener(this);
			int g=Integer.parseInt((String) text_icona.getTag())-100;
			if(current_orario.getGiorni()[g]>0)
			{
				text_icona.setTextColor(getResources().getColor(R.color.coloreActionBar));
				text_icona.setTypeface(tf_bold);
			}
		}
		
		LinearLayout layout_mesi1=(LinearLayout) dialog.findViewById(R.id.layout_mesi1);
		// Each child i of the first month row maps to month index i.
		for(int i=0;i<layout_mesi1.getChildCount();i++)
		{
			MyTextView text_mese=(MyTextView) layout_mesi1.getChildAt(i);
			text_mese.setOnClickListener(this);
			
			if(current_orario.getMesi()[i]>0)
			{
				text_mese.setTextColor(getResources().getColor(R.color.coloreActionBar));
				text_mese.setTypeface(tf_bold);
			}
		}
		
		LinearLayout layout_mesi2=(LinearLayout) dialog.findViewById(R.id.layout_mesi2);
		for(int i=0;i<layout_mesi2.getChildCount();i++)
		{
			MyTextView text_mese=(MyTextView) layout_mesi2.getChildAt(i);
			text_mese.setOnClickListener(this);
			
			// The second row continues from month index 5, so its child 0 is month 5.
			if(current_orario.getMesi()[i+5]>0)
			{
				text_mese.setTextColor(getResources().getColor(R.color.coloreActionBar));
				text_mese.setTypeface(tf_bold);
			}
		}
		
		RelativeLayout layout_illimitato=(RelativeLayout) dialog.findViewById(R.id.illimitato);
		layout_mesi=(LinearLayout) dialog.findViewById(R.id.layout_mesi);
		layout_content=(LinearLayout) dialog.findViewById(R.id.layout_content);
		text_illimitato=(MyTextView) dialog.findViewById(R.id.text_illimitato);
		MyTextView chiudi=(MyTextView) dialog.findViewById(R.id.button_close);
		chiudi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		MyTextView salva=(MyTextView) dialog.findViewById(R.id.button_done);
		salva.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Controlli vari
				if(current_orario.getUna_volta() && current_orario.getIllimitato()<=0)
				{
					boolean seleziona_giorno=false;
					for(int z:current_orario.getGiorni()){
						
						if(z==1){
							seleziona_giorno=true;
							break;
						}
					}
					
					if(!seleziona_giorno){
						Toast.makeText(getActivity(), R.string.seleziona_un_giorno, Toast.LENGTH_SHORT).show();
						return;
					}			
				}
				else
				{
					if(!current_orario.getUna_volta() && current_orario.getIllimitato()<=0)
					{
						boolean seleziona_giorno=false;
						for(int z:current_orario.getGiorni()){
							if(z==1){
								seleziona_giorno=true;
								break;
							}
						}

						if(!seleziona_giorno){
							Toast.makeText(getActivity(), R.string.seleziona_un_giorno, Toast.LENGTH_SHORT).show();
							return;
						}
						
						
						boolean seleziona_mese=false;
						for(int z:current_orario.getMesi()){
							
							if(z==1){
								seleziona_mese=true;
								break;
							}
						}
						
						if(!seleziona_mese){
							Toast.makeText(getActivity(), R.string.seleziona_un_mese, Toast.LENGTH_SHORT).show();
							return;
						}
						
					}
				}
				
				
				
				dialog.dismiss();
				
				// An opened schedule is replaced at the position indexOf finds in the group list;
				// a new one is appended.
				if(orario_aperto!=null)
					act.gruppo.getOrari().set(act.gruppo.getOrari().indexOf(orario_aperto), current_orario);
				else
					act.gruppo.addOrario(current_orario);
				// Rebuilds the list so the saved schedule appears.
				updateOrarioLabel();
			}
		});
		
		layout_illimitato.setOnClickListener(this);
		
		text_solo_una_volta=(MyTextView) dialog.findViewById(R.id.text_solo_una_volta);
		text_mensile=(MyTextView) dialog.findViewById(R.id.text_mensile);
		
		text_solo_una_volta.setOnClickListener(this);
		text_mensile.setOnClickListener(this);
		
		wheel_start_time_ore=(WheelView) dialog.findViewById(R.id.wheel_start_time_ore);
		wheel_start_time_ore.setWheelBackground(0);
		wheel_start_time_ore.setVisibleItems(3);
		wheel_start_time_ore.setDrawShadows(false);
		wheel_start_time_ore.setWheelForeground(R.drawable.sfondo_transparente);
		wheel_start_time_ore.setViewAdapter(new WheelAdapter(getActivity(), array_ore, wheel_start_time_ore));	
		wheel_start_time_ore.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView arg0, int oldVal, int value) {
				// Redrawing makes WheelAdapter restyle the newly current item as highlighted.
				wheel_start_time_ore.invalidateWheel(true);
				
				// Start time is today's date with the chosen hour and minute position times 15,
				// e.g. hour 8 and position 2 give 08:30; seconds and milliseconds keep the current
				// clock's values.
				Calendar c=Calendar.getInstance();
				//Imposto ora del picker
				c.set(Calendar.HOUR_OF_DAY, value);

				//Imposto i minuti del picker
				c.set(Calendar.MINUTE, wheel_start_time_min.getCurrentItem()*15);

				current_orario.setStart_time(c.getTimeInMillis());
			}
			
		});
		
		wheel_start_time_min=(WheelView) dialog.findViewById(R.id.wheel_start_time_minuti);
		wheel_start_time_min.setWheelBackground(0);
		wheel_start_time_min.setVisibleItems(3);
		wheel_start_time_min.setDrawShadows(false);
		wheel_start_time_min.setWheelForeground(R.drawable.sfondo_transparente);
		wheel_start_time_min.setViewAdapter(new WheelAdapter(getActivity(), array_minuti, wheel_start_time_min));	
		wheel_start_time_min.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView arg0, int oldVal, int value) {
				wheel_start_time_min.invalidateWheel(true);
				
				// Same composition as the hour wheel, taking the hour from the start hour wheel
				// and the minutes from this one.
				Calendar c=Calendar.getInstance();
				//Imposto ora del picker
				c.set(Calendar.HOUR_OF_DAY, wheel_start_time_ore.getCurrentItem());

				//Imposto i minuti del picker
				c.set(Calendar.MINUTE, value*15);

				current_orario.setStart_time(c.getTimeInMillis());
			}

		});
		
		
		wheel_end_time_ore=(WheelView) dialog.findViewById(R.id.wheel_end_time_ore);
		wheel_end_time_ore.setWheelBackground(0);
		wheel_end_time_ore.setVisibleItems(3);
		wheel_end_time_ore.setDrawShadows(false);
		wheel_end_time_ore.setWheelForeground(R.drawable.sfondo_transparente);
		wheel_end_time_ore.setViewAdapter(new WheelAdapter(getActivity(), array_ore, wheel_end_time_ore));	
		wheel_end_time_ore.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView arg0, int oldVal, int value) {
				wheel_end_time_ore.invalidateWheel(true);
				
				// End time is composed the same way as the start time, from the end hour and
				// minute wheels.
				Calendar c=Calendar.getInstance();
				//Imposto ora del picker
				c.set(Calendar.HOUR_OF_DAY, value);
				//Imposto i minuti del picker
				c.set(Calendar.MINUTE, wheel_end_time_min.getCurrentItem()*15);

				current_orario.setEnd_time(c.getTimeInMillis());
			}

		});



		wheel_end_time_min=(WheelView) dialog.findViewById(R.id.wheel_end_time_);
		wheel_end_time_min.setWheelBackground(0);
		wheel_end_time_min.setVisibleItems(3);
		wheel_end_time_min.setDrawShadows(false);
		wheel_end_time_min.setWheelForeground(R.drawable.sfondo_transparente);
		wheel_end_time_min.setViewAdapter(new WheelAdapter(getActivity(), array_minuti, wheel_end_time_min));	
		wheel_end_time_min.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView arg0, int oldVal, int value) {
				wheel_end_time_min.invalidateWheel(true);
				
				Calendar c=Calendar.getInstance();
				//Imposto ora del picker
				c.set(Calendar.HOUR_OF_DAY, wheel_end_time_ore.getCurrentItem());
				//Imposto i minuti del picker
				c.set(Calendar.MINUTE, value*15);

				current_orario.setEnd_time(c.getTimeInMillis());
			}
		});
		
		
		
		
		// Restores the illimitato state by dimming the content and showing its label.
		if(current_orario.getIllimitato()>0)
		{
			layout_content.setAlpha(0.2f);
			text_illimitato.setVisibility(View.VISIBLE);
		}		


		// performClick runs onClick for the chosen mode button, which styles both mode buttons,
		// dims or restores the month layout and writes una_volta back.
		if(current_orario.getUna_volta())
			text_solo_una_volta.performClick();
		else
			text_mensile.performClick();
		
		
		// A start time of -1 leaves all four wheels at their defaults; otherwise minutes map back
		// to a position by dividing by 15, e.g. 45 gives 3, and the end time is read only in this
		// branch.
		if(current_orario.getStart_time()!=-1)
		{
			Calendar c=Calendar.getInstance();
			c.setTimeInMillis(current_orario.getStart_time());
			int ora=c.get(Calendar.HOUR_OF_DAY);
			wheel_start_time_ore.setCurrentItem(ora);
			int minuti=c.get(Calendar.MINUTE)/15;
			wheel_start_time_min.setCurrentItem(minuti);
			
			c=Calendar.getInstance();
			c.setTimeInMillis(current_orario.getEnd_time());
			ora=c.get(Calendar.HOUR_OF_DAY);
			wheel_end_time_ore.setCurrentItem(ora);
			minuti=c.get(Calendar.MINUTE)/15;
			wheel_end_time_min.setCurrentItem(minuti);
		}
	}
	

	@Override
	public void onClick(View v) {
		
		// Tagged views are the day and month toggles, parsed as integers; untagged views are told
		// apart by id.
		if(v.getTag()!=null)
		{
			int tag=Integer.parseInt((String) v.getTag());
			// Each toggle flips its entry between 0 and 1, treating any value above 0 as selected,
			// and swaps bold highlight for light grey.
			if(tag>=100 && tag<=106)
			{
				int numero=tag-100;
				MyTextView text=(MyTextView) v;
				if(current_orario.getGiorni()[numero]>0)
				{
					current_orario.setGiornoAtPosition(0, numero);
					text.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
					text.setTypeface(tf_light);
				}
				else
				{
					current_orario.setGiornoAtPosition(1, numero);
					text.setTextColor(getResources().getColor(R.color.coloreActionBar));
					text.setTypeface(tf_bold);
				}
			}
			else
				if(tag>=1000 && tag<=1011)
				{
					int numero=tag-1000;
					MyTextView text=(MyTextView) v;
					if(current_orario.getMesi()[numero]>0)
					{
						current_orario.setMeseAtPosition(0, numero);
						text.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
						text.setTypeface(tf_light);
					}
					else
					{
						current_orario.setMeseAtPosition(1, numero);
						text.setTextColor(getResources().getColor(R.color.coloreActionBar));
						text.setTypeface(tf_bold);
					}
				}
		}
		else
			if(v.getId()==R.id.text_solo_una_volta)
			{
				text_solo_una_volta.setTextColor(getResources().getColor(R.color.coloreActionBar));
				text_solo_una_volta.setTypeface(tf_bold);
				text_mensile.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
				text_mensile.setTypeface(tf_light);
				layout_mesi.setAlpha(0.2f);
				current_orario.setUna_volta(true);
			}
			else
				if(v.getId()==R.id.text_mensile)
				{
					text_mensile.setTextColor(getResources().getColor(R.color.coloreActionBar));
					text_mensile.setTypeface(tf_bold);
					text_solo_una_volta.setTextColor(getResources().getColor(R.color.coloreGrigioKG));
					text_solo_una_volta.setTypeface(tf_light);
					layout_mesi.setAlpha(1.0f);
					current_orario.setUna_volta(false);
				}
				else
					if(v.getId()==R.id.illimitato)
					{
						if(current_orario.getIllimitato()>0)
						{
							current_orario.setIllimitato(0);
							layout_content.setAlpha(1.0f);
							text_illimitato.setVisibility(View.INVISIBLE);
						}
						else
						{
							current_orario.setIllimitato(1);
							layout_content.setAlpha(0.2f);
							text_illimitato.setVisibility(View.VISIBLE);
						}
					}
		
		
	}
	
	
	/**
	 * Shows the placeholder when the group has no schedules; otherwise refills orari from the
	 * group and sets a new adapter on each call.
	 */
	public void updateOrarioLabel() {
		
		if(act.gruppo.getOrari().size()==0)
		{
			text_orario.setVisibility(View.VISIBLE);
			lista.setVisibility(View.INVISIBLE);
		}
		else
		{
			text_orario.setVisibility(View.INVISIBLE);
			lista.setVisibility(View.VISIBLE);
			orari.clear();
			orari.addAll(act.gruppo.getOrari());
			adapter=new OrariSoloNomeAdapter(getActivity(), orari, this);
			lista.setAdapter(adapter);
		}
	}

	
	/**
	 * Text wheel adapter that highlights the wheel's current item in bold, action bar color and
	 * xxlarge size and draws the others light, grey and large; the listeners' invalidateWheel
	 * calls are what make it restyle after a move.
	 */
	private static class WheelAdapter extends AbstractWheelTextAdapter {


		private String[] forme;
		WheelView wheel;
		
		protected WheelAdapter(Context context, String[] forme, WheelView wheel) {
			super(context, R.layout.item_only_text, NO_RESOURCE);
			this.forme=forme;
			this.wheel=wheel;
		}
		
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			
			final MyTextView text = (MyTextView) view.findViewById(R.id.text);
			text.setText(forme[index]);
			
			if(wheel.getCurrentItem()==index)
			{
				text.setTypeface(tf_bold);
				text.setTextColor(context.getResources().getColor(R.color.coloreActionBar));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_text_xxlarge));
			}
			else
			{
				text.setTypeface(tf_light);
				text.setTextColor(context.getResources().getColor(R.color.coloreGrigioKG));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.size_text_large));
			}
			
			return view;
		}

		@Override
		public int getItemsCount() {
			return forme.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return forme[index];
		}
	}

	
	/**
	 * Lets the flow move on only once the group has at least one schedule.
	 */
	public boolean goNext() {
		if(act.gruppo.getOrari().size()>0)
			return true;
		return false;
	}
}
