/*
 * Represents a research stored as files on the device, with type id 2. buildConfig loads its
 * recording settings from config.js in the research folder. createReader reads the header of the
 * first recorded file and builds an iterator over the research. Only the Joined layout is handled:
 * this research is wrapped in a ZipResearchIterator fed by a SegmentFactory built from the
 * header's recording.
 */
package ru.ixrevia.ecgdongle.model.research;

import android.content.Context;

import app.ecg.RecordingSession;
import app.ecg.export.SegmentFactory;
import app.renneza.zip.RecordReader;
import app.renneza.zip.RecordHeader;
import app.renneza.zip.ZipResearchIterator;
import app.logging.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.ClosableIterator;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

import util.StreamUtils;

import app.ui3.AppDependencies;

/**
 * Класс предназначенный представлять файловые исследования на устройствах.
 */

public class ResearchEcgDongle extends Research {
	public ResearchEcgDongle(UserProfile profile) {
		super(profile, 2);
	}

	public ResearchEcgDongle(int id) {
		super(id, 2);
	}

	public ResearchEcgDongle(Research research) {
		super(research);
	}

	@Override
	public RecordingSession buildConfig(Context context) throws JSONException {
		File folder = new File(getFolder(context));
		File config = new File(folder, "config.js");
		String json = StreamUtils.readText(config);
		// When readText returns null, null is returned and researchConfig is left unchanged;
		// malformed JSON escapes as JSONException.
		if (json == null) {
			return null;
		}
		// The parsed session is cached in researchConfig as well as returned.
		return (researchConfig = AppDependencies.instance.getDataStore().fromJson(new JSONObject(json)));
	}

	@Override
	public ClosableIterator createReader() {
		getFiles().size();
		// The first file's header stands for the whole research, so the file list must hold at
		// least one LanlavikFile.
		LanlavikFile first = (LanlavikFile) getFiles().get(0);
		RecordReader sample= new RecordReader(first.getPath());
		RecordHeader recordHeader = sample.getHeader();
		if (recordHeader == null) {
			// The log records the path and both existence checks, and the caller gets null instead
			// of an iterator.
			Logger.logException(new Exception(String.format("research has null header. file: %s, fileExists: %b: %b", sample.getPath(), sample.hasFile(), new File(sample.getPath()).exists())));
			return null;
		}

		switch (recordHeader.layout) {
			case Joined:
				SegmentFactory segmentFactory = new SegmentFactory(recordHeader.recording);
				return new ZipResearchIterator(ResearchEcgDongle.this, segmentFactory);
			// Any other layout is rejected here.
			default: throw new UnsupportedOperationException();
		}
	}

	@Override
	public int getTypeId() {
		return 2;
	}
}
