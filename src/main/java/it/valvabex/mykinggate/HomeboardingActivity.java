/*
 * Shows a four-slide introduction built on MaterialIntroActivity. When the user completes it, the
 * activity stores that it should not be shown again and moves on to LoginActivity.
 */
package it.valvabex.mykinggate;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import fragment.HomeboardingSlideFragment;

import io.github.dreierf.materialintroscreen.MaterialIntroActivity;

import model.Utils;

/*
 Class which extends to MaterialIntroActivity of External libraries, basing on the List of slides used to show
 the homeboarding of the app.
 */
public class HomeboardingActivity extends MaterialIntroActivity{

    /**
     * One field per slide. Each is built in onCreate from title, file name and description string
     * resources.
     */
    private HomeboardingSlideFragment fragmentHomeboarding1;
    private HomeboardingSlideFragment fragmentHomeboarding2;
    private HomeboardingSlideFragment fragmentHomeboarding3;
    private HomeboardingSlideFragment fragmentHomeboarding4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //only portrait mode below Android 8
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fragmentHomeboarding1 = HomeboardingSlideFragment.newInstance(getString(R.string.homeboarding_1_title), getString(R.string.homeboarding_1_filename), getString(R.string.homeboarding_1_description), View.TEXT_ALIGNMENT_CENTER);
        fragmentHomeboarding2 = HomeboardingSlideFragment.newInstance(getString(R.string.homeboarding_2_title), getString(R.string.homeboarding_2_filename), getString(R.string.homeboarding_2_description), View.TEXT_ALIGNMENT_CENTER);
        fragmentHomeboarding3 = HomeboardingSlideFragment.newInstance(getString(R.string.homeboarding_3_title), getString(R.string.homeboarding_3_filename), getString(R.string.homeboarding_3_description), View.TEXT_ALIGNMENT_CENTER);
        // The last slide has a null file name and start-aligned text, unlike the three centered
        // slides before it.
        fragmentHomeboarding4 = HomeboardingSlideFragment.newInstance(getString(R.string.homeboarding_4_title), null, getString(R.string.homeboarding_4_description), View.TEXT_ALIGNMENT_TEXT_START);

        // Slides are shown in the order they are added.
        addSlide(fragmentHomeboarding1);
        addSlide(fragmentHomeboarding2);
        addSlide(fragmentHomeboarding3);
        addSlide(fragmentHomeboarding4);
    }

    @Override
    public void onFinish() {
        super.onFinish();

        // Stores false for the show-homeboarding preference before the login screen opens.
        Utils.storeIfShowHomeboarding(this, false);

        startActivity(new Intent(HomeboardingActivity.this, LoginActivity.class));
        // Finishing removes the intro from the task, so pressing back from login does not return
        // to it.
        finish();
    }
}
