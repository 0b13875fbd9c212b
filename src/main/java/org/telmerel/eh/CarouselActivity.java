/*
 * Shows an intro carousel of slides whose titles and descriptions come from the topic database,
 * advancing on its own and by swipe. onCreate fills slide text views looked up by derived names,
 * sets flipper animations for the text direction and restores the saved slide. dispatchTouchEvent
 * feeds every touch to a gesture detector whose fling handler changes slides and halts
 * auto-advance, while a tap on the flipper pauses or resumes it. Two buttons open MainActivity,
 * asking it to log in or, before the first sync, to sync.
 */
package org.telmerel.eh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.model.User;
import org.telmerel.eh.sync.DataSynchronizer;
import org.telmerel.eh.util.LanguageUtil;

public class CarouselActivity extends AppCompatActivity {

    private ViewFlipper mViewFlipper;
    /**
     * A fling counts as a swipe only when its horizontal travel exceeds this many pixels and its
     * horizontal speed exceeds the velocity threshold; e.g. a drag from x=500 to x=300 at 800 px/s
     * passes both (200 > 120, 800 > 200).
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Bundle key under which onSaveInstanceState stores the shown slide index and onCreate reads
     * it back.
     */
    private static final String FLIPPER_POSITION_KEY = "FLIPPER_POSITION";
    private Animation.AnimationListener mAnimationListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so the layout is inflated after the
        // language has been applied.
        LanguageUtil.applyApplicationLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carousel);

        // preload content
        List<Topic> topics = DatabaseHelper.getMainMenu(getApplicationContext());
        // An empty menu makes the synchronizer load the initial topics, translations and static
        // pages, and the menu is then read again.
        if (topics.size() == 0) {
            DataSynchronizer.getInstance(this).loadInitialTopics();
            DataSynchronizer.getInstance(this).loadInitialTranslations();
            DataSynchronizer.getInstance(this).loadInitialStaticPages();
            topics = DatabaseHelper.getMainMenu(this);
        }

        for (Topic t : topics) {
            // Topics without an English name fall back to their CSS class name for the view id.
            String englishName = t.getEnglishName() != null
                    ? t.getEnglishName()
                    : t.getCssClassName();
            // Spaces and hyphens become underscores, e.g. "First-Aid Kit" gives "first_aid_kit",
            // looked up as "title_first_aid_kit" and "text_first_aid_kit".
            String topicName = englishName.toLowerCase().replace(" ", "_").replace("-", "_");

            try {
                // The id is resolved by name in the package named by app_id, so each topic needs a
                // matching view in the layout.
                TextView newText = (TextView) findViewById(getResources().getIdentifier("title_" + topicName, "id", getString(R.string.app_id)));
                newText.setText(t.getName());

                // A topic whose English name holds both "getting" and "ready" fills a slide for
                // each child topic instead of its own description.
                if (englishName.toLowerCase().contains("getting")&&englishName.toLowerCase().contains("ready")){
                    for (Topic subTopic: DatabaseHelper.getHelper(getApplicationContext()).getTopicDao().getChildTopics(t.getId())) {
                        String subTopicName = subTopic.getEnglishName().toLowerCase().replace(" ", "_");
                        TextView newText2 = (TextView) findViewById(getResources().getIdentifier("title_" + subTopicName, "id", getString(R.string.app_id)));
                        newText2.setText(subTopic.getName());
                        TextView newDescr = (TextView) findViewById(getResources().getIdentifier("text_" + subTopicName, "id", getString(R.string.app_id)));
                        newDescr.setText(subTopic.getDescription());
                    }
                } else {
                    TextView newDescr = (TextView) findViewById(getResources().getIdentifier("text_" + topicName, "id", getString(R.string.app_id)));
                    newDescr.setText(t.getDescription());
                }
            } catch (Exception e) {
                // Any failing lookup or cast only logs the topic name, and the loop goes on with
                // the next topic.
                Log.d("CAROUSEL", topicName);
                e.printStackTrace();
            }

        }

        // get the ViewFlipper
        mViewFlipper = findViewById(R.id.view_flipper);

        // set the interval in which each of the views will disappear
        // with auto-flipping
        mViewFlipper.setFlipInterval(5000);

        // Right-to-left languages slide in from the other side, and on API 17 and later the
        // flipper's layout direction is mirrored too.
        if (LanguageUtil.isRTL(getApplicationContext())) {
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mViewFlipper.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }
        else {
            mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in));
            mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out));
        }

        // With auto-start the flipper begins cycling every 5 seconds once attached, without a
        // startFlipping call.
        mViewFlipper.setAutoStart(true);

        setListeners((TextView) findViewById(R.id.button_sign_in) ,  (TextView) findViewById(R.id.button_skip));

        ((TextView) findViewById(R.id.title_emergency)).setText(LanguageUtil.getText(this, "EMERGENCY").toUpperCase());
        ((TextView) findViewById(R.id.title_handbook)).setText(LanguageUtil.getText(this, "HANDBOOK").toUpperCase());

        ((TextView) findViewById(R.id.intro_description)).setText(LanguageUtil.getText(this, "EMERGENCY_HANDBOOK_DESCRIPTION"));

        // A tap pauses or resumes the auto-advance.
        mViewFlipper.setOnClickListener(toggleFlipperOnClick);

        // Restores the slide saved by onSaveInstanceState, defaulting to the first.
        if (savedInstanceState != null) {
            int flipperPosition = savedInstanceState.getInt(FLIPPER_POSITION_KEY, 0);
            mViewFlipper.setDisplayedChild(flipperPosition);
        }
    }

    /**
     * This field is set up before onCreate runs, so dispatchTouchEvent below can use it.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());

    /**
     * Picks the animations for the swipe direction on each fling, replacing those set in onCreate,
     * and in right-to-left layouts swaps next and previous so the content follows the finger.
     */
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            try {

                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE

                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // Right to left swipe action

                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in));

                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out));

                    if (LanguageUtil.isRTL(getApplicationContext())) {
                        mViewFlipper.showPrevious();
                    }
                    else {
                        mViewFlipper.showNext();
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE

                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                    // left to right swipe action

                    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in));

                    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out));

                    if (LanguageUtil.isRTL(getApplicationContext())) {
                        mViewFlipper.showNext();
                    }
                    else {
                        mViewFlipper.showPrevious();
                    }
                }

                // once flipped stop autostarting further flipping, and drop the click the swipe ends in.
                mViewFlipper.stopFlipping();
                mViewFlipper.cancelPendingInputEvents();


                // Reached for every fling that does not throw, even one below the thresholds, so
                // auto-advance stops on any fling.
                return true;
            } catch (Exception e) {
                e.printStackTrace();

            }
            return false;
        }
    }

    /**
     * Called when the user touches the screen in this activity.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views get the touch first; the return value is only the detector's, so the activity
        // reports a touch handled only when the detector consumed it.
        super.dispatchTouchEvent(ev);
        // Delegate the touch to the gestureDetector
        return detector.onTouchEvent(ev);
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app language after a configuration change, which may otherwise bring back
        // the system locale.
        LanguageUtil.applyApplicationLanguage(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the shown slide index so onCreate can reopen the same slide after recreation.
        outState.putInt(FLIPPER_POSITION_KEY, mViewFlipper.getDisplayedChild());
        super.onSaveInstanceState(outState);
    }

    private void setListeners(TextView button_sign_in, TextView button_skip) {
        String loginText = LanguageUtil.getText(this, "LOGIN");
        String skipText = LanguageUtil.getText(this, "SKIP");
        button_sign_in.setText(loginText);
        // A logged-in user never sees the sign-in button, so it only gets a listener when shown.
        if (User.getUserLoggedIn(this))
            button_sign_in.setVisibility(View.GONE);
        else
            button_sign_in.setOnClickListener(onClickLogin);
        button_skip.setText(skipText);
        button_skip.setOnClickListener(onClickSkip);
    }

    /**
     * Opens the main screen with the login action.
     */
    private View.OnClickListener onClickLogin = view -> {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("action", "login");
        startActivity(intent);
    };

    /**
     * Opens the main screen, asking for a sync if the initial one has not been done yet.
     */
    private View.OnClickListener onClickSkip = view -> {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A missing preference counts as not synced, so a fresh install asks MainActivity to sync.
        boolean initialSyncDone = preferences.getBoolean(getApplicationContext().getString(R.string.initial_sync_done), false);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        if (!initialSyncDone)
            intent.putExtra("action", "sync");
        startActivity(intent);
    };

    View.OnClickListener toggleFlipperOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Toggles between paused and running.
            if (mViewFlipper.isFlipping()) {
                mViewFlipper.stopFlipping();
            } else {
                mViewFlipper.startFlipping();
            }
        }
    };
}
