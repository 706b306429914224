/*
 * Shows a flat list of log entries as cards, each with the user, the command as readable text and
 * the creation time. Entries tied to a remote controller show the controller's alias in place of
 * the user name. Items and ids come straight from the list position. The list is held by
 * reference, so changes to it appear only after notifyDataSetChanged.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import entita.LogEntity;
import entita.RealController;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;
import model.Utils;

public class LogAdapter extends BaseAdapter {
    ImageLoader loader;
    DisplayImageOptions options;
    LayoutInflater inflater;
    Context context;

    ArrayList<LogEntity> logs;

    public LogAdapter(Context con, ArrayList<LogEntity> logs) {

        inflater = LayoutInflater.from(con);
        loader = ImageLoader.getInstance();
        context = con;
        options = ((MyApplication) con.getApplicationContext()).imageOptionsAutomazioni;
        this.logs = logs;
    }

    @Override
    public int getCount() {
        return logs.size();
    }

    @Override
    public Object getItem(int arg0) {
        return logs.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup container) {
        ViewHolder holder;
        // Both branches look up the row views again, so the holder is only a local bundle of
        // references for this bind.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_log_card, null);
            holder.text_nome_user = (MyTextView) convertView.findViewById(R.id.text_nome);

            holder.text_gruppo = (MyTextView) convertView.findViewById(R.id.text_gruppo);
            holder.text_stato = (MyTextView) convertView.findViewById(R.id.text_stato);
            holder.text_data = (MyTextView) convertView.findViewById(R.id.text_data);

        } else {
            holder = new ViewHolder();
            holder.text_nome_user = (MyTextView) convertView.findViewById(R.id.text_nome);

            holder.text_gruppo = (MyTextView) convertView.findViewById(R.id.text_gruppo);
            holder.text_stato = (MyTextView) convertView.findViewById(R.id.text_stato);
            holder.text_data = (MyTextView) convertView.findViewById(R.id.text_data);
        }

        final LogEntity log = logs.get(position);

        // The user name is set first and is then overwritten with the controller alias when a
        // controller is attached.
        holder.text_nome_user.setText(log.getUser());

        // Three cases choose the status text. With a controller, the command is converted; a
        // command that starts with the remote_control string (indexOf equals 0, a prefix match) is
        // shown unchanged; any other command is converted. With no controller, getCmd must be
        // non-null, or indexOf throws NullPointerException.
        if (log.getRemoteController() != null){
            RealController remoteController = log.getRemoteController();
            holder.text_stato.setText(Utils.convertCommandToString(log.getCmd(), context));
            holder.text_nome_user.setText(remoteController.getAlias());

        } else if(log.getCmd().indexOf(context.getResources().getString(R.string.remote_control)) == 0){
            holder.text_stato.setText(log.getCmd());
        } else {
            holder.text_stato.setText(Utils.convertCommandToString(log.getCmd(), context));
        }
        // The creation time is shown exactly as the entity returns it, with no formatting here.
        holder.text_data.setText(log.getCreatedAt());

        return convertView;
    }

    class ViewHolder {
        MyTextView text_nome_user;
        MyTextView text_gruppo;
        MyTextView text_stato;
        MyTextView text_data;
    }
}
