/*
 * Holds the size and offset of one video surface, filled through ParsingAnnotation from integer
 * fields. Equality and hashing both cover all five integers, so two instances parsed from the same
 * values act as the same key in hashed collections, and toString gives a fixed-locale summary.
 */
package com.renbenor.androidclient.data.parsing;

import android.annotation.SuppressLint;

import com.renbenor.androidclient.data.ParsingAnnotation;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class VideoSurfaceData {

    @ParsingAnnotation(fieldName = "VideoIndex", fieldType = ParsingAnnotation.FieldType.Int)
    public int mVideoIndex;

    @ParsingAnnotation(fieldName = "Width", fieldType = ParsingAnnotation.FieldType.Int)
    public int mWidth;

    @ParsingAnnotation(fieldName = "Height", fieldType = ParsingAnnotation.FieldType.Int)
    public int mHeight;

    @ParsingAnnotation(fieldName = "OffsetX", fieldType = ParsingAnnotation.FieldType.Int)
    public int mOffsetX;

    @ParsingAnnotation(fieldName = "OffsetY", fieldType = ParsingAnnotation.FieldType.Int)
    public int mOffsetY;

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII regardless of the device locale.
        return String.format(Locale.US, "Index: %d, W: %d, H: %d, OffsetX:%d, OffsetY: %d",
                mVideoIndex, mWidth, mHeight, mOffsetX, mOffsetY);
    }

    /**
     * Combines the same five fields that equals compares, so equal objects always hash alike; with
     * every field zero the result is 31 to the fifth power, 28629151.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mHeight;
        result = prime * result + mOffsetX;
        result = prime * result + mOffsetY;
        result = prime * result + mVideoIndex;
        result = prime * result + mWidth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        VideoSurfaceData other = (VideoSurfaceData) obj;
        if (mHeight != other.mHeight) {
            return false;
        }

        if (mOffsetX != other.mOffsetX) {
            return false;
        }

        if (mOffsetY != other.mOffsetY) {
            return false;
        }

        if (mVideoIndex != other.mVideoIndex) {
            return false;
        }

        if (mWidth != other.mWidth) {
            return false;
        }

        return true;
    }

    public int getWidth() {
        return mWidth;
    }

    public double getHeight() {
        return mHeight;
    }

    public int getOffsetX() {
        return mOffsetX;
    }

}
