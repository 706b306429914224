/*
 * Binds one card per automation in a RecyclerView. Each card holds a ViewPager that splits the
 * automation's visible commands into pages of four, each page being a ComandiScenarioFragment.
 * Tapping a command button checks online state and the user's permissions, then asks the owning
 * ComandiFragment to publish the command code through publishOnTopic. The user and the fragment
 * are kept in static fields so the nested static classes can reach them; creating another adapter
 * replaces both for every instance.
 */
package adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Automazione;
import entita.Comando;
import entita.Orario;
import entita.Utente;

import fragment.ComandiFragment;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import me.relex.circleindicator.CircleIndicator;

import model.MyTextView;
import model.Utils;

public class ComandiAutomazioniAdapter extends RecyclerView.Adapter<ComandiAutomazioniAdapter.ViewHolder>{
	/**
	 * Static and overwritten by each constructor call; the pages' startCommand uses it to publish
	 * commands.
	 */
	static ComandiFragment fragment;
	LayoutInflater inflater;
	Context context;
	ArrayList<Automazione> automazioni;
	ImageLoader loader;
	DisplayImageOptions options;
	/**
	 * Static for the same reason: checkPermissions reads the permission schedules from it,
	 * including when a page button is tapped.
	 */
	private static Utente utente;

	public ComandiAutomazioniAdapter(Context context, ArrayList<Automazione> automazioni, Utente utente, ComandiFragment f) {
		this.context = context;
		this.automazioni = automazioni;
		inflater = LayoutInflater.from(context);
		loader = ImageLoader.getInstance();
		options = ((MyApplication) context.getApplicationContext()).imageOptions;
		this.utente = utente;
		fragment = f;
	}


	@Override
	public ComandiAutomazioniAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_comandi_scenario,viewGroup,false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final Automazione auto = automazioni.get(position);
		// The row shows the user's own automation object, looked up by the list element's id, not
		// the list element itself.
		final Automazione finalAutomazione = utente.getAutomazioneById(auto.getId());

		// The final look after the blocks below: offline ends at alpha 0.7 and disabled, because
		// the later offline block overrides a permission grant. Online without permission ends at
		// 0.7 and disabled, and online with permission ends at 1.0 and enabled. The 0.4 set here
		// is always replaced by one of the permission branches.
		if (!finalAutomazione.getOnline()){
			holder.root.setAlpha(0.4f);
			holder.root.setEnabled(false);
		}else{
			holder.root.setAlpha(1.0f);
			holder.root.setEnabled(true);
		}

		if (checkPermissions(finalAutomazione)) {
			holder.root.setEnabled(true);
			holder.root.setAlpha(1.0f);

			holder.indicator.setEnabled(true);
			holder.indicator.setAlpha(1.0f);
			holder.indicator.setClickable(true);

			if (holder.viewPager != null) {
				holder.viewPager.setEnabled(true);
				holder.viewPager.setAlpha(1.0f);
			}
		}else {
			holder.root.setEnabled(false);
			holder.root.setAlpha(0.7f);
			holder.indicator.setEnabled(false);
			holder.indicator.setClickable(false);
			holder.indicator.setAlpha(0.7f);
			if (holder.viewPager != null) {
				holder.viewPager.setEnabled(false);
				holder.viewPager.setAlpha(0.7f);
			}
		}

