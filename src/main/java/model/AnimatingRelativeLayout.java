package model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import it.valvabex.mykinggate.R;

/**
 * RelativeLayout che compare e scompare con un'animazione (pannelli a comparsa, maschera, sezioni
 * sovrapposte del dettaglio). La visibilità cambia subito alla chiamata, così isVisible e
 * getVisibility riportano già il nuovo stato; l'animazione viene comunque disegnata perché un
 * figlio con un'animazione in corso è disegnato anche se non è VISIBLE.
 */
public class AnimatingRelativeLayout extends RelativeLayout {

    private Animation inAnimation;
    private Animation outAnimation;

    public AnimatingRelativeLayout(Context context) {
        super(context);
        initAnimations(context);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations(context);
    }

    public AnimatingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimations(context);
    }

    /**
     * Defaults are the app's fade in and fade out; the callers may replace them.
     */
    private void initAnimations(Context context) {
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_alpha_appar);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_alpha_disappar);
    }

    public void overrideDefaultInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void overrideDefaultOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when already visible, so a repeated show does not replay the animation.
     */
    public void show() {
        if (isVisible())
            return;
        setVisibility(View.VISIBLE);
        if (inAnimation != null)
            startAnimation(inAnimation);
    }

    /**
     * GONE, so a hidden panel or mask neither takes space nor catches touches. Does nothing when
     * already hidden, so hiding a hidden layout does not flash it.
     */
    public void hide() {
        if (!isVisible())
            return;
        if (outAnimation != null)
            startAnimation(outAnimation);
        setVisibility(View.GONE);
    }
}
