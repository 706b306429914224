/*
 * Runs the name-and-colour step of group creation inside CreaGruppoActivity, writing straight into
 * the activity's gruppo. The grid first preselects the palette cell equal to the group's current
 * colour, and each tap stores the newly selected colour back on the group. goNext copies the typed
 * name into the group and reports whether this step is complete. onResume sets the host's right
 * button tag to 1 and hides its second button.
 */
package fragment;

import adapter.GridleCircleAdapterColorChange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import it.valvabex.mykinggate.CreaGruppoActivity;
import it.valvabex.mykinggate.R;

import model.MyEditText;

public class CreaGruppoNomeFragment extends Fragment  {

	CreaGruppoActivity act;
	GridView grid;
   public GridleCircleAdapterColorChange adapter;

	public MyEditText edit_nome_gruppo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		View v = inflater.inflate(R.layout.fragment_nome_colore_gruppo, null);

		act = (CreaGruppoActivity)getActivity();
		grid = (GridView)v.findViewById(R.id.grid);

		edit_nome_gruppo = (MyEditText)v.findViewById(R.id.edit_nome);

		adapter = new GridleCircleAdapterColorChange(getActivity());


		grid.setAdapter(adapter);

     	// Stays -1 when the group's colour is not in adapter.colors, so no cell is preselected.
     	// equals is called on the palette entry, so a null group colour simply never matches.
     	int pos_colore = -1;
		for (int i=0;i<adapter.colors.length;i++)
              if (adapter.colors[i].equals(act.gruppo.getColor()))
			  {
				  pos_colore = i;
				  break;
			  }



		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3) {

				// Selects the cell first so that getColoreSelezionato returns the colour just
				// tapped.
				adapter.setSelezionato(pos);
				act.gruppo.setColor(adapter.getColoreSelezionato());
			}
		});

		// The bounds check keeps the -1 case away from setSelezionato.
		if (pos_colore >=0 &&  pos_colore < adapter.colors.length)
		adapter.setSelezionato(pos_colore);

		// Keeps the soft keyboard hidden when this step opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	    return v;
	}

	/**
	 * Writes the name into the group even when it returns false. For example, empty text with a
	 * colour set returns false and leaves the group name empty.
	 */
	public boolean goNext() {
        boolean important=false;

		act.gruppo.setNome(edit_nome_gruppo.getText().toString());
		if (act.gruppo.getNome().length() >0 && act.gruppo.getColor() != null)
			important = true;

		return important;
	}

	@Override
	public void onResume() {
		super.onResume();
		act.text_right.setTag(1);
		act.text_right2.setVisibility(View.INVISIBLE);

	}
}
