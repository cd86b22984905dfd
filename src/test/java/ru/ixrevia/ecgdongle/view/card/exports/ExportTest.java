package ru.ixrevia.ecgdongle.view.card.exports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.ecg.RecordingSession;
import app.ecg.export.EcgBlockIterator;
import app.ecg.export.ExportTask;
import app.lanlavik.pdf.PaperSpeed;
import app.onboarding.ExportDialogFragment;
import app.renneza.zip.RecordHeader;
import app.renneza.zip.RecordReader;
import device2.FilterRequest;
import dongle.api.Band;
import dongle.api.DeviceIdentity;
import dongle.api.DeviceType;
import dongle.ecg.AbstractChunk;
import dongle.ecg.IntChunk;
import edf.EdfExportTask;
import format.BlockSource;
import format.LeadHeader;
import format.SignalData;
import format.SignalHeader;
import libcore.content.type.MimeMap;
import profile.ProfileManager;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.ResearchInfo;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.service.AppHost;
import ru.ixrevia.transport.demo.DemoSettings;
import ru.ixrevia.transport.demo.FakeSettings;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.writeable.IWriteableDocument;
import ru.ixrevia.transport.writeable.MediaKind;
import ru.ixrevia.transport.writeable.WriteableDocument;
import ru.ixrevia.transport.writeable.WriteableDocumentBuilder;
import standin.billing.PlayBillingStandIn;
import standin.pdf.PdfDocumentStandIn;

