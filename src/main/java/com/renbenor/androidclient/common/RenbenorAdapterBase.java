package com.renbenor.androidclient.common;

import android.text.Html;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Base of the app's list adapters. The server marks search matches in its texts as
 * <span class="match">...</span>; they are shown in bold.
 */
public abstract class RenbenorAdapterBase extends BaseAdapter {

    protected void showHighlightedText(TextView view, String text) {
        if (text == null) {
            view.setText("");
        } else if (text.contains("<span class=\"match\">")) {
            view.setText(Html.fromHtml(text.replace("<span class=\"match\">", "<b>").replace("</span>", "</b>")));
        } else {
            view.setText(text);
        }
    }
}
