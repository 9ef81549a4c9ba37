package com.lanlatix.simapp.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class ProtocolStatus implements Parcelable {
	public int protocol_id;
	public int status;
	public String message;
	public String date;
	
	public ProtocolStatus(int protocol_id, int status, String message, String date) {
		this.protocol_id = protocol_id;
		this.status = status;
		this.message = message;
		this.date = date;
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them, so change both together.
	 */
	public ProtocolStatus(Parcel in) {
		this.protocol_id = in.readInt();
		this.status = in.readInt();
		this.message = in.readString();
		this.date = in.readString();
	}

	@Override
	public int describeContents() {
		// The contents hold no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.protocol_id);
		dest.writeInt(this.status);
		dest.writeString(this.message);
		dest.writeString(this.date);
	}

	/**
	 * Parcelable needs this to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ProtocolStatus> CREATOR
        = new Parcelable.Creator<ProtocolStatus>() {
		public ProtocolStatus createFromParcel(Parcel in) {
		    return new ProtocolStatus(in);
		}
		
		public ProtocolStatus[] newArray(int size) {
		    return new ProtocolStatus[size];
		}
	};
}
