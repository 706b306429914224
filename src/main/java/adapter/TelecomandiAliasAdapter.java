/*
 * Lists the remote-control aliases of one automation in a RecyclerView with draggable view holders
 * and lets the user rename each alias in place. The constructor clones the automation and builds
 * one item per alias of the clone. Callers read the edited state back through getItemsRemote or
 * getAutomazione. Each row switches between showing and editing its name with a single button, and
 * confirming writes the text into the alias object the item refers to.
 */
package adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import entita.Automazione;
import entita.RemoteAliases;

import it.valvabex.mykinggate.R;

import java.util.ArrayList;
import java.util.List;

import model.MyEditText;
import model.MyTextView;

public class TelecomandiAliasAdapter extends RecyclerView.Adapter<TelecomandiAliasAdapter.MyViewHolder> {

	Context context;
    List<MyItem> mItems;
    final Automazione automazione;
    int positionDragged = -1;

    public TelecomandiAliasAdapter(Automazione automazione, Context context) {
        // Stable ids hold here because each item's id is the alias index assigned in buildAliases,
        // and each index produces exactly one item.
        setHasStableIds(true); 
        
        // The adapter keeps the object returned by clone() instead of the argument, and every
        // later read goes through this field.
        this.automazione = (Automazione) automazione.clone();
        this.context = context;

        mItems = new ArrayList<TelecomandiAliasAdapter.MyItem>();
        
        // check how many page there are
        double d = automazione.getComandiVisibili().size()/4.0;
        // This counts four visible commands per page. For example, 9 visible commands give 9 / 4.0
        // = 2.25, which rounds up to 3 pages. The value is only logged.
        int numPage = (int) Math.ceil(d);
        
		Log.i("numPage", numPage + "");
        
		buildAliases();
    }

    // pairs each alias with the first alias that has the same serial
    private void buildAliases() {
    	boolean trovato;
    	
    	// For alias i, the inner loop scans from index 0 and stops at the first j with the same
    	// high, mid and low serial, so the item gets id i but refers to the earliest matching
    	// alias. For example, aliases A (1:2:3), B (4:5:6) and C (1:2:3) yield the items (0,A),
    	// (1,B) and (2,A).
    	for (int i = 0; i < automazione.getRemoteAliases().size(); i++) {
    		RemoteAliases current_remote_alias = automazione.getRemoteAliases().get(i);
    		trovato = false;
    		
    		for(int j = 0; j < automazione.getRemoteAliases().size(); j++) {
        		RemoteAliases remote_alias = automazione.getRemoteAliases().get(j);
        		
        		if(remote_alias.getSerial_hig().equals(current_remote_alias.getSerial_hig()) && 
        				remote_alias.getSerial_mid().equals(current_remote_alias.getSerial_mid()) && 
        						remote_alias.getSerial_low().equals(current_remote_alias.getSerial_low())) {
        			// Items matched to the same earlier alias share one RemoteAliases object, so
        			// renaming any one of them changes the text of all of them on their next bind.
        			mItems.add(new MyItem(i, automazione.getRemoteAliases().get(j)));
        			trovato = true;
        			break;
        		}
    		}
    		if(!trovato) {
				mItems.add(new MyItem(i, automazione.getRemoteAliases().get(i)));
    		}
    	}
    }
    
    public List<MyItem> getItemsRemote() {
        return mItems;
    }
    
    public Automazione getAutomazione() {
        return automazione;
    }
    
    @Override
    public long getItemId(int position) {
        // Returns the alias index stored in the item, not the position, so the id stays with the
        // item when rows move.
        return mItems.get(position).id;
    }
    
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // inflate your layout and pass it to view holder
        final View v = inflater.inflate(R.layout.item_comandi_alias, parent, false);
        return new MyViewHolder(v);
    }

	@Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The row shows the alias when one is set. Otherwise it shows the remote-control label
        // followed by the serial parts, so serials 1, 2 and 3 give the label then (1:2:3).
        final MyItem item = mItems.get(position);

        // set text
        if(item.remoteAliases.getAlias()!=null)
        	holder.textView.setText(item.remoteAliases.getAlias());
        else
        	holder.textView.setText(context.getString(R.string.remote_control) + "(" +  item.remoteAliases.getSerial_hig() + ":" + item.remoteAliases.getSerial_mid() + ":" + item.remoteAliases.getSerial_low() + ")" );
        // The edit field starts disabled, and its enabled state is the only record of whether the
        // row is being edited.
        holder.textView.setEnabled(false);
        holder.textModifica.setText(context.getResources().getString(R.string.fontello_modify_name));
        
        // Each bind sets a new listener that replaces the one left from the row's previous item,
        // so a click acts on the item bound now.
        holder.textModifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// An enabled field means editing, so this click confirms: it saves the typed text
            	// into the alias and locks the field again. Otherwise the click starts editing,
            	// shows the checkmark and focuses the field.
            	if(holder.textView.isEnabled()){
            		item.remoteAliases.setAlias(holder.textView.getText().toString());
            		holder.textModifica.setText(context.getResources().getString(R.string.fontello_modify_name));
        	        holder.textView.setEnabled(false);
            	}
            	else{
            		holder.textModifica.setText(context.getResources().getString(R.string.fontello_checkmark));
        	        holder.textView.setEnabled(true);
        	        holder.textView.requestFocus();
            	}
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class MyViewHolder extends AbstractDraggableItemViewHolder {
    	MyEditText textView;
    	MyTextView textModifica;
    	LinearLayout content;
    	
        public MyViewHolder(View v) {
            super(v);
            textView =  (MyEditText) v.findViewById(R.id.text_nome_comando);
            textModifica =  (MyTextView) v.findViewById(R.id.text_modifica_nome);
        }
    }

    /**
     * Pairs an alias object with the index of the alias it was built for, and that index also
     * serves as the stable item id.
     */
    public static class MyItem {

        public final RemoteAliases remoteAliases;

		public final long id;

        public MyItem(long id, RemoteAliases remoteAliases) {
        	this.id = id;
            this.remoteAliases = remoteAliases;
        }
    }
}
