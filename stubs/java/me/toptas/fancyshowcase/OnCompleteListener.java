/* Stand-in for FancyShowCaseView (me.toptas.fancyshowcase, not served by any registry):
   told when the last showcase of a FancyShowCaseQueue has been dismissed. */
package me.toptas.fancyshowcase;

public interface OnCompleteListener {

    void onComplete();
}
