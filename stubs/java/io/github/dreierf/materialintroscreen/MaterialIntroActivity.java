/* Stand-in for material-intro-screen (io.github.dreierf.materialintroscreen, not served by any registry):
   an AppCompatActivity showing the added SlideFragments in a ViewPager, with a next button and, on the
   last slide, a finish button (both built in code). A slide whose canMoveFurther() is false cannot be
   left forwards; the screen and buttons take each slide's backgroundColor()/buttonsColor(); passing the
   last slide calls onFinish(). */
package io.github.dreierf.materialintroscreen;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class MaterialIntroActivity extends AppCompatActivity {

    /** Fixed so that restored slide fragments find their container; outside the resource id ranges. */
    private static final int PAGER_ID = 0x00fa0001;
    private static final int BUTTON_SIZE_DP = 56;
    private static final int BUTTON_MARGIN_DP = 16;

    private final List<SlideFragment> slides = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    private FrameLayout root;
    private ViewPager pager;
    private SlidesAdapter adapter;
    private TextView nextButton;
    private TextView finishButton;
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        root = new FrameLayout(this);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new SlidesAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new PageListener());
        root.addView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Only a next button and a finish button are built here, unlike the material-intro-screen
        // library, which also has back and skip buttons and a page indicator.
        nextButton = createButton("\u203A", "next");
        nextButton.setOnClickListener(v -> moveOn());
        finishButton = createButton("\u2713", "finish");
        finishButton.setOnClickListener(v -> moveOn());

        setContentView(root);
        updateButtons();
    }

    /** Adds a slide after the ones added before. */
    public void addSlide(SlideFragment slide) {
        slides.add(slide);
        adapter.notifyDataSetChanged();
        if (slides.size() == 1) {
            applyColors(0, 0f);
        }
        updateButtons();
    }

    /** Called when the user passes the last slide. */
    public void onFinish() {
    }

    private TextView createButton(String text, String description) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setContentDescription(description);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        button.setBackground(new GradientDrawable());
        ((GradientDrawable) button.getBackground()).setShape(GradientDrawable.OVAL);
        int size = dp(BUTTON_SIZE_DP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.END);
        params.setMargins(0, 0, dp(BUTTON_MARGIN_DP), dp(BUTTON_MARGIN_DP));
        root.addView(button, params);
        return button;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Next or finish: moves on only when the current slide allows it. */
    private void moveOn() {
        int position = pager.getCurrentItem();
        if (position >= slides.size() || !slides.get(position).canMoveFurther()) {
            // This stub ignores a blocked move without any message, unlike the library, which
            // shows the slide's "cannot move further" error to the user.
            return;
        }
        if (position < slides.size() - 1) {
            pager.setCurrentItem(position + 1, true);
        } else {
            onFinish();
        }
    }

    private void updateButtons() {
        boolean last = currentPosition >= slides.size() - 1;
        nextButton.setVisibility(slides.isEmpty() || last ? View.GONE : View.VISIBLE);
        finishButton.setVisibility(!slides.isEmpty() && last ? View.VISIBLE : View.GONE);
    }

    /** Colours of slide position blended towards the next slide's by offset (0 to 1). */
    private void applyColors(int position, float offset) {
        if (position >= slides.size()) {
            return;
        }
        SlideFragment slide = slides.get(position);
        int background = ContextCompat.getColor(this, slide.backgroundColor());
        int buttons = ContextCompat.getColor(this, slide.buttonsColor());
        if (offset > 0f && position + 1 < slides.size()) {
            SlideFragment next = slides.get(position + 1);
            background = (Integer) argbEvaluator.evaluate(offset, background, ContextCompat.getColor(this, next.backgroundColor()));
            buttons = (Integer) argbEvaluator.evaluate(offset, buttons, ContextCompat.getColor(this, next.buttonsColor()));
        }
        root.setBackgroundColor(background);
        ((GradientDrawable) nextButton.getBackground()).setColor(buttons);
        ((GradientDrawable) finishButton.getBackground()).setColor(buttons);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            applyColors(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            for (int passed = currentPosition; passed < position; passed++) {
                if (!slides.get(passed).canMoveFurther()) {
                    pager.setCurrentItem(passed, true);
                    return;
                }
            }
            currentPosition = position;
            applyColors(position, 0f);
            updateButtons();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class SlidesAdapter extends FragmentPagerAdapter {

        SlidesAdapter() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return slides.get(position);
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
