package com.renbenor.androidclient.signin;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorException;

/**
 * Fragment for viewing the about screen (version number, credits)
 */
public class FragmentAboutDialog extends DialogFragment {

    /**
     * Create the view for the fragment (fragment callback)
     *
     * @param inflater           Inflater used to create the view
     * @param container          View container that will hold the view
     * @param savedInstanceState Saved instance state from a previous load
     * @return Fragment view
     */
    @Override
    @SuppressLint("StringFormatInvalid")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about_dialog, container, false);

        TextView appVersion = (TextView) v.findViewById(R.id.AboutVersionTextView);

        // Any RenbenorException from the environment or from reading the credits is handed to
        // processException, and the partly filled view is still returned.
        try {
            String version = RenbenorEnvironment.instance().getAppVersion();
            // about_app_description is a format pattern with a slot for the version string; the
            // StringFormatInvalid lint check is suppressed for this method.
            appVersion.setText(String.format(getString(R.string.about_app_description), version));

            getDialog().setTitle(R.string.about_dialog_title);

            TextView creditsText = (TextView) v.findViewById(R.id.AboutCreditsTextView);
            // A scrolling movement method lets long credits scroll inside the TextView itself.
            creditsText.setMovementMethod(new ScrollingMovementMethod());
            showCredits(creditsText);
        } catch (RenbenorException e) {
            e.processException();
        }

        return v;
    }

    private void showCredits(TextView creditsText) throws RenbenorException {
        creditsText.setText(RenbenorEnvironment.readRawTextFile(
                ActivityBase.getAppContext(), R.raw.credits));
    }

}
