/*
 * Models one ECG recording session as an ORMLite row that holds its session config serialized as
 * JSON, the owning profile, the start, expected end and end times, and the data files linked
 * through a foreign collection. Start and end times carry the state: setStartTime resets endTime
 * to 0, which isOpen treats as running, and getDuration counts to the current clock until a later
 * end is set. getFolder derives and caches the storage folder whose presence needsRefresh tests,
 * and HRV statistics and reading both work over the list that getFiles provides.
 */
package ru.ixrevia.common.model;

import ecg.qrs.FeatureSummary;

import app.renneza.zip.RecordHeader;
import app.renneza.zip.RecordReader;
import app.renneza.zip.ZipRecording;
import app.renneza.zip.ZipResearchIterator;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

import io.StreamUtils;
import app.geo.LocationFix;
import app.ecg.RecordingSession;
import app.logging.Logger;
import app.storage.StorageEntity;
import app.util.DurationFormatter;
import app.util.GsonHolder;
import db.ClassDataType;
import db.JsonDataType;
import db.ModelDataType;
import ecg.session.DefaultSessionFactory;
import ru.ixrevia.common.db2.DbEntity;
import ru.ixrevia.transport.services.ServiceLocator;

/**
 * Хранит данные о <code>{@link RecordingSession}</code> и файлы с данными записи ЭКГ.
 */
@DatabaseTable(tableName = "research")
public class Research extends DbEntity implements StorageEntity {

    static final protected DateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd_HHmmss");
    private static final int HOUR = 60 * 60 * 1000;
    @DatabaseField(columnName = "researchConfig", persisterClass = JsonDataType.class)
    protected volatile RecordingSession researchConfig;
    @DatabaseField(columnName = "profile", foreign = true)
    UserProfile profile;
    @DatabaseField(columnName = "start_time") long startTime;
    /**
     * ожидаемое время окончания исследования
     */
    @DatabaseField long expectedEndTime;

    /**
     * когда закончилось исследование
     */
    @DatabaseField protected long endTime;

    @DatabaseField
    private final int typeId;


    protected Research() {
        // для ORMLite
        this.typeId = 0;
    }

    /**
     * Starts as an ArrayList, but after loading ORMLite may put a non-List collection here, which
     * getFiles then converts.
     */
    @ForeignCollectionField
    Collection<LanlavikFile> files = new ArrayList<>();

    List diaryRecords = new ArrayList();
    @DatabaseField(persisterClass = ModelDataType.class) RangeSettings hrvStats;
    @DatabaseField String researchFolder;
    @DatabaseField(persisterClass = ClassDataType.class) private LocationFix location;

    @DatabaseField private boolean disableLed;
    @DatabaseField private double hr;
    @DatabaseField private double hrv;
    /**
     * Indexed column; ResearchDaoImpl.findEarliest selects the oldest research whose
     * measurement_id is null and whose config is set.
     */
    @DatabaseField(index = true, columnName = "measurement_id") private String measurementId;
    @DatabaseField(foreign = true) private CardioCloudResearch cloudResearch;
    @DatabaseField private String sendProfileJson;


    /**
     * Для корневого класса не поддерживается, кидает UnsupportedOperationException.
     */
    public RecordingSession buildConfig(Context context) throws JSONException {
        throw new UnsupportedOperationException("should not call for root class");
    }

    public void setCloudResearch(CardioCloudResearch cloudResearch) {
        this.cloudResearch = cloudResearch;
    }

    /**
     * The end is derived from the current startTime, so the start must be set first; for example,
     * start 10_000 and duration 5_000 give endTime 15_000, and isOpen becomes false.
     */
    public synchronized void setDurationMillis(long durationMillis) {
        this.endTime = this.startTime + durationMillis;
    }

    public synchronized void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * @param durationMillis in milliseconds
     */
    public void setExpectedDuration(long durationMillis) {
        expectedEndTime = startTime + durationMillis;
    }

    public void setExpectedEndTime(long etl) {
        this.expectedEndTime = etl;
    }

    /**
     * Copying into a CopyOnWriteArrayList means the caller's list is not shared, and later
     * iteration sees a snapshot even while addFile runs.
     */
    public void setFiles(List<LanlavikFile> files) {
        this.files = new CopyOnWriteArrayList<>(files);
    }

    public void setHr(double hr) {
        this.hr = hr;
    }

    public void setHrv(double hrv) {
        this.hrv = hrv;
    }

    public void setLocation(Location loc) {
        this.location = loc == null ? null : new LocationFix(loc);
    }

