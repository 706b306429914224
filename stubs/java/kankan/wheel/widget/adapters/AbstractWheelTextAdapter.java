/* Stand-in for the kankan wheel widget (kankan.wheel.widget.adapters, not served by any registry):
   an adapter whose items are a text, put in a TextView inflated from a layout (or a plain TextView). */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /** No layout (a plain TextView is made) or no text view id (the item view itself is the TextView). */
    public static final int NO_RESOURCE = 0;

    protected Context context;

    private final int itemResource;
    private final int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    /** The text shown for the item at index. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = cachedView != null ? cachedView : createView(parent);
        TextView text = findTextView(view);
        if (text != null) {
            text.setText(getItemText(index));
        }
        return view;
    }

    private View createView(ViewGroup parent) {
        if (itemResource == NO_RESOURCE) {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            return text;
        }
        return LayoutInflater.from(context).inflate(itemResource, parent, false);
    }

    private TextView findTextView(View view) {
        if (itemTextResource != NO_RESOURCE) {
            View found = view.findViewById(itemTextResource);
            return found instanceof TextView ? (TextView) found : null;
        }
        return view instanceof TextView ? (TextView) view : null;
    }
}
