/*
 * Fills the player's top bar with the video title and a description line. setInfo first writes the
 * author name into the description. When a start time is present and parses into a formatted date,
 * it overwrites that with a resource-formatted status built from the author and the date. It reads
 * from getView, so it must run after onCreateView has produced the layout.
 */
package com.renbenor.androidclient.player.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.common.FragmentBase;
import com.renbenor.androidclient.data.VideoParameters;
import com.renbenor.androidclient.util.RenbenorEnvironment;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.renbenor.androidclient.util.RenbenorTimeUtils;

import java.util.Calendar;

public class FragmentTopBar extends FragmentBase {
	private static final String LOG_TAG = "FragmentTopBar";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RenbenorLogger.instance().d(LOG_TAG, "OnCreateView");
        View view = inflater.inflate(R.layout.fragment_video_topbar, container, false);
        return view;
	}

	public void setInfo(VideoParameters videoParameters) {
		// getView is cast to ViewGroup so both text views can be looked up inside the inflated top
		// bar.
		final ViewGroup topbar = (ViewGroup)getView();
		final String authorName = videoParameters.getAuthorName();
		final String title = videoParameters.getVideoTitle();
		RenbenorLogger.instance().i(LOG_TAG, "Video title: \"%s\", author: \"%s\"",
				title, authorName);
		((TextView)topbar.findViewById(R.id.Topbar_VideoTitleText)).setText(title);
		((TextView)topbar.findViewById(R.id.Topbar_VideoDescriptionText)).setText(authorName);
		
		final String startTime = videoParameters.getVideoStartTime();
		if (startTime != null) {
			// The start time is read as JSON time text, and a null formatted date covers text that
			// does not parse.
			final Calendar startCal = RenbenorTimeUtils.parseJSONTime(startTime);
			final String formattedDate = RenbenorTimeUtils.calendarToFormattedDate(startCal);
			if (formattedDate != null) {
				RenbenorLogger.instance().d(LOG_TAG, "Video DateTime is %s", formattedDate);
				String status = RenbenorEnvironment.instance().getStringFromResources(R.string.topbar_status_format, authorName, formattedDate);
				((TextView)topbar.findViewById(R.id.Topbar_VideoDescriptionText)).setText(status);
			} else {
				// On a bad date the description keeps the plain author name set above.
				RenbenorLogger.instance().w(LOG_TAG, "Date string %s is not a valid date", startTime);
			}
		}
	}

}
