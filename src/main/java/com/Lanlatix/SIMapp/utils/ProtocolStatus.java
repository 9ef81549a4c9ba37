/*
 * Parcelable holder of a protocol id, status code, message and date string. It is written to a
 * Parcel field by field and rebuilt from one through CREATOR.
 */
package com.Lanlatix.SIMapp.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ProtocolStatus implements Parcelable {
	public int protocol_id;
	public int status;
	public String message;
	public String date;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in the same order the Parcel constructor reads them. Changing one
		// order without the other misassigns every later field.
		dest.writeInt(protocol_id);
		dest.writeInt(status);
		dest.writeString(message);
		dest.writeString(date);
	}

	public static final Parcelable.Creator<ProtocolStatus> CREATOR = new Parcelable.Creator<ProtocolStatus>() {
		public ProtocolStatus createFromParcel(Parcel in) {
			return new ProtocolStatus(in);
		}

		public ProtocolStatus[] newArray(int size) {
			return new ProtocolStatus[size];
		}
	};

	public ProtocolStatus(Parcel in) {
		protocol_id = in.readInt();
		status = in.readInt();
		message = in.readString();
		date = in.readString();
	}

	public ProtocolStatus(int protocol_id_, int status_, String message_, String date_) {
		protocol_id = protocol_id_;
		status = status_;
		message = message_;
		date = date_;
	}
}
