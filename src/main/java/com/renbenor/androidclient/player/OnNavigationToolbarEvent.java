package com.renbenor.androidclient.player;

import com.renbenor.androidclient.util.RenbenorException;

/**
 * Callbacks from the navigation toolbar. Only the search-related calls may throw RenbenorException.
 */
public interface OnNavigationToolbarEvent
{
    public void switchedToSearchMode(boolean enterSearchMode) throws RenbenorException;
    public void captionsButtonClicked();
    public void searchRequested(String query) throws RenbenorException;
    public void eventsButtonClicked();
}
