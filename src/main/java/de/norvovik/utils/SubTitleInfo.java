package de.norvovik.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle of a movie: its URL at the backend, the local file it was downloaded to, and its
 * language (the name shown in the subtitle menu).
 */
public class SubTitleInfo implements Parcelable {

    public String aUrl;
    public String aFilePath;
    public String aLanguage;

    public SubTitleInfo() {
    }

    private SubTitleInfo( Parcel in ) {
        aUrl = in.readString();
        aFilePath = in.readString();
        aLanguage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString( aUrl );
        dest.writeString( aFilePath );
        dest.writeString( aLanguage );
    }

    public static final Parcelable.Creator<SubTitleInfo> CREATOR = new Parcelable.Creator<SubTitleInfo>() {

        @Override
        public SubTitleInfo createFromParcel( Parcel in ) {
            return new SubTitleInfo( in );
        }

        @Override
        public SubTitleInfo[] newArray( int size ) {
            return new SubTitleInfo[size];
        }
    };
}
