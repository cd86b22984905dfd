/*
 * Describes one screen state: a page id and flags from PageBase, plus an optional research id, an
 * optional StartScanningConfig, two int args, a string arg and a remove-to-tag instruction.
 * Factory methods and the with-methods build a page fluently by changing the same object and
 * returning it. Pages travel inside an Intent as a Parcelable under the key ecg.page. Pages
 * without a scanning config can also be saved to JSON and rebuilt from it. Equality combines
 * PageBase's equality with the research id and the config.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;

import navigation.PageBase;

/**
 * Состояние окна.
 */
public class Page extends PageBase implements Parcelable {
	/**
	 * Holds only the research's id, not the object; 0 means no research.
	 */
	public final int researchId;
	private String removeToTag;
	private boolean removeToTagInclusive;
	public final StartScanningConfig startScanningConfig;
	private final int arg1;
	private final int arg2;
	private final String stringArg;

	/**
	 * The research's id is read at once, so a null research throws NullPointerException.
	 */
	protected Page(int pageId, Research researchId, StartScanningConfig config) {
		super(pageId);
		this.researchId = researchId.getId();
		this.startScanningConfig = config;
		arg1 = 0;
		arg2 = 0;
		stringArg = null;
	}

	/**
	 * Always builds a STICK_RESEARCH page (id 19) with no research attached.
	 */
	public Page(StartScanningConfig config) {
		super(19);
		this.startScanningConfig = config;
		researchId = 0;
		arg1 = 0;
		arg2 = 0;
		stringArg = null;
	}

	public boolean isRemoveToTagInclusive() {
		return removeToTagInclusive;
	}

	/**
	 * Unknown ids get a synthetic tag; for example, 30 becomes PAGE_TAG30.
	 */
	public static String tagName(int pageId) {
		switch (pageId) {
			case 18:
				return "WAIT_FOR_USB_STICK";
			case 19:
				return "STICK_RESEARCH";
			case 20:
				return "SEND_STICK_RESEARCH";
			case 21:
				return "VIEW_LATEST_RESEARCH";
			case 22:
				return "PAY_WITH_GPLAY";
			case 23:
				return "INSTRUCTIONS";
			case 24:
				return "NO_DONGLE_HELP";
			case 25:
				return "INFO";
			default:
				return "PAGE_TAG" + pageId;
		}
	}

	public static Page info() {
		return new Page(25);
	}

	public static Page forResearch(Research research, StartScanningConfig config) {
		return new Page(20, research, config);
	}

	public static Page waitForUsbStick() {
		return new Page(18).withPrimaryFlag().withFlags(32);
	}

	public static Page fromIntent(Intent intent) {
		if (intent == null) return null;
		// Returns null both for a null intent and for one without the ecg.page extra.
		return intent.hasExtra("ecg.page") ? intent.getParcelableExtra("ecg.page") : null;
	}

	public Intent toIntent(Context context) {
		Intent intent = new Intent(context, MainActivityEcgStick.class);
		intent.putExtra("ecg.page", this);
		return intent;
	}

	public boolean matchesIntent(Intent intent) {
		// A missing page gives null, and equals(null) then returns false.
		return equals(Page.fromIntent(intent));
	}

	public boolean isFullScreen() {
		return hasFlag(256);
	}

	public Page withPrimaryFlag() {
		super.setPrimaryFlag();
		return this;
	}

	public Page withFlags(int flags) {
		super.addFlags(flags);
		return this;
	}

	public Page withArg(int value) {
		super.setArg(value);
		return this;
	}

	public Page withRemoveToTag(String tag) {
		removeToTag = tag;
		return this;
	}

	public Page withRemoveToTagInclusive(boolean v) {
		removeToTagInclusive = v;
		return this;
	}

	public Page withFlagT() {
		super.addFlagT();
		return this;
	}

	public Page withFlag256() {
		return withFlags(256);
	}

