/*
 * Plays a Lottie splash animation, with its images read from the "splashimages/" assets folder,
 * and when it ends opens the homeboarding screen or the login screen depending on
 * Utils.mustShowHomeboarding. finish() takes the splash out of the back stack, so pressing back
 * from the next screen does not return to it.
 */
package it.valvabex.mykinggate;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;

import model.Utils;

public class OpeningActivity extends Activity implements Animator.AnimatorListener{

    LottieAnimationView animationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening);
        animationView =  findViewById(R.id.animation_view);
        animationView.setImageAssetsFolder("splashimages/");
        animationView.addAnimatorListener(this);

    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {


        Intent intent;

        // The choice is made only when the animation ends; the start, cancel and repeat callbacks
        // do nothing.
        if(Utils.mustShowHomeboarding(this))
            intent = new Intent(this, HomeboardingActivity.class);
        else
            intent = new Intent(this, LoginActivity.class);

        startActivity(intent);
        finish();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
