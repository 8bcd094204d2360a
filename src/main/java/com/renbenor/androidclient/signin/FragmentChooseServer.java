package com.renbenor.androidclient.signin;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.SignInActivity;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorLoginManager;
import com.renbenor.androidclient.util.RenbenorPreferences;
import com.renbenor.androidclient.util.RenbenorUrlUtils;

import java.util.List;

/**
 * Fragment to specify the server URL
 */
public class FragmentChooseServer extends DialogFragment {

    /**
     * Log tag for logging
     */
    private static final String LOG_TAG = "FragmentChooseServer";
    /**
     * Result code for the OK button
     */
    public static final int OK_PRESSED = 1;
    /**
     * Result code for the CANCEL button
     */
    public static final int CANCEL_PRESSED = 2;

    /**
     * The edit text for selecting the server name
     */
    private AutoCompleteTextView mEditText;

    /**
     * The "Cancel" button
     */
    private Button mCancelButton;

    /**
     * The "OK" button
     */
    private Button mOkButton;

    /**
     * The last server name stored in preferences
     */
    private String mLastServer;

    /**
     * Called by the framework to create the view for the dialog
     *
     * @param inflater           Inflater used to create the view
     * @param container          Container for the view
     * @param savedInstanceState Saved instance state for the view
     * @return The dialog view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Remove the title bar from the dialog's window
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the view from the XML layout
        View v = inflater.inflate(R.layout.fragment_login_choose_server, container, false);

        // Grab the server editText
        mEditText = (AutoCompleteTextView) v.findViewById(R.id.Login_ServerNameEditText);
        // A failure here, such as reading the server list, is reported but the dialog is still
        // built.
        try {
            setupEditText();
        } catch (RenbenorException e) {
            e.processException();
        }

        // Add the functionality to the buttons
        setupButtons(v);

        //Populate the fields with the current values
        try {
            // setupButtons must run before this call: setText below fires onTextChanged, which
            // uses mOkButton and would fail if the buttons were not yet assigned.
            populateCurrentServer();
        } catch (RenbenorException e) {
            e.processException();
        }

        // Return the view
        return v;
    }

    /**
     * Commits with state loss allowed, so the dialog can be added even after the host has saved
     * its state, where the default show() would throw IllegalStateException. In that case the
     * dialog may not come back after the host is recreated.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction fts = manager.beginTransaction();
        fts.add(this, tag);
        fts.commitAllowingStateLoss();
    }

    /**
     * Configure the edittext
     */
    private void setupEditText() throws RenbenorException {
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both a hardware Enter key and the IME Done action submit. Returning false still
                // lets the default editor handling run.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    try {
                        performOkAction();
                    } catch (RenbenorException e) {
                        e.processException();
                    }

                }
                return false;
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is disabled while the field is empty. The keyboard path does not go through
                // this button, so normalizeUrl checks for empty input as well.
                mOkButton.setEnabled(s.length() != 0);
            }
        });

        // Fill the edit text with the stored list of server names
        List<String> serverList = RenbenorLoginManager.instance().getServerList();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, serverList);
        mEditText.setAdapter(adapter);
    }

    /**
     * Setup the text fields to reflect the current state
     */
    private void populateCurrentServer() throws RenbenorException {
        mLastServer = RenbenorPreferences.instance().getCurrentServerUrl();

        // Only populate the field if it currently has a non-default server name
        if (!RenbenorConfig.instance().getDefaultServerUrl().equals(mLastServer)) {
            mEditText.setText(RenbenorUrlUtils.stripProtocol(mLastServer));
            // Selecting all means typing replaces the whole entry.
            mEditText.selectAll();
        }
    }

    /**
     * Configure the buttons
     */
    private void setupButtons(View v) {
        mCancelButton = (Button) v.findViewById(R.id.Login_ServerName_Cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performCancelAction();
            }
        });

        mOkButton = (Button) v.findViewById(R.id.Login_ServerName_Ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    performOkAction();
                } catch (RenbenorException e) {
                    e.processException();
                }
            }
        });
    }

    /**
     * Apply the changes made to the server name and return the result to the sign-in activity
     */
    protected void performOkAction() throws RenbenorException {
        // The trimmed text is compared as typed, before normalizeUrl runs, against the stored
        // server URL without its protocol, as the field shows it.
        String newServerUrl = mEditText.getText().toString().trim();

        // Only store a new server if the server has changed
        if (!RenbenorUrlUtils.stripProtocol(mLastServer).equals(newServerUrl)) {
            String newServerString = normalizeUrl(newServerUrl);
            // Null means the input was empty: the dialog stays open and no result is sent to the
            // activity.
            if (null == newServerString) {
                return;
            }

            RenbenorLogger.instance().d(LOG_TAG, "The server name has changed from %s to %s",
                    mLastServer, newServerUrl);

            // Preferences, mLastServer and AppParameters all receive the same normalized https
            // URL.
            RenbenorPreferences.instance().setCurrentServerNameFromUrl(newServerString);
            mLastServer = newServerString;
            AppParameters.getInstance().setServerBaseUrl(newServerString);

            ((SignInActivity) getActivity()).onResult(getTargetRequestCode(), OK_PRESSED, null);
        } else {
            ((SignInActivity) getActivity()).onResult(getTargetRequestCode(), OK_PRESSED, null);
            // Both branches report OK_PRESSED, so the caller goes on even when nothing changed.
            // The cast requires the host to be a SignInActivity.
            RenbenorLogger.instance().d(LOG_TAG, "The server name has not changed");
        }

        // The dialog is dismissed only after the result has been delivered.
        dismiss();
    }

    private String normalizeUrl(String newServerUrl) {
        Uri uri;
        newServerUrl = newServerUrl.trim();
        Context context = getActivity().getApplicationContext();
        if (newServerUrl.length() == 0) {
            Toast.makeText(context, context.getString(R.string.login_illegal_server, newServerUrl),
                    Toast.LENGTH_LONG).show();
            return null;
        } else if (newServerUrl.toLowerCase().startsWith("http://")
                || newServerUrl.toLowerCase().startsWith("https://")
                || newServerUrl.toLowerCase().startsWith("renbenor://")) {
            uri = Uri.parse(newServerUrl);
        } else {
            uri = Uri.parse("https://" + newServerUrl);
        }

        // Keep only the host part and force https
        Uri.Builder builder = uri.buildUpon();
        builder.scheme("https");
        builder.path(null);
        builder.query(null);
        builder.fragment(null);
        newServerUrl = builder.build().toString();
        return newServerUrl;
    }

    /**
     * Cancel the changes and return back to the sign-in activity with the CANCEL_PRESSED code
     */
    private void performCancelAction() {
        ((SignInActivity) getActivity()).onResult(getTargetRequestCode(), CANCEL_PRESSED, null);
        // Cancel only reports CANCEL_PRESSED; preferences and AppParameters are left unchanged.
        dismiss();
    }

}
