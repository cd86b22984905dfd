/*
 * A Parcelable record that pairs a readable document with the FTP settings for uploading it and
 * the outcome of that upload. A new upload starts as NotUploaded, and the config and state can
 * change later. Parceling writes the document, then the config, then the state as a single byte,
 * and the Parcel constructor reads them back in that order.
 */
package ru.ixrevia.ecgdongle.view.card.exports;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ixrevia.ecgdongle.transport.ftp.FtpConfig;
import ru.ixrevia.transport.writeable.IReadableDocument;

public class FtpUpload implements Parcelable
{
	public static final Creator<FtpUpload> CREATOR = new Creator<FtpUpload>()
	{
		@Override
		public FtpUpload createFromParcel(Parcel in)
		{
			return new FtpUpload(in);
		}

		@Override
		public FtpUpload[] newArray(int size)
		{
			return new FtpUpload[size];
		}
	};

	private final IReadableDocument document;
	protected FtpConfig config;
	private UploadState state;

	public enum UploadState
	{
		NotUploaded,
		Uploaded,
		UploadError
	}

	public FtpUpload(IReadableDocument doc, FtpConfig config)
	{
		document = doc;
		this.config = config;
		state = UploadState.NotUploaded;
	}

	public IReadableDocument getDocument()
	{
		return document;
	}

	public FtpConfig getConfig()
	{
		return config;
	}

	public UploadState getState()
	{
		return state;
	}

	public void setConfig(FtpConfig config)
	{
		this.config = config;
	}

	public void setState(UploadState state)
	{
		this.state = state;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(document, flags);
		dest.writeParcelable(config, flags);
		// The state is stored as its ordinal in one byte, so reordering the enum constants changes
		// what previously written parcels decode to.
		dest.writeByte((byte) state.ordinal());
	}

	protected FtpUpload(Parcel in)
	{
		document = in.readParcelable(IReadableDocument.class.getClassLoader());
		config = in.readParcelable(FtpConfig.class.getClassLoader());
		// The byte indexes values() directly, so for example byte 1 becomes Uploaded.
		state = UploadState.values()[in.readByte()];
	}
}
