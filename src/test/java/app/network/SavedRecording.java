/*
 * Builds a finished demo recording of the given length that ends now, and stores it through the
 * research DAO. It adds the research row, then the file row at the path the record header names,
 * then writes the ZIP there. Finally it saves the research again with its duration, so the caller
 * gets a Research with an id, one file and a complete archive on disk.
 */
package app.network;

import android.content.Context;

import java.util.UUID;

import app.ecg.RecordingSession;
import app.renneza.zip.RecordHeader;
import app.renneza.zip.WriterOptions;
import app.renneza.zip.ZipAnalysisWriter;
import app.ui3.BuildFlags;
import device2.FilterRequest;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceType;
import dongle.ecg.AbstractChunk;
import dongle.ecg.IntChunk;
import profile.ProfileManager;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.FakeSettings;

/**
 * A finished demo recording stored the way the recording path stores one (ChunkSaver): the
 * research row with its session, the research ZIP written by ZipAnalysisWriter, its file row.
 */
public final class SavedRecording {
    private SavedRecording() {
    }

    public static Research create(Context context, long durationMillis) throws Exception {
        FakeSettings settings = new FakeSettings(1);
        DemoSettings device = new DemoSettings(settings, new DeviceIdentity(new UUID(0, 0), 1, 1, 1, 2, DeviceType.Emulator));
        AbstractChunk first = new IntChunk(settings, null);
        // The start is set back by durationMillis so the recording ends at the current time; with
        // 60_000 it began one minute before the call.
        long start = System.currentTimeMillis() - durationMillis;
        first.setBaseTime(start);
        first.setChunkNum(0);
        RecordingSession session = new RecordingSession(new FilterRequest(device, first, null));
        session.setFlagged(true);

        Research research = new ResearchEcgDongle(ProfileManager.getInstance(context).loadProfile());
        research.setResearchConfig(session);
        research.setStartTime(start);
        // The row is added before the header is created from the research, and saved again at the
        // end once the file and the duration are set.
        DaoProvider.getInstance().getResearchDao().addResearch(research);

        RecordHeader header = RecordHeader.create(context, research, session, "research", RecordHeader.Mode.Joined, BuildFlags.VERSION, 1);
        LanlavikFile file = new LanlavikFile(header.getPath(), -1);
        research.addFile(file);
        DaoProvider.getInstance().getResearchDao().addFile(file);
        // Both options false select the writer's normal, closing mode; finish() leaves the archive
        // complete at the header's path before the duration is saved.
        new ZipAnalysisWriter(header, new WriterOptions() {
            @Override
            public boolean isShortRecording() {
                return false;
            }

            @Override
            public boolean isKeepOpen() {
                return false;
            }
        }).finish();
        research.setDurationMillis(durationMillis);
        DaoProvider.getInstance().getResearchDao().saveResearch(research);
        return research;
    }
}
