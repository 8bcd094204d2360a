/*
 * Logs each lifecycle callback at debug level, tagged with the runtime subclass's simple name, and
 * then hands it to the support Fragment superclass. It also adds a helper that fades the
 * fragment's root view in or out.
 */
package com.renbenor.androidclient.common;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorLogger;

public class FragmentBase extends Fragment
{
    private static final String LOG_TAG = "FragmentBase";
    protected String mClassName;    //Used to prefix the logging calls to know which object they are coming from

    /**
     * The name comes from getClass() at construction, so a subclass such as a video list fragment
     * logs under its own name, not "FragmentBase".
     */
    public FragmentBase()
    {
        mClassName = getClass().getSimpleName();
    }

    /*
     * Lifecycle management
     */

    @Override
    public void onAttach(Activity activity) {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onAttach activity:%s", activity.toString());

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onDetach");

        super.onDetach();
    }

    @Override
    public void onPause() {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onPause");

        super.onPause();
    }

    @Override
    public void onResume() {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onResume");

        super.onResume();
    }

    @Override
    public void onStart() {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onStart");

        super.onStart();
    }

    @Override
    public void onStop() {
        RenbenorLogger.instance().d(mClassName, "Lifecycle:onStop");

        super.onStop();
    }

    /**
     * Fades the root view to full or zero alpha over the configured UI animation time. It returns
     * at once if the fragment is detached or has no view yet, since there is nothing to animate.
     */
    public void setVisibility(final boolean visible)
    {
        RenbenorLogger.instance().v(LOG_TAG, "Setting playbar visibility to %b", visible);

        if ( isDetached() || getView() == null ) {
            return;
        }

        // Fade the view in or out
        final View view = getView();
        // When showing, alpha is reset to 0 and the view is made VISIBLE before animating, so the
        // fade always starts from transparent, even if the view was INVISIBLE after an earlier
        // hide.
        if ( visible ) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
        }

        getView().animate().setDuration(RenbenorConfig.instance().getUIAnimationTimeInMS()).alpha(visible?1:0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // When hiding, the view only becomes INVISIBLE once the fade ends, so it stays
                // drawn while fading and keeps its layout space afterwards.
                if ( !visible ) {
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
}