/**
 * The export card of the results page after a demo recording made from the start page:
 * behind the full-version purchase (bought here by the test's own call to the billing stand-in),
 * PDF, MIT-BIH and EDF exports write their files under Documents/ECG, read back through the card's
 * share button (CustomFileProvider); then the rules the exports rest on.
 * The PDF renderer of the platform is native code: standin.pdf.PdfDocumentStandIn stands in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PdfDocumentStandIn.class)
public class ExportTest {
    private AppHost run;
    private Context context;

    @Before
    public void setUp() throws Exception {
        run = new AppHost();
        context = run.app;
        freshBilling();
        // The platform's MIME table has no "edf"; a device's MediaStore then stores the file as
        // application/octet-stream, Robolectric's MediaStore stand-in needs the type in the table.
        MimeMap table = MimeMap.getDefault();
        MimeMap.setDefaultSupplier(() -> table.buildUpon()
                .addMimeMapping("?application/octet-stream", Collections.singletonList("edf")).build());
    }

    @After
    public void tearDown() {
        run.finish();
    }

    /**
     * The billing and service singletons outlive a test's application: a purchase made in one
     * test must not be owned in the next, so billing starts as in a new process.
     */
    public static void freshBilling() throws Exception {
        java.lang.reflect.Field instance = Class.forName("billing.dongle.BillingManager").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Class<?> setClass = Class.forName("ru.ixrevia.transport.services.ServiceSet");
        java.lang.reflect.Constructor<?> empty = setClass.getDeclaredConstructor(ServiceLocator.ProviderFactory.class, Context.class);
        empty.setAccessible(true);
        java.lang.reflect.Field current = ServiceLocator.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(ServiceLocator.instance, empty.newInstance(null, null));
        ServiceLocator.instance.initialize(org.robolectric.RuntimeEnvironment.getApplication());
    }

    // ---- the app, as the user goes ----

    /** Start page -> demo recording (30 s) -> results page; returns the saved research. */
    private Research recordDemo() throws Exception {
        run.start();
        run.click(R.id.write_file);
        assertTrue(run.advanceUntil(() -> run.page() instanceof ExportDialogFragment, 45_000));
        run.advance(1_000);
        return DaoProvider.getInstance().getResearchDao().findLatest();
    }

    /** Export in the bottom menu: unpaid, the purchase offer; bought, the export card. */
    private void openExportCardAfterBuying() {
        run.activity().findViewById(R.id.research_results_menu_export).performClick();
        run.idle();
        assertNull("no export card unpaid", run.activity().findViewById(R.id.export_one_buttom));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        // the user pays in the purchase flow that OK started
        ((PlayBillingStandIn) ServiceLocator.instance.getAuthFlow()).completePurchase("GPA.0001", "token-1");
        run.idle();
        run.activity().findViewById(R.id.research_results_menu_export).performClick();
        run.advance(500);
        assertNotNull("export card", run.activity().findViewById(R.id.export_one_buttom));
    }

    /** The patient fields the export form asks for. */
    private void fillPatient() {
        type(R.id.nameLayout, "Ivan Petrov");
        type(R.id.weightLayout, "80");
        type(R.id.heightLayout, "180");
    }

    private void type(int layout, String text) {
        ((TextInputLayout) run.activity().findViewById(layout)).getEditText().setText(text);
    }

    /** Picks the format, presses Export, waits for the document card; returns the file's bytes. */
    private byte[] export(int formatRadio, AtomicReference<String> name) throws Exception {
        run.activity().findViewById(formatRadio).performClick();
        run.idle();
        ru.ixrevia.ecgdongle.view.ProfileFormView form = run.activity().findViewById(R.id.forum);
        assertTrue(form.getFailedFields(false).toString(), form.validate(false));
        ViewGroup documents = run.activity().findViewById(R.id.export_tebex_header);
        int before = documents.getChildCount();
        run.activity().findViewById(R.id.export_one_buttom).performClick();
        until(() -> documents.getChildCount() > before);
        // share the newest document (the first card), as the user would send the file on
        documents.getChildAt(0).findViewById(R.id.play_button).performClick();
        Intent share = shadowOf(run.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        name.set(uri.getQueryParameter("name"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        // Export again: the card goes back to the form
        run.activity().findViewById(R.id.export_one_buttom).performClick();
        run.idle();
        return bytes.toByteArray();
    }

    /** Background exports run in real time; the main looper delivers their results. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            run.advance(100);
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Samples of the recording's first channel as the research reads them back. */
    private static List<Integer> samples(Research research) throws IOException {
        List<Integer> all = new ArrayList<>();
        ru.ixrevia.common.model.ClosableIterator chunks = ResearchFactory.getInstance().copy(research).createReader();
        while (chunks.hasNext()) {
            for (int v : ((dongle.ecg.ChunkView) chunks.next()).getSamples()[0]) {
                all.add(v);
            }
        }
        chunks.close();
        return all;
    }

    /** Bought, the PDF export writes the recording's page: ECG on grid paper, texts, legend. */
    @Test
    public void pdfExportAfterThePurchaseWritesTheRecordingsPage() throws Exception {
        recordDemo();
        openExportCardAfterBuying();
        fillPatient();
        AtomicReference<String> name = new AtomicReference<>();
        byte[] pdf = export(R.id.one_in_two_split_radio, name);

        // the file name keeps the time and the patient's name (yyyy-MM-dd_HH.mm.ss_Name.pdf)
        assertTrue(name.get(), name.get().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_Ivan_Petrov\\.pdf"));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // 30 s at 25 mm/s: one landscape A4 page of three 11 s rows
            assertEquals(1, doc.getNumberOfPages());
            PDPage page = doc.getPage(0);
            assertEquals(842, page.getMediaBox().getWidth(), 1.5);
            assertEquals(595, page.getMediaBox().getHeight(), 1.5);
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text, text.contains("ECG recording"));
            assertTrue(text, text.contains("duration 30 s"));
            assertTrue(text, text.contains("Heart rate: 75 bpm"));
            assertTrue(text, text.contains("Ivan Petrov"));
            assertTrue(text, text.contains("Height: 180 cm"));
            assertTrue(text, text.contains("Weight: 80 kg"));
            // legend: page, paper speed, auto scale 10 mm/mV
            assertTrue(text, text.contains("Page 1 of 1. 25 mm/s, 10 mm/mV"));

            // the page picture: pink grid paper with the dark trace on it
            PDImageXObject picture = null;
            for (COSName n : page.getResources().getXObjectNames()) {
                picture = (PDImageXObject) page.getResources().getXObject(n);
            }
            BufferedImage image = picture.getImage();
            int grid = 0;
            int trace = 0;
            for (int y = 0; y < image.getHeight(); y += 2) {
                for (int x = 0; x < image.getWidth(); x += 2) {
                    int rgb = image.getRGB(x, y) & 0xFFFFFF;
                    int r = rgb >> 16, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
                    if (r > 200 && g < 235 && b < 235 && r - g > 20) grid++;
                    if (r < 80 && g < 80 && b < 80) trace++;
                }
            }
            assertTrue("grid " + grid, grid > 10_000);
            assertTrue("trace " + trace, trace > 1_000);
        }
    }

    /** The MIT-BIH ZIP holds the recording's .hea/.dat/.txt entries and research.ixf. */
    @Test
    public void mitBihExportZipsTheRecording() throws Exception {
        Research research = recordDemo();
        openExportCardAfterBuying();
        fillPatient();
        AtomicReference<String> name = new AtomicReference<>();
        byte[] zip = export(R.id.one_in_two_merge_radio, name);
        assertTrue(name.get(), name.get().endsWith("_Ivan_Petrov.zip"));

        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        String recording = ((LanlavikFile) research.getFiles().get(0)).getPath();
        RecordHeader header = new RecordReader(recording).getHeader();
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(header.getFileName(),
                header.entryName(0), "chunkNumbers.txt", "log.txt", "research.ixf")), entries.keySet());
        try (ZipFile source = new ZipFile(recording)) {
            for (String n : new String[]{header.getFileName(), header.entryName(0)}) {
                assertTrue(n, java.util.Arrays.equals(source.getInputStream(source.getEntry(n)).readAllBytes(), entries.get(n)));
            }
        }
        String ixf = new String(entries.get("research.ixf"), StandardCharsets.UTF_8);
        assertTrue(ixf, ixf.startsWith("[CardFile]\nSource=ECGDongle\n"));
        assertTrue(ixf, ixf.contains("\nName=Ivan Petrov\n"));
        assertTrue(ixf, ixf.contains(String.format(java.util.Locale.US, "\nDate=%td.%tm.%ty\n",
                research.getStartTime(), research.getStartTime(), research.getStartTime())));
    }

    /**
     * The EDF file: header fields, one 10 s data record per 10000 samples (the last one
     * padded), samples per record, ranges, and the data and annotations of every record.
     */
    @Test
    public void edfExportWritesTheRecordingAsEdf() throws Exception {
        Research research = recordDemo();
        openExportCardAfterBuying();
        fillPatient();
        AtomicReference<String> name = new AtomicReference<>();
        byte[] edf = export(R.id.export_one_radio, name);
        assertTrue(name.get(), name.get().endsWith("_Ivan_Petrov.edf"));

        List<Integer> samples = samples(research);
        int records = (samples.size() + 9_999) / 10_000;
        String h = new String(edf, 0, 256, StandardCharsets.US_ASCII);
        assertEquals("0       ", h.substring(0, 8));
        assertTrue(h.substring(8, 88), h.substring(8, 88).matches("X [MF] X Ivan_Petrov\\s+"));
        java.time.LocalDateTime start = java.time.LocalDateTime.ofInstant(
                java.time.Instant.ofEpochMilli(research.getStartTime()), java.time.ZoneId.systemDefault());
        assertTrue(h.substring(88, 168), h.substring(88, 168).startsWith("Startdate "
                + String.format(java.util.Locale.US, "%02d-%s-%04d", start.getDayOfMonth(),
                start.getMonth().name().substring(0, 3), start.getYear()) + " X X ECG_Dongle_Demo"));
        assertEquals(String.format("%02d.%02d.%02d", start.getDayOfMonth(), start.getMonthValue(), start.getYear() % 100), h.substring(168, 176));
        assertEquals(String.format("%02d.%02d.%02d", start.getHour(), start.getMinute(), start.getSecond()), h.substring(176, 184));
        assertEquals("768", h.substring(184, 192).trim());
        assertEquals("EDF+C", h.substring(192, 236).trim());
        assertEquals(String.valueOf(records), h.substring(236, 244).trim());
        assertEquals("10", h.substring(244, 252).trim());
        assertEquals("2", h.substring(252, 256).trim());
        String[][] signal = signalFields(edf, 2);
        assertEquals("ECG II", signal[0][0]);
        assertEquals("EDF Annotations", signal[0][1]);
        assertEquals("mV", signal[2][0]);
        // physical range = digital range x the channel's mV per unit (digital 0 = 0 mV)
        Band band = research.getResearchConfig().getChannel(0);
        assertEquals(band.getMinOffset(), Integer.parseInt(signal[5][0]));
        assertEquals(band.getSampleLimit(), Integer.parseInt(signal[6][0]));
        assertEquals(band.getMinOffset() * band.getCoefficient(), Double.parseDouble(signal[3][0]), 1e-3);
        assertEquals(band.getSampleLimit() * band.getCoefficient(), Double.parseDouble(signal[4][0]), 1e-3);
        assertEquals("-32768", signal[5][1]);
        assertEquals("32767", signal[6][1]);
        assertEquals("10000", signal[8][0]);
        int annotationSamples = Integer.parseInt(signal[8][1]);

        int recordBytes = 2 * (10_000 + annotationSamples);
        assertEquals(768 + records * recordBytes, edf.length);
        ByteBuffer data = ByteBuffer.wrap(edf).order(ByteOrder.LITTLE_ENDIAN);
        for (int r = 0; r < records; r++) {
            int at = 768 + r * recordBytes;
            for (int i = 0; i < 10_000; i++) {
                int n = r * 10_000 + i;
                assertEquals("sample " + n, n < samples.size() ? (int) samples.get(n) : 0, data.getShort(at + 2 * i));
            }
            String tal = new String(edf, at + 20_000, 2 * annotationSamples, StandardCharsets.UTF_8);
            assertTrue(tal, tal.startsWith("+" + (r * 10) + "\u0014\u0014\u0000"));
            if (r == 0) {
                assertTrue(tal, tal.contains("\u0000+0\u0014T:ECG;W:"));
            }
        }
    }

    /** The 10 fields of each signal in the header's second part: [field][signal], trimmed. */
    private static String[][] signalFields(byte[] edf, int ns) {
        int[] widths = {16, 80, 8, 8, 8, 8, 8, 80, 8, 32};
        String[][] f = new String[widths.length][ns];
        int at = 256;
        for (int k = 0; k < widths.length; k++) {
            for (int s = 0; s < ns; s++) {
                f[k][s] = new String(edf, at, widths[k], StandardCharsets.US_ASCII).trim();
                at += widths[k];
            }
        }
        return f;
    }

    /**
     * EDF record maths follow the recording's own rate: 10000 samples a record, so the record
     * lasts 10000 / rate seconds and the count is the samples over 10000, rounded up.
     */
    @Test
    public void edfRecordCountAndDurationFollowTheRecordingsRate() throws Exception {
        Research saved = recordDemo();
        long length = new RecordReader(((LanlavikFile) saved.getFiles().get(0)).getPath()).getHeader().length;
        int[] rates = {250, 500, 1000, 2000};
        for (int rate : rates) {
            ResearchEcgDongle research = (ResearchEcgDongle) ResearchFactory.getInstance().copy(saved);
            research.getResearchConfig().getChannel(0).period = 1_000_000 / rate;
            SignalHeader header = new EcgBlockIterator(research, context,
                    new ResearchInfo(research, new PatientProfile(), research.getResearchConfig(), true, null)).createBlock();
            assertEquals("record ms at " + rate, 10_000_000L / rate, header.getBlockLength());
            assertEquals("records at " + rate, (length + 9_999) / 10_000, header.getBlockCount());
            assertEquals(10_000, header.getLeadHeaders()[0].getSampleCount());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            header.writeTo(out);
            String text = out.toString("US-ASCII");
            assertEquals(header.getHeaderSize(), out.size());
            assertEquals(String.valueOf((length + 9_999) / 10_000), text.substring(236, 244).trim());
            assertEquals(new java.math.BigDecimal(10_000).divide(new java.math.BigDecimal(rate)).stripTrailingZeros().toPlainString(),
                    text.substring(244, 252).trim());
        }
    }

    /** A session of a device with the given channel count, lasting durationMs. */
    private Research session(int channels, long durationMs) {
        FakeSettings settings = new FakeSettings(channels);
        DemoSettings device = new DemoSettings(settings, new DeviceIdentity(new UUID(0, 0), 1, 1, 1, channels, DeviceType.Emulator));
        AbstractChunk first = new IntChunk(settings, null);
        first.setBaseTime(System.currentTimeMillis());
        Research research = new ResearchEcgDongle(ProfileManager.getInstance(context).loadProfile());
        research.setResearchConfig(new RecordingSession(new FilterRequest(device, first, null)));
        research.setDurationMillis(durationMs);
        return research;
    }

    /**
     * The PDF size estimate works for every channel count of the app's devices (1, 2, 3, 4, 8:
     * 1, 6, 3, 8, 12 leads on paper) and grows with the duration and the drawn quality.
     */
    @Test
    public void sizeEstimateCoversTheAppsChannelCounts() {
        for (int channels : new int[]{1, 2, 3, 4, 8}) {
            Research research = session(channels, 60_000);
            float full = new app.lanlavik.pdf.SizeEstimator(research).estimate(25, PaperSpeed.QualityFull);
            float low = new app.lanlavik.pdf.SizeEstimator(research).estimate(25, PaperSpeed.QualityLow);
            float longer = new app.lanlavik.pdf.SizeEstimator(session(channels, 600_000)).estimate(25, PaperSpeed.QualityFull);
            assertTrue(channels + " channels: " + full, full > 0);
            assertTrue(channels + " channels", low < full);
            assertTrue(channels + " channels", longer > full);
        }
    }

    /** A document in Documents/ECG whose first write cancels the export task writing it. */
    private static final class CancellingDocument implements IWriteableDocument {
        final WriteableDocument target;
        final AtomicReference<AsyncTask<?, ?, ?>> task = new AtomicReference<>();
        final AtomicBoolean deleted = new AtomicBoolean();

        CancellingDocument(WriteableDocument target) {
            this.target = target;
        }

        @Override
        public OutputStream openOutputStream(Context c) throws IOException {
            OutputStream out = target.openOutputStream(c);
            return new java.io.FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    task.get().cancel(false);
                    out.write(b, off, len);
                }

                @Override
                public void write(int b) throws IOException {
                    task.get().cancel(false);
                    out.write(b);
                }
            };
        }

        @Override
        public void delete(Context c) {
            deleted.set(true);
            target.delete(c);
        }

        @Override public String getMimeType() { return target.getMimeType(); }
        @Override public long getSize(Context c) { return target.getSize(c); }
        @Override public String getFilePath(Context c) { return target.getFilePath(c); }
        @Override public InputStream openInputStream(Context c) { return target.openInputStream(c); }
        @Override public String getName() { return target.getName(); }
        @Override public Uri getUri() { return target.getUri(); }
        @Override public int describeContents() { return 0; }
        @Override public void writeToParcel(Parcel dest, int flags) { target.writeToParcel(dest, flags); }
    }

    private WriteableDocument newDocument(String name, String extension) {
        return new WriteableDocumentBuilder(context, MediaKind.Document).setSubDirectory("ECG")
                .setName(name + "." + extension).setExtension(extension).build();
    }

    private void assertGone(WriteableDocument document) {
        try (InputStream in = context.getContentResolver().openInputStream(document.getUri())) {
            fail("the partial file is still there");
        } catch (FileNotFoundException | IllegalArgumentException expected) {
            // deleted
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Cancelled while writing, the MIT-BIH and EDF exports stop, delete their partial file and
     * report a cancel, not a saved document.
     */
    @Test
    public void cancelledExportsDeleteThePartialFileAndReportTheCancel() throws Exception {
        // a stored recording to copy from: header and sample entries
        Research research = session(1, 10_000);
        java.io.File zip = new java.io.File(context.getFilesDir(), "research.zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (String n : new String[]{"research.hea", "research.dat"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write(new byte[4096]);
                z.closeEntry();
            }
        }
        research.addFile(new LanlavikFile(zip.getPath(), -1));
        ResearchInfo patient = new ResearchInfo(research, new PatientProfile(), research.getResearchConfig(), true, null);

        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        WriteableDocument zipTarget = newDocument("cancelled", "zip");
        CancellingDocument mitBih = new CancellingDocument(zipTarget);
        ExportTask copy = new ExportTask(context, research, mitBih, patient, new ExportTask.ExportListener() {
            @Override public void onError(Exception e) { heard.add("error " + e); }
            @Override public void onCancel() { heard.add("cancel"); }
            @Override public void onSaved(IWriteableDocument d, Object extra) { heard.add("saved"); }
        });
        mitBih.task.set(copy);
        copy.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        until(() -> !heard.isEmpty());
        assertEquals(Collections.singletonList("cancel"), heard);
        assertTrue(mitBih.deleted.get());
        assertGone(zipTarget);

        heard.clear();
        WriteableDocument edfTarget = newDocument("cancelled", "edf");
        AtomicReference<EdfExportTask> edfTask = new AtomicReference<>();
        BlockSource records = new BlockSource() {
            int given;

            @Override
            public SignalHeader createBlock() {
                SignalHeader header = new SignalHeader();
                LeadHeader lead = new LeadHeader();
                lead.setLabel("II");
                lead.setBlockSamples(100);
                header.setLeadHeaders(new LeadHeader[]{lead});
                header.setBlockLength(1000);
                header.setBlockCount(5);
                return header;
            }

            @Override public int getSamplesPerBlock(int blockIndex) { return 100; }
            @Override public int getChannelCount() { return 1; }
            @Override public boolean hasNext() { return true; }

            @Override
            public SignalData[] next() {
                if (++given == 2) {
                    edfTask.get().cancel(false);
                }
                return new SignalData[]{new SignalData(new int[100])};
            }
        };
        EdfExportTask edf = new EdfExportTask(context, edfTarget, records, new EdfExportTask.Callback() {
            @Override public void onDocumentProgress(float value) { }
            @Override public void onSaved(IWriteableDocument d, Object extra) { heard.add("saved"); }
            @Override public void onError(Exception e) { heard.add("error " + e); }
            @Override public void onCancel() { heard.add("cancel"); }
        });
        edfTask.set(edf);
        edf.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        until(() -> !heard.isEmpty());
        assertEquals(Collections.singletonList("cancel"), heard);
        assertGone(edfTarget);
    }
}
