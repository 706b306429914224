/* Stand-in for FancyShowCaseView (me.toptas.fancyshowcase, not served by any registry):
   shows its showcases one after another, each once the one before is dismissed, then tells the
   complete listener. */
package me.toptas.fancyshowcase;

import java.util.LinkedList;
import java.util.Queue;

public class FancyShowCaseQueue {

    private final Queue<FancyShowCaseView> queue = new LinkedList<>();
    private OnCompleteListener completeListener;

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        queue.add(view);
        return this;
    }

    public void setCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    /** Shows the next showcase, or tells the complete listener when none is left. */
    public void show() {
        FancyShowCaseView next = queue.poll();
        if (next == null) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }
        next.setDismissListener(this::show);
        next.show();
    }
}
