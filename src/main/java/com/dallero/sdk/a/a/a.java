package com.dallero.sdk.a.a;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad as the ad server delivers it: its type, orientation, media and the values its reports carry.
 * It travels to the ad screen in an intent and in the screen's saved state.
 */
public class a implements Parcelable {
    private final int type;
    private final int orientation;
    private final String id;
    private final String media;
    private final String report;
    private final String placement;

    public a(int type, int orientation, String id, String media, String report, String placement) {
        this.type = type;
        this.orientation = orientation;
        this.id = id;
        this.media = media;
        this.report = report;
        this.placement = placement;
    }

    /** The ad's type: 1 video, else image. */
    public int a() {
        return type;
    }

    /** The orientation the ad is shown in; 0 lets the view decide. */
    public int i() {
        return orientation;
    }

    /** The URL of the ad's image or video. */
    public String j() {
        return media;
    }

    /** The ad's id. */
    public String k() {
        return id;
    }

    /** The URL the ad's reports go to. */
    public String n() {
        return report;
    }

    /** The placement the ad was served for. */
    public String p() {
        return placement;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(orientation);
        dest.writeString(id);
        dest.writeString(media);
        dest.writeString(report);
        dest.writeString(placement);
    }

    public static final Creator<a> CREATOR = new Creator<a>() {
        @Override
        public a createFromParcel(Parcel in) {
            return new a(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public a[] newArray(int size) {
            return new a[size];
        }
    };
}
