/*
 * Lets the user pick which contacts from the Utente stored in prefs belong to act.gruppo. The list
 * is built from that contact list, copying each contact's selection flag from the group entry with
 * the same id, and a search header filters the shown list. Tapping a row toggles the contact in or
 * out of the group and refreshes the "selected/shown" counter.
 */
package fragment;

import adapter.PersoneSelezionabiliAdapter;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import entita.Persona;
import entita.Utente;

import it.valvabex.mykinggate.CreaGruppoActivity;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyEditText;
import model.MyTextView;
import model.Utils;

public class ScegliUtentiFragment extends Fragment{

	CreaGruppoActivity act;
	ListView listView;
	PersoneSelezionabiliAdapter adapter;
	MyEditText edit;
	MyTextView text_selezionati;
	/**
	 * persone is the filtered list the adapter shows; persone_tutte keeps every contact so each
	 * search can refilter from scratch.
	 */
	ArrayList<Persona> persone=new ArrayList<Persona>();
	ArrayList<Persona> persone_tutte=new ArrayList<Persona>();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scegli_utenti, null);
		
		act=(CreaGruppoActivity) getActivity();
		text_selezionati=(MyTextView) view.findViewById(R.id.text_selezionati);
		
		// Cleared so a repeated onCreateView on the same instance does not add contacts twice.
		persone_tutte.clear();
		persone.clear();
		
		//Recupero tutti gli utenti presenti nella rubrica
		Utente u=Utils.getObjectFromPrefs(getActivity(), Utente.class);
		for(Persona p:u.getPersone())
		{
			//controllo se a questa persona era stato assegnato il valore selezionata
			for(Persona pp:act.gruppo.getPersone())
				if(p.getId().equals(pp.getId()))
					p.setSelezionata(pp.isSelezionata());
			
			persone.add(p);
			persone_tutte.add(p);
		}
		
		listView=(ListView) view.findViewById(R.id.lista);
		adapter=new PersoneSelezionabiliAdapter(getActivity(), persone);
		
		View search=getActivity().getLayoutInflater().inflate(R.layout.header_search, null);
		edit=(MyEditText) search.findViewById(R.id.edit_cerca);
		edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				if(s.length()==0)
				{
					persone.clear();
					persone.addAll(persone_tutte);
					adapter.notifyDataSetChanged();
				}
				else
				{
					persone.clear();
					for(Persona p:persone_tutte)
					{
						// Matches surname and name joined with no space, ignoring case, e.g.
						// "Rossi" and "Mario" give "rossimario", which contains "simar".
						String nome=p.getCognome()+""+p.getNome();
						if(nome.toLowerCase().contains(s.toString().toLowerCase()))
							persone.add(p);
					}
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

		listView.addHeaderView(search);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {
				// Position 0 is the search header, so list positions are shifted by one.
				Persona p=persone.get(position-1);
				if(p.isSelezionata())
				{
					p.setSelezionata(false);
					rimuoviPersona(p);
				}
				else
				{
					p.setSelezionata(true);
					act.gruppo.addPersona(p);
				}
				
				adapter.notifyDataSetChanged();
				// The counter shows the group's member count in bold over the number of contacts
				// currently shown.
				text_selezionati.setText(Html.fromHtml("<b>"+act.gruppo.getPersone().size()+"</b>/"+persone.size()));
			}
		});


		text_selezionati.setText(Html.fromHtml("<b>"+act.gruppo.getPersone().size()+"</b>/"+persone.size()));

		return view;
	}

	


	@Override
	public void onResume() {
		super.onResume();
		// Sets the arrow text and tag 3 on text_right for this step and hides text_right2.
		act.text_right.setText(R.string.fontello_arrow_right);
		act.text_right.setTag(3);
		act.text_right2.setVisibility(View.INVISIBLE);
	}
	
	private boolean selezionata(Persona p) {
		boolean exist=false;
		for(Persona pp:act.gruppo.getPersone())
			if(p.getId().equals(pp))
				exist=true;
		
		return exist;
	}
	/**
	 * Finds the first group entry with the same id by scanning a copy; an index equal to the size
	 * means no match, and nothing is removed.
	 */
	private void rimuoviPersona(Persona p) {
		
		int index=0;
		ArrayList<Persona> copia=new ArrayList<Persona>();
		copia.addAll(act.gruppo.getPersone());
		for(Persona pp:copia)
		{
			if(p.getId().equals(pp.getId()))
				break;
			index++;
		}
		
		if(index<act.gruppo.getPersone().size())
			act.gruppo.getPersone().remove(index);
		
	}

}
