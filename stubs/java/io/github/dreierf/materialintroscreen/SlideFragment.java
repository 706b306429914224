/* Stand-in for material-intro-screen (io.github.dreierf.materialintroscreen, not served by any registry):
   one slide of a MaterialIntroActivity; subclasses give its view and say whether the user may move on
   and which colours (colour resource ids) the screen takes while it shows. */
package io.github.dreierf.materialintroscreen;

import androidx.fragment.app.Fragment;

public class SlideFragment extends Fragment {

    /** Whether the user may go past this slide. */
    public boolean canMoveFurther() {
        return true;
    }

    /** Colour resource id of the screen's background while this slide shows. */
    public int backgroundColor() {
        return android.R.color.white;
    }

    /** Colour resource id of the next/finish button while this slide shows. */
    public int buttonsColor() {
        return android.R.color.darker_gray;
    }
}
