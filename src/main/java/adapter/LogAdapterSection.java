/*
 * Backs a sticky-header list of log entries, where each row shows the user, the automation name,
 * the command text and the creation time. Entries are grouped under headers keyed by getMeseInt
 * and labelled with getMeseName. StickyListHeaders starts a new header wherever the id changes
 * between neighbouring positions, so entries that share an id must be next to each other to fall
 * under one header. The logged-in user is read from preferences once, at construction, and is
 * passed to each entry to resolve its automation name.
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
import entita.Utente;

import it.valvabex.mykinggate.MyApplication;
import it.valvabex.mykinggate.R;

import java.util.ArrayList;

import model.MyTextView;
import model.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class LogAdapterSection extends BaseAdapter implements StickyListHeadersAdapter {
    ImageLoader loader;
    DisplayImageOptions options;
    LayoutInflater inflater;
    Context context;

    ArrayList<LogEntity> logs;
    Utente utente;

    public LogAdapterSection(Context con, ArrayList<LogEntity> logs) {

        inflater = LayoutInflater.from(con);
        loader = ImageLoader.getInstance();
        context = con;
        options = ((MyApplication) con.getApplicationContext()).imageOptionsAutomazioni;
        this.logs = logs;
        // The user is captured once here, so a user saved to preferences later is not seen until a
        // new adapter is built.
        utente = Utils.getObjectFromPrefs(context, Utente.class);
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
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_log, null);
            holder.text_nome_user = (MyTextView) convertView.findViewById(R.id.text_nome);

            holder.text_nome_automazione = (MyTextView) convertView.findViewById(R.id.text_nome_automazione);
            holder.text_gruppo = (MyTextView) convertView.findViewById(R.id.text_gruppo);
            holder.text_stato = (MyTextView) convertView.findViewById(R.id.text_stato);
            holder.text_data = (MyTextView) convertView.findViewById(R.id.text_data);

        } else {
            holder = new ViewHolder();
            holder.text_nome_user = (MyTextView) convertView.findViewById(R.id.text_nome);

            holder.text_nome_automazione = (MyTextView) convertView.findViewById(R.id.text_nome_automazione);
            holder.text_gruppo = (MyTextView) convertView.findViewById(R.id.text_gruppo);
            holder.text_stato = (MyTextView) convertView.findViewById(R.id.text_stato);
            holder.text_data = (MyTextView) convertView.findViewById(R.id.text_data);
        }

        final LogEntity log = logs.get(position);

        holder.text_nome_user.setText(log.getUser());

        // getAutomation receives the user snapshot taken at construction, so the label follows
        // that snapshot.
        holder.text_nome_automazione.setText(log.getAutomation(utente));

        // All three branches convert the command with Utils.convertCommandToString, and only the
        // controller branch also swaps the user name for the alias. The middle test still calls
        // getCmd().indexOf, so a null command with no controller throws NullPointerException.
        if (log.getRemoteController() != null){
            RealController remoteController = log.getRemoteController();
            holder.text_stato.setText(Utils.convertCommandToString(log.getCmd(), context));
            holder.text_nome_user.setText(remoteController.getAlias());
        } else if(log.getCmd().indexOf(context.getResources().getString(R.string.remote_control)) == 0){
            holder.text_stato.setText(Utils.convertCommandToString(log.getCmd(), context));
        } else {
            holder.text_stato.setText(Utils.convertCommandToString(log.getCmd(), context));
        }
        holder.text_data.setText(log.getCreatedAt());

        return convertView;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder holder;
        // Unlike the rows, headers keep their holder as the view's tag, so a recycled header skips
        // the lookups; the cast relies on the tag having been set by this method.
        if (view == null) {
            holder = new HeaderViewHolder();
            // Passing the parent with attachToRoot set to false applies the header layout's params
            // without adding the view, which the sticky list does itself.
            view = inflater.inflate(R.layout.item_log_header, viewGroup, false);
            holder.text = (MyTextView)view.findViewById(R.id.text_nome_automazione);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // The header label comes from the entry at this position, so the first entry of each group
        // decides the text shown.
        final LogEntity log = logs.get(i);
        holder.text.setText(log.getMeseName());

        return view;
    }

    @Override
    public long getHeaderId(int i) {

        // Positions that share a getMeseInt value fall under one header: ids 3, 3, 4 give two
        // headers, the first spanning positions 0 and 1.
        LogEntity entity = logs.get(i);

        return entity.getMeseInt();
    }

    class HeaderViewHolder {
        MyTextView text;
    }

    class ViewHolder {
        MyTextView text_nome_user;
        MyTextView text_nome_automazione ;
        MyTextView text_gruppo;
        MyTextView text_stato;
        MyTextView text_data;
    }
}
