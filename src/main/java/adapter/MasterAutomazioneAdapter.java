/*
 * Lists the people attached to an automation, each row with a master or non-master icon, the full
 * name and a delete control. Tapping delete opens a confirmation dialog. Confirming checks
 * connectivity and sends the removal request for that person and automation; on a 200 response
 * with non-null data, the person is removed from the shared list and the rows refresh. Any other
 * outcome shows the error text in a toast, and when offline the no-network message is shown. The
 * list belongs to the caller, so a successful removal changes it for every other holder too.
 */
package adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import backend.HttpRichieste;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.Automazione;
import entita.Persona;

import interfacce.Response;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;
import model.Utils;

public class MasterAutomazioneAdapter extends BaseAdapter {
    LayoutInflater inflater;
    Context context;

    ArrayList<Persona> persone;

    Automazione automazione;
    Fragment fragment;

    /**
     * Only one dialog reference is kept. Opening a second confirmation replaces it, and both
     * button listeners dismiss whichever dialog is stored when they are clicked.
     */
    private Dialog removeMasterDialog;
    /**
     * Set just before the request. Its callback removes the person the request was for, so a row
     * confirmed meanwhile does not change which one goes.
     */
    int current_delete;

    ImageLoader loader;
    DisplayImageOptions options;

    /**
     * p is the automation named in the prompt and sent with every removal request.
     */
    public MasterAutomazioneAdapter(Context con, Automazione p, ArrayList<Persona> persone, Fragment fr) {
        this.automazione = p;
        this.context = con;
        this.persone = persone;
        this.fragment = fr;
        inflater = LayoutInflater.from(con);
        loader = ImageLoader.getInstance();
        options = ((MyApplication) con.getApplicationContext()).imageOptions;

    }

    @Override
    public int getCount() {
        return persone.size();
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
    public View getView(final int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_perosna_eliminabile, null);
        }

        final Persona persona = persone.get(position);

        ImageView iconMaster = (ImageView) convertView.findViewById(R.id.icon_master_user);
        if (!persona.isMaster()) {
            iconMaster.setImageResource(R.mipmap.slave_user);
        } else {
            iconMaster.setImageResource(R.mipmap.master_user);
        }

        MyTextView nome = (MyTextView) convertView.findViewById(R.id.text);
        MyTextView tv_delete = (MyTextView) convertView.findViewById(R.id.text_delete);

        // Name and surname are joined with one space; by Java string concatenation, a null part
        // prints as the text null.
        nome.setText(persona.getNome() + " " + persona.getCognome());

        // A new listener is set on each bind, so a recycled row always acts on the person now at
        // this position, captured in the final local persona.
        tv_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The prompt joins message_remove_master, the full name, the from string and the
                // automation name with spaces, then adds a period and are_you_sure; remove
                // confirms and annulla cancels.
                removeMasterDialog = Utils.createDialogDefault(context, context.getString(R.string.message_remove_master) + " " + persona.getNome() + " " + persona.getCognome() + " " + context.getString(R.string.from) + " " + automazione.getName() +
                        ". " + context.getString(R.string.are_you_sure), context.getString(R.string.remove), context.getString(R.string.annulla), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the network check, so it is gone whether or not
                        // the request is sent.
                        removeMasterDialog.dismiss();
                        if (Utils.isOnline(context)) {
                            current_delete = position;
                            HttpRichieste.removeAutomaionMaster(context, automazione, persona, new Response() {
                                @Override
                                public void onComplete(int statusCode, Object data, String errore, String api) {
                                    // Success needs both status 200 and non-null data; a 200 with
                                    // null data is handled like a failure and shows errore.
                                    if (statusCode == 200) {
                                        if (data != null) {
                                            // ArrayList.remove(Object) drops the first element
                                            // equal to persona; when none matches, it returns
                                            // false and leaves the list unchanged.
                                            persone.remove(persona);
                                            notifyDataSetChanged();
                                        } else {
                                            // Prefixing with an empty string turns a null errore
                                            // into the text null instead of failing.
                                            Toast.makeText(context, "" + errore, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, "" + errore, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, true);
                        } else {
                            Toast.makeText(context, R.string.rete_non_disponibile, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeMasterDialog.dismiss();
                    }
                });
                removeMasterDialog.show();

            }
        });
        return convertView;
    }

}
