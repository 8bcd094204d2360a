package com.renbenor.androidclient.player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.player.OnNavigationToolbarEvent;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;

/**
 * Fragment for the navigation toolbar. Contains the event and caption buttons, as well as a search
 * field and related buttons.
 */
public class FragmentNavigationToolbar extends FragmentBase {

    private static final String LOG_TAG = "NavigationToolbarFragment";
    private ImageButton mEventsButton;
    private ImageButton mCaptionsButton;
    private TextView mSearchTextView;
    private Button mCancelButton;
    /**
     * True while the search box owns the toolbar. setSearchMode acts only when the requested mode
     * differs from this flag, so repeated focus or cancel events do nothing.
     */
    private boolean mInSearchMode;
    /**
     * Once hideButtons sets this, nothing here clears it. The events and captions buttons
     * therefore stay gone after search mode ends.
     */
    private boolean mButtonsHidden;

    private OnNavigationToolbarEvent mNavigationToolbarEventListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RenbenorLogger.instance().d(LOG_TAG, "OnCreateView");

        View rootView = inflater.inflate(R.layout.fragment_video_navigation_toolbar, container, false);
        setupButtons(rootView);

        return rootView;
    }

    public void setOnNavigationToolbarButton(OnNavigationToolbarEvent listener) {
        mNavigationToolbarEventListener = listener;
    }

    private void setupButtons(View rootView) {
        // Get references to the elements of the view.
        mEventsButton = (ImageButton)rootView.findViewById(R.id.NavigationToolbar_ButtonEvents);
        mCaptionsButton = (ImageButton)rootView.findViewById(R.id.NavigationToolbar_ButtonCaptions);
        mSearchTextView = (TextView) rootView.findViewById(R.id.NavigationToolbar_SearchBox);
        mCancelButton = (Button)rootView.findViewById(R.id.NavigationToolbar_ButtonCancel);

        // The toolbar starts on events. The listener is notified only if it was set before the
        // view was created.
        switchToEvents();

        mEventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                switchToEvents();
            }
        });

        mCaptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                switchToCaptions();
            }
        });

        mSearchTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        searchButtonClicked();
                    } catch (RenbenorException e) {
                        e.processException();
                    }
                    handled = true;
                }

                return handled;
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    cancelButtonClicked();
                } catch (RenbenorException e) {
                    e.processException();
                }
            }
        });

        // Focus drives search mode. Gaining focus hides the events and captions buttons and shows
        // cancel; losing focus leaves search mode.
        mSearchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                RenbenorLogger.instance().d(LOG_TAG, "Search text focus event with hasFocus=%b", hasFocus);
                try {
                    searchBoxFocusChange(hasFocus);
                } catch (RenbenorException e) {
                    e.processException();
                }
            }
        });
    }

    /**
     * The handler for when the cancel button is clicked.
     */
    void cancelButtonClicked() throws RenbenorException {
        setSearchMode(false);
    }

    /**
     * The handler for when the search box focus changes.
     * @param hasFocus True if the search box just received focus, false if the search box just
     *                 lost focus.
     * @throws RenbenorException
     */
    void searchBoxFocusChange(boolean hasFocus) throws RenbenorException
    {
        setSearchMode(hasFocus);
    }

    /**
     * The handler for when the search button is clicked.
     */
    void searchButtonClicked() throws RenbenorException {
        String searchText = mSearchTextView.getText().toString();
        // An empty query is ignored: the keyboard stays open and no search is requested.
        if (searchText.length() > 0) {
            // Hide the keyboard after a search is requested.
            hideKeyboard();
            mNavigationToolbarEventListener.searchRequested(searchText);
        }
    }

    /**
     * The handler for when the events button is clicked.
     */
    public void switchToEvents() {
        selectButton(mEventsButton, true);
        selectButton(mCaptionsButton, false);

        if (mNavigationToolbarEventListener != null) {
            mNavigationToolbarEventListener.eventsButtonClicked();
        }
    }

    /**
     * The handler for when the captions button is clicked.
     */
    public void switchToCaptions() {
        selectButton(mEventsButton, false);
        selectButton(mCaptionsButton, true);

        if (mNavigationToolbarEventListener != null) {
            mNavigationToolbarEventListener.captionsButtonClicked();
        }
    }

    /**
     * Switches between caption image and search box based on parameter
     * @param enterSearch whether we should enter "search" or "caption" mode
     */
    private void setSearchMode(boolean enterSearch) throws RenbenorException {
        RenbenorLogger.instance().d(LOG_TAG, "setSearchMode called with %b", enterSearch);
        if (enterSearch != mInSearchMode) {
            // The flag is updated before clearFocus below. The focus-loss callback that re-enters
            // this method then sees no change and returns.
            mInSearchMode = enterSearch;

            // Update visibility of elements in the toolbar for search mode.
            mCaptionsButton.setVisibility(enterSearch || mButtonsHidden ? View.GONE : View.VISIBLE);
            mEventsButton.setVisibility(enterSearch || mButtonsHidden ? View.GONE : View.VISIBLE);
            mCancelButton.setVisibility(enterSearch ? View.VISIBLE : View.GONE);

            if (!enterSearch) {
                // Leaving search mode discards the typed text, so the next search starts empty.
                mSearchTextView.setText("");
                mSearchTextView.clearFocus();
                hideKeyboard();
            }

            if (mNavigationToolbarEventListener != null) {
                mNavigationToolbarEventListener.switchedToSearchMode(enterSearch);
            }
        }
    }

    private void hideKeyboard() {
        // This needs the fragment attached to an activity. The search box's window token
        // identifies whose keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchTextView.getWindowToken(), 0);
    }

    /**
     * Manages the specified ImageView as the selected toolbar button.
     * @param button The ImageView that we will mark as either selected or not.
     * @param selected If true, the button is selected. Otherwise, the button is unselected.
     */
    private void selectButton(ImageButton button, boolean selected) {
        // A selected button is also disabled, so tapping the current tab again does not re-run its
        // handler or re-notify the listener.
        button.setSelected(selected);
        button.setEnabled(!selected);
    }

    /**
     * This overrides the enabled state that selectButton set. The next switch to either tab sets
     * it again.
     */
    public void enableCaptionsButton(boolean enabled) {
        mCaptionsButton.setEnabled(enabled);
    }

    /**
     * Hides the captions and events buttons.
     */
    public void hideButtons() {
        RenbenorLogger.instance().i(LOG_TAG, "Hiding captions / events buttons");
        // Only this flag keeps the buttons hidden across later search mode changes. The cancel
        // button's visibility is left as it is.
        mButtonsHidden = true;
        mCaptionsButton.setVisibility(View.GONE);
        mEventsButton.setVisibility(View.GONE);
    }
}
