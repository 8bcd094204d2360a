/*
 * Plain holder for one contributor's display name, user key and bio, each tagged with its key as a
 * string.
 */
package com.renbenor.androidclient.data.parsing;

import com.renbenor.androidclient.data.ParsingAnnotation;

public class ContributorData {
    @ParsingAnnotation("DisplayName")
    public String mDisplayName;
    @ParsingAnnotation("UserKey")
    public String mUserKey;
    @ParsingAnnotation("Bio")
    public String mBio;
}
