/*
 * Shows the user's automations in a list inside MainActivity, with a collapsible panel for adding
 * new ones. onResume reloads the list from the user saved in preferences and sets up the host's
 * title bar, and onStop writes the list back. The host's right title button toggles the panel,
 * using its tag: 0 means collapsed and 1 means open. Choosing master starts a Wi-Fi association
 * activity, and choosing slave opens a QR scanner; both are started for a result, and
 * onActivityResult triggers a refresh. Tapping a row bounces it, then opens the detail view.
 */
package fragment;

import adapter.AutomazioniAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.GetAutomazioni;

import entita.Automazione;
import entita.Utente;

import it.valvabex.mykinggate.MainActivity;
import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;
import it.valvabex.mykinggate.RicercaAutomazioni2VActivity;
import it.valvabex.mykinggate.ScanActivity;

import java.util.ArrayList;

import me.toptas.fancyshowcase.FancyShowCaseQueue;
import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.OnCompleteListener;

import model.AnimatingRelativeLayout;
import model.MyTextView;
import model.Utils;

public class AutomazioniFragment extends Fragment implements View.OnClickListener
{

	
	/**
	 * Host activity, set in onCreateView. onResume, onStop and every click handler depend on it.
	 */
	MainActivity act;
	ListView listView;
	AnimatingRelativeLayout layoutTipoAnimazione;
	MyTextView text_master;
	MyTextView text_slave;
	
	Automazione automazione_selezionata;
	
	
	/**
	 * Backing list shared with the adapter. It must be changed in place with clear/addAll so that
	 * notifyDataSetChanged shows the new contents.
	 */
	ArrayList<Automazione> automazioni = new ArrayList<Automazione>();
	AutomazioniAdapter adapter;

	LinearLayout layout_info;
	private LinearLayout boxNewUsingWifi,boxEsistenteUsingQrcode;

