/* Stand-in for the kankan wheel widget (kankan.wheel.widget.adapters, not served by any registry):
   what a WheelView asks of its adapter. */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /** The view of one item; cachedView is the view this adapter returned for it before, or null. */
    View getItem(int index, View cachedView, ViewGroup parent);
}
