/*
 * Carries a place between app components: name, address, detail, memo, coordinates held in a
 * Location, a checked flag and an extra string. The constructors assign fields directly. For the
 * Parcelable side, writeToParcel writes the fields and CREATOR rebuilds them through the Parcel
 * constructor and readFromParcel, so those two methods must keep the same field order. After
 * construction, only checked can change.
 */
package com.valdevio.zto.banbantaxi.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * 장소 정보를 앱 내부에서 저장하거나 전송하기 위한 객체
 */
public final class Place implements Parcelable {
    /**
     * Android looks up this public static CREATOR field by name when it unpacks Place objects from
     * a Parcel or Bundle.
     */
    public static final PlaceCreator CREATOR = new PlaceCreator(null);
    private String name;
    private String memo;
    private boolean checked;
    private Location location;
    private String address;
    private String detail;
    private String extra;

    /**
     * Coordinates are taken longitude first, then latitude: for latitude 37.5 and longitude 127.0,
     * pass 127.0 and then 37.5.
     */
    public Place(String name, String address, String detail, String memo, double longitude, double latitude, boolean checked) {
        this.name = name;
        this.address = address;
        this.detail = detail;
        this.memo = memo;
        this.checked = checked;
        this.extra = null;
        this.location = new Location("");
        this.location.setLongitude(longitude);
        this.location.setLatitude(latitude);
    }

    /**
     * Same as the seven-argument form, but also stores extra, which that form leaves null.
     */
    public Place(String name, String address, String detail, String memo, double longitude, double latitude, boolean checked, String extra) {
        this.name = name;
        this.address = address;
        this.detail = detail;
        this.memo = memo;
        this.checked = checked;
        this.extra = extra;
        this.location = new Location("");
        this.location.setLongitude(longitude);
        this.location.setLatitude(latitude);
    }

    /**
     * The short forms leave detail null and checked false.
     */
    public Place(String name, String address, String memo, double longitude, double latitude) {
        this.name = name;
        this.address = address;
        this.detail = null;
        this.memo = memo;
        this.checked = false;
        this.extra = null;
        this.location = new Location("");
        this.location.setLongitude(longitude);
        this.location.setLatitude(latitude);
    }

    /**
     * Adds the extra string to the short form above.
     */
    public Place(String name, String address, String memo, double longitude, double latitude, String extra) {
        this.name = name;
        this.address = address;
        this.detail = null;
        this.memo = memo;
        this.checked = false;
        this.extra = extra;
        this.location = new Location("");
        this.location.setLongitude(longitude);
        this.location.setLatitude(latitude);
    }

    /**
     * PlaceCreator rebuilds instances through this constructor, and every field comes from
     * readFromParcel.
     */
    public Place(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        this.readFromParcel(parcel);
    }

    /**
     * Read order must match writeToParcel exactly: name, address, detail, memo, location,
     * checked, extra. One mismatch shifts every later field.
     */
    private final void readFromParcel(Parcel parcel) {
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.detail = parcel.readString();
        this.memo = parcel.readString();
        // Location is itself Parcelable, so its bytes sit inline between memo and checked, as
        // written by location.writeToParcel.
        this.location = Location.CREATOR.createFromParcel(parcel);
        // checked travels as one byte, 1 or 0; any nonzero byte reads as true.
        this.checked = parcel.readByte() != 0;
        this.extra = parcel.readString();
    }

    public final String getMemo() {
        return this.memo;
    }

    public final String getName() {
        return this.name;
    }

    public final double getLatitude() {
        Location location = this.location;
        Intrinsics.checkNotNull(location);
        return location.getLatitude();
    }

    public final Location getLocation() {
        return location;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    public int describeContents() {
        return 0;
    }


    public final double getLongitude() {
        Location location = this.location;
        Intrinsics.checkNotNull(location);
        return location.getLongitude();
    }

    public final String getExtra() {
        return this.extra;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final String getAddress() {
        return this.address;
    }

    public final boolean isChecked() {
        return this.checked;
    }


    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The field order here defines the format readFromParcel expects. A new field must be added at
     * the same position in both methods.
     */
    public void writeToParcel(final Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.name);
        parcel.writeString(this.address);
        parcel.writeString(this.detail);
        parcel.writeString(this.memo);
        Location location = this.location;
        Intrinsics.checkNotNull(location);
        location.writeToParcel(parcel, flags);
        parcel.writeByte((byte) (this.checked ? 1 : 0));
        parcel.writeString(this.extra);
    }

    public static final class PlaceCreator implements Parcelable.Creator<Place> {
        public Place createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Place(parcel);
        }

        /**
         * Android calls this when unpacking a Place array; every slot starts null.
         */
        public Place[] newArray(int size) {
            return new Place[size];
        }

        private PlaceCreator() {
        }

        /**
         * CREATOR is built through this constructor with a null marker, and the marker argument is
         * ignored.
         */
        public PlaceCreator(DefaultConstructorMarker marker) {
            this();
        }
    }
}