	/*costanti*/
	int REQUEST_DETTAGLIO =101;
	/**
	 * These request codes tell results apart in onActivityResult.
	 */
	int REQUEST_SCAN = 102;
	int REQUEST_ASSOCIA_WIFI = 103;
	private FancyShowCaseQueue builderQueue;
	private FancyShowCaseView fancy1,fancy2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_automazioni, null);

		layoutTipoAnimazione = (AnimatingRelativeLayout) v.findViewById(R.id.layout_tipo_automazione);
		text_master =  (MyTextView)v.findViewById(R.id.text_master);
		text_slave =  (MyTextView)v.findViewById(R.id.text_slave);

		layout_info = (LinearLayout)v.findViewById(R.id.view_info);

		boxNewUsingWifi = (LinearLayout)v.findViewById(R.id.box_new_using_wifi);
		boxEsistenteUsingQrcode = (LinearLayout)v.findViewById(R.id.box_esistente_using_qrcode);



		listView = (ListView)v.findViewById(R.id.listView);

		adapter = new AutomazioniAdapter(getActivity(), automazioni);
		listView.setAdapter(adapter);
	
		listView.setItemsCanFocus(true);
		listView.addFooterView(new View(getActivity()));
		


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0,View v, int arg2,long arg3) {
				
				// The row position indexes automazioni directly, which works because the list has
				// no header view.
				Automazione automazione = automazioni.get(arg2);

				Animation b = AnimationUtils.loadAnimation(act, R.anim.bounce);
				v.setAnimation(b);
				b.start();


				b.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					// Navigation waits until the bounce ends so the animation is visible before
					// the view changes.
					@Override
					public void onAnimationEnd(Animation animation) {
						act.displayView(getActivity().getResources().getString(R.string.dettaglio_automazione),automazione);

					}
				});


				
				
			}
		});
	

		
		act = (MainActivity)getActivity();
		text_master.setOnClickListener(this);
		text_slave.setOnClickListener(this);

		// These title-bar views belong to MainActivity, and this fragment makes itself their
		// listener, so onClick has to tell them apart by id.
		act.text_left.setOnClickListener(this);
		act.text_right.setOnClickListener(this);
		

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// act is null only until onCreateView has run.
		if (act != null) {
			act.title.setVisibility(View.VISIBLE);
			((LinearLayout) act.titleScenario.getParent()).setVisibility(View.GONE);

			act.title.setText(getResources().getString(R.string.automazioni));
			act.text_right.setText(R.string.fontello_aggiungi_automazione);
			act.text_left.setText(R.string.fontello_profilo);
			act.text_left.setVisibility(View.VISIBLE);
			act.text_right.setVisibility(View.VISIBLE);
			act.text_right.setTag(0);

			// The list slides back up only if the panel was open, but the panel is always hidden,
			// so every resume starts collapsed, matching tag 0.
			if (layoutTipoAnimazione.isVisible()) {
				Animation slidedown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_from_top_list);
				listView.startAnimation(slidedown);
			}

			layoutTipoAnimazione.hide();

			automazioni.clear();
			// Reloads from preferences so changes saved on other screens appear. Passing the same
			// list object to aggiornaVista skips its copy step.
			Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
			automazioni.addAll(utente.getAutomazioni());

			aggiornaVista(automazioni);


		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the fragment's own list into the stored user. That list is a separate object from
		// the user's, which setAutomazioni requires.
		Utente utente = Utils.getObjectFromPrefs(act, Utente.class);
		utente.setAutomazioni(automazioni);
		Utils.storeObject(act, utente);

		// Removes any showcase overlays so they do not stay on screen after the fragment stops.
		if (fancy1 != null)
			fancy1.removeView();

		if (fancy2 != null)
			fancy2.removeView();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.text_left) {

			act.displayView(getActivity().getResources().getString(R.string.profilo));

		} else if (v.getId() == R.id.text_right) {
			// The tag is set to 0 in onResume and toggled between 0 and 1 here. A missing tag
			// would fail on unboxing, so onResume has to run before this click.
			int tag = (int) act.text_right.getTag();

			if (tag == 0) {
				layoutTipoAnimazione.show();
				Animation slidedown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_from_top_list);
				listView.startAnimation(slidedown);
				act.text_right.setText(R.string.fontello_delete);
				act.text_right.setTag(1);

				MyApplication myApp = (MyApplication) act.getApplication();
				Utente utente = MyApplication.utente;
				// The tutorial runs only for a user with no automations who has not seen it yet.
				// It reads the in-memory MyApplication.utente, not the copy in preferences.
				if ((utente.getAutomazioni() == null || utente.getAutomazioni().size() == 0)  &&  !MainActivity.tutorialViewed ) {
					fancy1 = new FancyShowCaseView.Builder(act)
							.focusOn(boxNewUsingWifi)
							.title(getResources().getString(R.string.tutorial_new_automation))
							.backgroundColor(getResources().getColor(R.color.cardview_dark_background))
							.focusBorderColor(R.color.coloreVerdePrincipale)
							.delay(500)
							.focusBorderSize(2)
							.closeOnTouch(true)
							.build();




					fancy2 = new FancyShowCaseView.Builder(act)
							.focusOn(boxEsistenteUsingQrcode)
							.title(getResources().getString(R.string.tutorial_existing_automation))
							.backgroundColor(getResources().getColor(R.color.cardview_dark_background))
							.focusBorderColor(R.color.coloreVerdePrincipale)
							.delay(500)
							.focusBorderSize(2)
							.closeOnTouch(true)
							.build();


					builderQueue = new FancyShowCaseQueue();
					builderQueue.add(fancy1);
					builderQueue.add(fancy2);
					builderQueue.show();


					// Once both showcase steps finish, the tutorial is marked as viewed in
					// storage.
					builderQueue.setCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete() {
							Utils.setTutorialViewed(act, true);
						}
					});

				}

			}
			else if (tag == 1) {
				layoutTipoAnimazione.hide();
				Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_from_top_list);
				listView.startAnimation(slide);
				act.text_right.setText(R.string.fontello_aggiungi_automazione);
				act.text_right.setTag(0);

			}
		}
		else if (v.getId() == R.id.text_master) {
			// Association starts only if the host's permission check passes; otherwise nothing
			// happens here.
			if (act.checkPremission())
				startAssociazione();
		}
		else if (v.getId() == R.id.text_slave) {

			if (((MainActivity) getActivity()).checkPermissionCamera())
				scan();

		}

	}


	/**
	 * Starts the scanner, then collapses the panel and resets the tag to 0, just as the tag-1
	 * branch of onClick does.
	 */
	public void scan()
	{

		startActivityForResult(new Intent(getActivity(), ScanActivity.class),REQUEST_SCAN);

		layoutTipoAnimazione.hide();
		Animation slide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_from_top_list);
		listView.startAnimation(slide);
		act.text_right.setText(R.string.fontello_aggiungi_automazione);
		act.text_right.setTag(0);

	}

	
	
	/**
	 * Returns early before onCreateView, because adapter is still null. Any argument other than an
	 * ArrayList of Automazione fails the cast. When the argument is the fragment's own list, the
	 * copy is skipped, since clearing first would empty the source. The info layout is visible
	 * only when the list is empty.
	 */
	public void aggiornaVista(Object automazioniUtente){

		if (adapter == null )
			return;



		if (automazioniUtente != automazioni) {
			automazioni.clear();
			automazioni.addAll((ArrayList<Automazione>) automazioniUtente);
		}



		adapter.notifyDataSetChanged();
		if (automazioni.size() == 0)
			layout_info.setVisibility(View.VISIBLE);
		else
			layout_info.setVisibility(View.INVISIBLE);


	}
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// On a successful scan, the automations view is shown, automations are fetched on the
		// thread pool, and the host refreshes its contents. A cancelled scan does nothing.
		if (requestCode == REQUEST_SCAN)
		 {



			if (resultCode == Activity.RESULT_OK) {

				MyApplication myApp = (MyApplication) act.getApplication();
				Utente utente = MyApplication.utente;


				act.displayView(getActivity().getResources().getString(R.string.automazioni),null);
				GetAutomazioni task = new GetAutomazioni(act, act,true,utente);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				act.aggiornaContenuti();



			}

		}
		else if (requestCode == REQUEST_ASSOCIA_WIFI)
		{

			if (resultCode == Activity.RESULT_OK) {

				act.aggiornaContenutiAutomazioni();

			}

		}



	}



	/**
	 * Wi-Fi has to be enabled. If it is not, a toast is shown and the method returns, leaving the
	 * panel open and the tag unchanged.
	 */
	public void startAssociazione(){

		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())
		{
			Toast.makeText(getActivity(),R.string.attiva_wifi, Toast.LENGTH_LONG).show();
			return;
		}



		layoutTipoAnimazione.hide();
		Animation slidedown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_from_top_list);
		listView.startAnimation(slidedown);

		Intent i = new Intent(getActivity(), RicercaAutomazioni2VActivity.class);
		startActivityForResult(i,REQUEST_ASSOCIA_WIFI);


	}
	


}
