/*
 * A single slide for the material intro screen library. newInstance packs a title, an animation
 * file name, an HTML description and a text alignment into the argument bundle, and onCreateView
 * reads them back to fill a title, a Lottie animation view and a description. The animation
 * restarts from its first frame on every resume and is cancelled on stop, and the slide always
 * lets the user move forward.
 */
package fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import io.github.dreierf.materialintroscreen.SlideFragment;

import it.valvabex.mykinggate.R;

import model.MyTextView;

public class HomeboardingSlideFragment extends SlideFragment {

    LottieAnimationView animationViewSlide;
    MyTextView  titleSlide,descriptionSlide;



    private String filenameAnimation;
    private String folderImages;

    private String title;
    private String description;
    private int alignmentText;

    private Activity activity;

    /**
     * The bundle keys must match the ones read in onCreateView. A null filenameAnimation hides the
     * animation view, and alignmentText goes straight to View.setTextAlignment, so it should be
     * one of the View.TEXT_ALIGNMENT_* constants.
     */
    public static HomeboardingSlideFragment newInstance(String title, String filenameAnimation, String message, int alignmentText) {
        Bundle args = new Bundle();
        args.putString("titleSlide", title);
        args.putString("filenameAnimation", filenameAnimation);
        args.putString("descriptionSlide", message);
        args.putInt("alignment", alignmentText);

        HomeboardingSlideFragment fragment = new HomeboardingSlideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_slide, container, false);

        Bundle bundle = getArguments();
         title = bundle.getString("titleSlide");
        filenameAnimation = bundle.getString("filenameAnimation");
        description = bundle.getString("descriptionSlide");
        alignmentText = bundle.getInt("alignment");


        activity = getActivity();

        titleSlide = view.findViewById(R.id.title_slide);
        animationViewSlide = view.findViewById(R.id.animation_view_slide);

        descriptionSlide = view.findViewById(R.id.description_slide);

        // set di tutti i campi.....


        titleSlide.setText(title);

        if(folderImages != null){
            animationViewSlide.setImageAssetsFolder(folderImages);
        }

        // With no file name, the view is set to GONE so it takes no layout space; onResume still
        // calls playAnimation on it.
        if(filenameAnimation != null){
            animationViewSlide.setAnimation(filenameAnimation);
        }
        else{
            animationViewSlide.setVisibility(View.GONE);
        }

        // The description is parsed as HTML, so markup such as bold tags shows as styling rather
        // than as literal text.
        descriptionSlide.setText(Html.fromHtml(description));

        // setTextAlignment exists only from API 17, so older devices keep the layout's own
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            descriptionSlide.setTextAlignment(alignmentText);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancelling and resetting progress to 0 makes a return to this slide replay from the
        // start instead of continuing mid-way.
        animationViewSlide.cancelAnimation();
        animationViewSlide.setProgress(0);
        animationViewSlide.playAnimation();

    }

    @Override
    public void onStop()
    {   super.onStop();
        animationViewSlide.cancelAnimation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public boolean canMoveFurther() {
        // Returning true lets the user swipe past this slide without any condition.
        return true;
    }

    @Override
    public int backgroundColor() {
        return android.R.color.black;
    }

    @Override
    public int buttonsColor() {
        return R.color.coloreActionBarAlpha;
    }


}