		holder.text_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog receives finalAutomazione.clone() rather than the object held by the
				// user.
				fragment.showDialogModificaComandiScenario((Automazione) finalAutomazione.clone());
			}
		});

		holder.text_nome_automazione.setText(finalAutomazione.getName());
		if (!finalAutomazione.getOnline()){
			holder.root.setEnabled(false);
			holder.root.setAlpha(0.7f);
			if (holder.viewPager != null) {
				holder.viewPager.setEnabled(false);
				holder.viewPager.setAlpha(0.7f);
			}
			holder.indicator.setEnabled(false);
			holder.indicator.setClickable(false);
			holder.indicator.setAlpha(0.7f);
		}

		if (holder.viewPager != null) {
			try {
				// A new pager adapter is built on every bind, using the fragment's child fragment
				// manager for the page fragments.
				ScreenSlidePagerAdapter mScreenSlidePagerAdapter = new ScreenSlidePagerAdapter(fragment.getChildFragmentManager(), (Automazione) finalAutomazione.clone());
				// Each row's pager gets its own view id, e.g. ids 3, 4 and 5 with 3 rows, because
				// the fragment manager places page fragments into their container by id.
				holder.viewPager.setId(position + getItemCount());
				holder.viewPager.setAdapter(mScreenSlidePagerAdapter);

					holder.indicator.setViewPager(holder.viewPager);
			}catch (Exception e){
				Log.e("ComandiAutAdapter",e.getMessage());
				e.printStackTrace();
			}

		}
	}


	@Override
	public long getItemId(int pos) {
		// The item id is the automation's creation timestamp.
		return automazioni.get(pos).getTimeStampCreate();
	}

	@Override
	public int getItemCount() {
		return automazioni.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder {
		MyTextView text_nome_automazione;
		ViewPager viewPager;
		CircleIndicator indicator;
		MyTextView text_stato_automazione;
		MyTextView text_settings;
		private final View root;


		public ViewHolder(View root) {
			super(root);
			this.root = root;
			text_nome_automazione = (MyTextView) root.findViewById(R.id.text_nome_automazione);
			text_stato_automazione = (MyTextView) root.findViewById(R.id.text_nome_stato_automazione);
			text_settings = (MyTextView) root.findViewById(R.id.text_settings);
			viewPager = root.findViewById(R.id.pager);
			indicator = root.findViewById(R.id.indicator);
		}
	}

	/**
	 * Master automations are always allowed. Otherwise each of the user's schedules on this
	 * automation is checked. An unlimited one (getIllimitato() > 0) grants access at once. A
	 * limited one grants it only when the current time lies within start_time..end_time inclusive
	 * and the flag for today is set. An empty schedule list yields false.
	 */
	private static boolean checkPermissions(Automazione aut){
		if (aut.isMaster()){
			return true;
		}

		if(aut!=null) {
			ArrayList<Orario> permessi = utente.getOrariUserByAutomazione(aut.getId(), utente.getId());

			for (Orario orario : permessi) {

				if (orario.getIllimitato() > 0) {
					return true;
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
					// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day is 0..6; on a
					// Monday, 2 - 1 = 1 selects getGiorni()[1].
					int day = cal.get(Calendar.DAY_OF_WEEK)-1;
					cal.get(Calendar.MONTH);
					Date currentDate = cal.getTime();
					// This is epoch milliseconds, so start_time and end_time are compared as
					// absolute instants whatever the calendar's time zone.
					long now = currentDate.getTime();

					if (now <= orario.getEnd_time() && now >= orario.getStart_time() && orario.getGiorni()[day] > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}


	private static class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private final Automazione automazione;

		public ScreenSlidePagerAdapter(FragmentManager fm, Automazione a) {
			super(fm);
			this.automazione=a;

		}

		@Override
		public int getCount() {
			int pezzi = 0;
			double pages;
			// Pages = ceil(visible commands / 4): 5 commands give 1.25, rounded up to 2 pages; 4
			// give 1 page, and none give 0.
			pages = automazione.getComandiVisibili().size();
			// four commands per page
			pages = pages/4;
			pages = Math.ceil(pages);
			pezzi = (int) pages;
			Log.i("numPage",""+pezzi);
			return pezzi;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its index and the whole automation, serialized into the Bundle, so it
			// can rebuild its four slots by itself.
			Fragment fragment = new ComandiScenarioFragment();
			Bundle b = new Bundle();
			b.putInt("position", position);
			b.putSerializable("automazione", automazione);
			fragment.setArguments(b);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup object, int position, Object view) {

			super.destroyItem(object, position, view);
		}

		@Override
		public int getItemPosition(Object object) {

			// The stored page index is returned instead of the default result, so the pager keeps
			// each existing fragment at the position it was created for.
			super.getItemPosition(object);
			Fragment frag = (Fragment) object;
			int itemPosition = frag.getArguments().getInt("position"); //get item position
			return itemPosition;
		}

		public static class ComandiScenarioFragment extends Fragment {
			private Automazione aut;

			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View root = inflater.inflate(R.layout.item_comando_scenario, container, false);
				root.setVisibility(View.VISIBLE);
				root.setEnabled(true);

				int page = getArguments().getInt("position");
				aut = (Automazione) getArguments().getSerializable("automazione");

				LinearLayout res_view_1 = (LinearLayout) root.findViewById(R.id.view1);
				ImageButton button1 = (ImageButton) root.findViewById(R.id.button1);
				MyTextView text1 = (MyTextView) root.findViewById(R.id.text1);

				LinearLayout res_view_2 = (LinearLayout) root.findViewById(R.id.view2);
				ImageButton button2 = (ImageButton) root.findViewById(R.id.button2);
				MyTextView text2 = (MyTextView) root.findViewById(R.id.text2);

				LinearLayout res_view_3 = (LinearLayout) root.findViewById(R.id.view3);
				ImageButton button3 = (ImageButton) root.findViewById(R.id.button3);
				MyTextView text3 = (MyTextView) root.findViewById(R.id.text3);

				LinearLayout res_view_4 = (LinearLayout) root.findViewById(R.id.view4);
				ImageButton button4 = (ImageButton) root.findViewById(R.id.button4);
				MyTextView text4 = (MyTextView) root.findViewById(R.id.text4);

				int posizioneIteration = 0;
				int posizioneInvertito = 0;

				// Page p covers visible-command indices 4p to 4p+3, and posizioneIteration is the
				// slot 0..3. Example: page 1 with 6 commands fills slots 0 and 1 with commands 4
				// and 5 and hides slots 2 and 3.
				for (int startingPosition = 0 + 4 * page; startingPosition < 0 + 4 * page + 4; startingPosition++) {
					posizioneInvertito = startingPosition;

					if (startingPosition < aut.getComandiVisibili().size()) {
						Comando c = aut.getComandiVisibili().get(posizioneInvertito);

						if (posizioneIteration == 0) {
							if (c.isHide())
								res_view_1.setVisibility(View.GONE);
							text1.setText(c.getNome());
							text1.setText(Utils.convertCommandToString(String.valueOf(c.getCode()), getContext()));
							// The whole page is dimmed for offline only in slot 0. Every page has
							// a slot 0, because getCount creates only pages that start at an
							// existing command.
							if (!aut.getOnline())
							    {
								root.setAlpha(0.4f);
								root.setEnabled(false);
							}
							// The tag holds the absolute index into getComandiVisibili(), which
							// startCommand reads back.
							button1.setTag(posizioneInvertito);
							button1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startCommand(v);
								}
							});
						} else if (posizioneIteration == 1) {
							if (c.isHide())
								res_view_2.setVisibility(View.GONE);
							text2.setText(Utils.convertCommandToString(String.valueOf(c.getCode()), getContext()));
							button2.setTag(posizioneInvertito);

							button2.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startCommand(v);
								}

							});
						}
						if (posizioneIteration == 2) {
							if (c.isHide())
								res_view_3.setVisibility(View.GONE);
							text3.setText(Utils.convertCommandToString(String.valueOf(c.getCode()), getContext()));
							button3.setTag(posizioneInvertito);

							button3.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startCommand(v);
								}

							});
						}
						if (posizioneIteration == 3) {
							if (c.isHide())
								res_view_4.setVisibility(View.GONE);

							text4.setText(Utils.convertCommandToString(String.valueOf(c.getCode()),getContext()));
							button4.setTag(posizioneInvertito);

							button4.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startCommand(v);
								}

							});
						}

					} else {
						// Slot 0 needs no hiding branch for the same reason: a page always has a
						// command at index 4p.
						if (posizioneIteration == 1) {
							res_view_2.setVisibility(View.GONE);
						} else if (posizioneIteration == 2) {
							res_view_3.setVisibility(View.GONE);
						} else if (posizioneIteration == 3) {
							res_view_4.setVisibility(View.GONE);
						}
					}
					posizioneIteration++;
				}

				return root;
			}

			/**
			 * Offline shows a toast and sends nothing. A master sends at once; otherwise
			 * checkPermissions against the static user decides. A send plays the beep, calls
			 * shakeItBaby and publishes the code as text, e.g. id 12 and code 3 give topic
			 * fromApp/12 with payload 3.
			 */
			private void startCommand(View v) {
				int posizione = (Integer) v.getTag();

				if (!aut.getOnline()){
					Toast.makeText(getActivity(),R.string.automazione_offline,Toast.LENGTH_LONG).show();
				}else if (aut.isMaster()){
					MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep);
					mp.release();
					mp = MediaPlayer.create(getActivity(), R.raw.beep);
					// The player releases itself when the beep finishes.
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();

					Utils.shakeItBaby(getActivity());

					fragment.publishOnTopic("fromApp/" + aut.getId(), aut.getComandiVisibili().get(posizione).getCode() + "");
				}else if (checkPermissions(aut)){
					MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.beep);
					mp.release();
					mp = MediaPlayer.create(getActivity(), R.raw.beep);
					mp.setOnCompletionListener(MediaPlayer::release);
					mp.start();

					Utils.shakeItBaby(getActivity());

					fragment.publishOnTopic("fromApp/" + aut.getId(), aut.getComandiVisibili().get(posizione).getCode() + "");

				} else {
					Toast.makeText(getActivity(),R.string.non_hai_permessi,Toast.LENGTH_LONG).show();
				}
			}

		}
	}
}