	public JSONObject toJson() {
		if (startScanningConfig != null) {
			return null;    //pages having start scanning config can't be re-created from JSON
		}
		JSONObject obj =new JSONObject();
		try {
			obj.put("p", pageId);
			obj.put("f", flag);
			obj.put("a1", arg1);
			obj.put("a2", arg2);
			// In Android's JSONObject, putting null removes the key, and the JSON constructor's
			// isNull check then reads s1 back as null.
			obj.put("s1", stringArg);
			// An id of 0 is left out, and the JSON constructor restores 0 when r is absent.
			if (researchId != 0) obj.put("r", researchId);
		} catch (JSONException e) {
			// On error the exception is only printed, and the partly filled object is still
			// returned.
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Page)) return false;
		if (!super.equals(o)) return false;

		Page page = (Page) o;

		if (researchId != page.researchId) return false;
		return startScanningConfig != null ? startScanningConfig.equals(page.startScanningConfig) : page.startScanningConfig == null;
	}

	@Override
	public int hashCode() {
		// Only the config and researchId feed the hash; equals compares both, so equal pages get
		// equal hashes.
		int result = startScanningConfig != null ? startScanningConfig.hashCode() : 0;
		result = 31 * result + researchId;
		return result;
	}

	@Override
	public String toString() {
		return "Page{" +
				"startScanningConfig=" + startScanningConfig +
				", researchId=" + researchId +
				", removeToTag='" + removeToTag + '\'' +
				", removeToTagInclusive=" + removeToTagInclusive +
				", page=" + pageId +
				", flag=" + flag +
				", arg1=" + arg1 +
				", arg2=" + arg2 +
				", stringArg=" + stringArg +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that the Parcel constructor must read back in
		// exactly the same order. flagT and removeToTag survive parcelling but are not written to
		// JSON.
		dest.writeInt(pageId);
		dest.writeInt(flag);
		dest.writeInt(flagT);
		dest.writeString(removeToTag);
		dest.writeByte(removeToTagInclusive ? (byte) 1 : (byte) 0);
		dest.writeInt(researchId);
		dest.writeParcelable(startScanningConfig, flags);
		dest.writeInt(arg1);
		dest.writeInt(arg2);
		dest.writeString(stringArg);
	}

	protected Page(Parcel in) {
		super(in.readInt());
		flag = in.readInt();
		flagT = in.readInt();
		removeToTag = in.readString();
		removeToTagInclusive = in.readByte() != 0;
		researchId = in.readInt();
		// This class's loader is used to rebuild the config, which may come back null.
		startScanningConfig = in.readParcelable(getClass().getClassLoader());
		arg1 = in.readInt();
		arg2 = in.readInt();
		stringArg = in.readString();
	}

	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
		@Override
		public Page createFromParcel(Parcel source) {
			return new Page(source);
		}

		@Override
		public Page[] newArray(int size) {
			return new Page[size];
		}
	};

	public String getRemoveToTag() {
		return removeToTag;
	}

	public String getTagName() {
		return tagName(pageId);
	}

	public Page(int page) {
		super(page);
		researchId = 0;
		startScanningConfig = null;
		arg1 = 0;
		arg2 = 0;
		stringArg = null;
	}

	/**
	 * Reverses toJson. Only p is required. Without f, the flag keeps PageBase's value; missing r,
	 * a1 or a2 become 0. The config is always null because pages with a config are never written,
	 * and flagT and removeToTag keep their defaults.
	 */
	public Page(JSONObject state) throws JSONException {
		super(state.getInt("p"));
		if (state.has("f")) flag = state.getInt("f");
		if (state.has("r")) researchId = state.getInt("r");
		else researchId = 0;
		startScanningConfig = null;
		arg1 = state.optInt("a1", 0);
		arg2 = state.optInt("a2", 0);
		stringArg = state.isNull("s1") ? null : state.getString("s1");
	}
}
