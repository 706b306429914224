/* Stand-in for the kankan wheel widget (kankan.wheel.widget, not served by any registry):
   told each time a WheelView's current item changes. */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