    public void setMeasurementId(String measurementId) {
        this.measurementId = measurementId;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setResearchConfig(RecordingSession researchConfig) {
        this.researchConfig = researchConfig;
    }

    public void setSendProfileJson(Object profile) {
        // Serializes the object with the shared Gson instance and removes its gcmToken member
        // before keeping the text; an object that is not serialized to a JSON object makes
        // getAsJsonObject throw.
        com.google.gson.JsonObject builder = GsonHolder.getGson().toJsonTree(profile).getAsJsonObject();
        builder.remove("gcmToken");
        sendProfileJson = builder.toString();
    }

    public void setStartTime(long time) {
        // A zero start is logged together with this research's state and then replaced by the
        // current clock, so startTime is never 0 after this call.
        if (time == 0) {
            Logger.logWithKeyValue(new IllegalArgumentException("research start time is 0"), "research", toString(), 100);
            time = System.currentTimeMillis();
        }

        // Start and end change together under the object lock that getDuration, setDurationMillis
        // and setEndTime also take, so none of them sees the new start with the old end.
        synchronized (this) {
            startTime = time;
            endTime = 0;
        }
    }

    @Override
    public boolean needsRefresh() {
        return researchFolder == null;
    }

    /**
     * Sets the back-reference that fills the file's foreign research column; this happens only in
     * memory, and ResearchDaoImpl.addResearch writes the file rows.
     */
    public void addFile(LanlavikFile file) {
        file.setResearch(this);
        getFiles().add(file);
    }

    public void computeHrvStats() {
        // The stats are built only once, so when hrvStats is already set, for example after being
        // loaded from its column, files added later are not counted.
        if (hrvStats != null) return;
        hrvStats = new RangeSettings();
        hrvStats.maxInterval = Float.MIN_VALUE;
        hrvStats.minInterval = Float.MAX_VALUE;
        hrvStats.average = 0;
        hrvStats.regular = true;
        hrvStats.inferred = false;

        // Each summary's average is weighted by its span: esum/espan cover all summaries,
        // ksum/kspan those with dayCount 1, and lsum/lspan the rest.
        double ksum = 0.0;
        double lsum = 0.0;
        double esum = 0.0;

        long kspan = 0;
        long lspan = 0;
        long espan = 0;

        for (LanlavikFile file : files) {
            FeatureSummary[] epf = new ZipRecording(file).getSummaries();
            if (epf == null) continue;
            for (int i = 0; i < epf.length; i++) {
                FeatureSummary ip = epf[i];
                esum += ip.average * ip.getSpan();
                espan += ip.getSpan();

                if (ip.dayCount == 1) {
                    ksum += ip.average * ip.getSpan();
                    kspan += ip.getSpan();
                } else {
                    lsum += ip.average * ip.getSpan();
                    lspan += ip.getSpan();
                }

                hrvStats.minInterval = Math.min(hrvStats.minInterval, ip.minInterval);
                hrvStats.maxInterval = Math.max(hrvStats.maxInterval, ip.maxInterval);

                hrvStats.regular = hrvStats.regular && ip.regular;
                hrvStats.inferred = hrvStats.inferred || ip.inferred;
            }
        }
        // Each quotient is taken only when its divisor is non-zero. For example, average 800 over
        // span 10 with dayCount 1 and average 600 over span 30 with dayCount 2 give average 650,
        // upperBound 800, stepSize 600 and ratio 0.75.
        if (espan > 0) hrvStats.average = (float) (esum / espan);
        if (lspan != 0) hrvStats.stepSize = lsum / lspan;
        if (kspan != 0) hrvStats.upperBound = ksum / kspan;
        if (hrvStats.stepSize != 0 && hrvStats.upperBound != 0) hrvStats.ratio = hrvStats.stepSize / hrvStats.upperBound;
    }

    public void deleteFolder(Context ctx) {
        File f = new File(getFolder(ctx));
        if (f.exists()) StreamUtils.deleteRecursive(f);
    }

    public CardioCloudResearch getCloudResearch() {
        return cloudResearch;
    }

    public int getRecordId() {
        return id;
    }

    /**
     * Returns diary records overlapping the interval between the specified timestamps,
     * or <code>null</code> if there are none.
     */
    public List findDiaryRecords(long start, long end) {
        List filtered = null;
        // Walks backward from the last record, stops at the first one whose end is set and not
        // after start, and so expects the records in time order; open spans (end 0) never stop the
        // walk. Example: spans [0,100], [150,300], [400,0] with start 200 and end 500 return
        // [150,300] and [400,0].
        for (int i = diaryRecords.size() - 1; i >= 0; i--) {
            TimeSpan span = (TimeSpan) diaryRecords.get(i);
            if (span.getEndTime() <= start && span.getEndTime() != 0)
                break;
            if (span.getStartTime() < end) {
                if (filtered == null) {
                    filtered = new ArrayList();
                }
                filtered.add(0, span);
            }
        }
        return filtered;
    }

    public synchronized long getDuration() {
        // Example: start 1_000 and end 4_000 give 3_000, while end 0, or an end not after the
        // start, gives the current clock minus 1_000.
        return endTime > startTime ? endTime - startTime : System.currentTimeMillis() - startTime;
    }

    public String getDurationText(Resources resources) {
        long duration = getDuration();
        return DurationFormatter.formatDuration(resources, duration);
    }

    public List getFiles() {
        // The first call replaces a non-List collection with a CopyOnWriteArrayList of the same
        // elements and a null with an empty one, so every later caller and addFile work on that
        // list.
        if (files instanceof List) {
            return (List) files;
        } else if (files == null) {
                files = new CopyOnWriteArrayList();
                return (List) files;
            } else {
                files = new CopyOnWriteArrayList(files);
                return (List) files;
            }
    }

    public double getHr() {
        return hr;
    }

    public double getHrv() {
        return hrv;
    }

    public int getId() {
        return id;
    }

    public LocationFix getLocation() {
        // When no location is stored, the provider's last fix is used without being saved, so the
        // result can differ between calls and is null if the provider has none.
        LocationFix loc = location;
        if (location == null) {
            Location l = ServiceLocator.instance.getLocationProvider().getLastLocation();
            if (l != null) {
                loc = new LocationFix(l);
            }
        }
        return loc;
    }

    public ClosableIterator createReader() {
        // Only the first file's header picks the iterator, and an empty file list makes get(0)
        // throw IndexOutOfBoundsException. A missing header is logged with its path and file state
        // and gives null, and any layout other than Joined throws.
        getFiles().size();
        LanlavikFile firstFile = (LanlavikFile) getFiles().get(0);

        RecordReader reader = new RecordReader(firstFile.getPath());
        RecordHeader header = reader.getHeader();

        if (header == null) {
            String msg = String.format("research has null header. file: %s, fileExists: %b: %b", reader.getPath(), reader.hasFile(), new File(reader.getPath
                    ()).exists());
            Logger.logException(new Exception(msg));
            return null;
        }

        switch (header.layout) {
            case Joined:
                return new ZipResearchIterator(this, new DefaultSessionFactory(header.recording, header.channels));
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getMeasurementId() {
        return measurementId;
    }

    public RecordingSession getResearchConfig() {
        return researchConfig;
    }

    /**
     * Provides debugging info
     */
    @Override
    public String toString() {
        String configJson;
        try {
            configJson = researchConfig == null ? null : researchConfig.toJson().toString();
        } catch (JSONException e) {
            configJson = "";
        }
        return "Research{" +
                "id" + id +
                ", researchConfig=" + configJson +
                ", endTime=" + endTime +
                ", profile=" + profile +
                ", startTime=" + startTime +
                ", expectedEndTime=" + expectedEndTime +
                ", files=" + files +
                ", diaryRecords=" + diaryRecords +
                ", id=" + id +
                ", hrvStats=" + hrvStats +
                ", researchFolder='" + researchFolder + '\'' +
                ", disableLed=" + disableLed +
                ", hr=" + hr +
                ", hrv=" + hrv +
                ", measurementId='" + measurementId + '\'' +
                '}';
    }

    /**
     * Возвращает папку исследования; при первом вызове строит её из папки профиля и времени начала.
     */
    public String getFolder(Context context) {
        // Built once from the profile's storage path and startTime as a yyMMdd_HHmmss stamp, then
        // kept; profile must be set on that first call, and a later start change does not move the
        // folder.
        if (researchFolder == null) {
            researchFolder = String.format("%s/%s", profile.getStoragePath(context), DATE_FORMAT.format(startTime));
        }
        return researchFolder;
    }

    public String getSendProfileJson() {
        return sendProfileJson;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * @param researchTypeId indicates research class and state
     */
    public Research(int id, int researchTypeId) {
        typeId = researchTypeId;
        this.id = id;
    }

    /**
     * Just copy constructor (id is copied too!)
     *
     * @param otherResearch A research to copy fields from
     */
    public Research(Research otherResearch) {
        // The files and diaryRecords references are shared with the source rather than copied, so
        // a file added to either object shows in both until setFiles replaces one of the lists.
        this.id = otherResearch.id;
        this.typeId = otherResearch.typeId;
        this.researchConfig = otherResearch.researchConfig;
        this.profile = otherResearch.profile;
        this.startTime = otherResearch.startTime;
        this.endTime = otherResearch.endTime;
        this.expectedEndTime = otherResearch.expectedEndTime;
        this.files = otherResearch.files;
        this.diaryRecords = otherResearch.diaryRecords;
        this.hrvStats = otherResearch.hrvStats;
        this.researchFolder = otherResearch.researchFolder;
        this.disableLed = otherResearch.disableLed;
        this.hr = otherResearch.hr;
        this.hrv = otherResearch.hrv;
        this.measurementId = otherResearch.measurementId;
        this.location = otherResearch.location;
        this.cloudResearch = otherResearch.cloudResearch;
        this.sendProfileJson = otherResearch.sendProfileJson;
    }

    public Research(UserProfile profile, int researchTypeID) {
        typeId = researchTypeID;
        this.profile = profile;
    }

    /**
     * Indicates, if the research is on.
     */
    public boolean isOpen() {
        // setStartTime resets endTime to 0, while setEndTime or setDurationMillis closes the
        // research.
        return endTime == 0;
    }
}
