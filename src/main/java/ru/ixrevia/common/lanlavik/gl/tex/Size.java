/*
 * Immutable width and height pair with a float aspect ratio, value equality and Parcelable
 * support. The Parcel constructor reads width then height, the order writeToParcel writes them.
 */
package ru.ixrevia.common.lanlavik.gl.tex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class Size implements Parcelable {
    public final int width;
    public final int height;
    public final float aspectRatio;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
        // Uses float division, so 1920x1080 gives about 1.7778; a height of 0 yields infinity or
        // NaN instead of throwing.
        aspectRatio = (float) width / height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof Size) {
            Size other = (Size) o;

            return width == other.width && height == other.height;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Symmetric in the two sides: 1920x1080 and 1080x1920 both hash to 60600 though they are
        // not equal. Equal sizes still hash equal.
        return Math.max(width, height) * 31 + Math.min(width, height);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%dx%d", width, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel source) {
            return new Size(source);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };

    public Size(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        aspectRatio = (float) width / height;
    }
}
