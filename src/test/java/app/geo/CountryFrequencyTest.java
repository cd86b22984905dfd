/*
 * Checks where the app's country estimate comes from and what follows from it. Each test writes
 * geoip.json into the test server's directory, may set the SIM or network country on the shadowed
 * TelephonyManager, starts MainActivityEcgStick, and polls CountryDetector and FrequencyTable
 * until the background work is done. The assertions then read the cached estimate, the frequency
 * standard, a send-form selection, or a measurement notice stored by the server. tableRows looks
 * into FrequencyTable's private singleton to confirm the CSV has been read before a default
 * frequency is judged.
 */
package app.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import app.network.FreshProcess;
import app.network.MeasurementNotifyRequest;
import app.network.Poll;
import app.network.SavedRecording;
import app.network.StandInServer;
import ru.ixrevia.common.model.Country;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.router.Page;

/**
 * The country from the IP-geolocation lookup (answered by the stand-in server from its
 * geoip.json), the SIM and the position; the mains frequency of that country from
 * assets/frequency.csv; the country the requests carry (BaseRequest.locationToJson).
 */
@RunWith(RobolectricTestRunner.class)
public class CountryFrequencyTest {
    private Context context;
    private Path server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        FreshProcess.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void countryAndMainsFrequencyComeFromTheLookupAtStart() throws Exception {
        // The lookup entry's coordinates must come back unchanged as the estimate's position.
        locateLoopbackIn("US", "United States", 40.7128, -74.006);

        Robolectric.buildActivity(MainActivityEcgStick.class).setup();

        // Both values arrive asynchronously, so the poll waits for the country and for 60 Hz
        // together.
        Poll.until("the country and frequency", () -> CountryDetector.getCached() != null && FrequencyTable.currentFrequency() == 60);
        LocationEstimate estimate = CountryDetector.getCached();
        // The lookup's "US" is stored in lower case.
        assertEquals("us", estimate.getCountryCode());
        assertEquals(CountryDetector.Source.IP, estimate.getMethod());
        assertEquals(40.7128, estimate.getPosition().getLatitude(), 1e-9);
        assertEquals(-74.006, estimate.getPosition().getLongitude(), 1e-9);
        assertEquals("ip", estimate.getPosition().getProvider());
        assertEquals(FrequencyStandard.hz60, FrequencyTable.currentStandard());
    }

    /** In Zimbabwe the send form of the results page offers Zimbabwe's processing centre first. */
    @Test
    public void sendFormPreselectsTheDetectedCountrysCentre() throws Exception {
        locateLoopbackIn("ZW", "Zimbabwe", -17.8292, 31.0522);
        Research research = SavedRecording.create(context, 60_000);
        MainActivityEcgStick activity = Robolectric.buildActivity(MainActivityEcgStick.class,
                Page.forResearch(research, null).toIntent(context)).setup().get();
        // The selection is checked only after the country is cached, since the form presets from
        // it.
        Poll.until("the country", () -> CountryDetector.getCached() != null);

        activity.findViewById(R.id.research_results_menu_cardio_cloud).performClick();
        Poll.settle();
        // The spinner position equals the enum ordinal, so the centres are listed in Country
        // order.
        assertEquals(Country.Zimbabwe.ordinal(),
                ((Spinner) activity.findViewById(R.id.center_spinner)).getSelectedItemPosition());
    }

    @Test
    public void reliableSimGoesBeforeTheLookupAndCountriesWithTwoFrequenciesGet50() throws Exception {
        locateLoopbackIn("US", "United States", 40.7128, -74.006);
        // A SIM country counts as reliable, so "jp" must win over the lookup's "US".
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");

        Robolectric.buildActivity(MainActivityEcgStick.class).setup();

        Poll.until("the country", () -> CountryDetector.getCached() != null && FrequencyTable.currentFrequency() == 50
                && "jp".equals(CountryDetector.getCached().getCountryCode()));
        assertEquals(CountryDetector.Source.Sim, CountryDetector.getCached().getMethod());
        // Japan has 50 and 60 Hz areas: once the table is read it gives no single frequency.
        Poll.until("the frequency table", () -> tableRows("Japan") == 2);
        // With two rows Japan gets 50 Hz, the same value as an unknown country.
        assertEquals(50, FrequencyTable.currentFrequency());
    }

    @Test
    public void unknownAddressGivesNoCountryAndTheDefault50() throws Exception {
        // With no addresses every lookup misses, and the server logs the miss.
        Files.write(server.resolve("geoip.json"), "{\"addresses\": []}".getBytes(StandardCharsets.UTF_8));

        Robolectric.buildActivity(MainActivityEcgStick.class).setup();
        Poll.until("the lookup", () -> log().contains("address not in geoip.json"));
        // Settling after the logged miss gives a late estimate time to appear before null is
        // asserted.
        Poll.settle();
        assertNull(CountryDetector.getCached());
        // One row for United States proves the table is loaded, so hz50 is the default and not the
        // result of an unloaded table.
        Poll.until("the frequency table", () -> tableRows("United States") == 1);
        assertEquals(FrequencyStandard.hz50, FrequencyTable.currentStandard());
    }

    @Test
    public void requestsCarryTheLookupCountryWhenTheSimDisagrees() throws Exception {
        locateLoopbackIn("US", "United States", 40.7128, -74.006);
        // Only the network country is set, not the SIM, so it counts as unreliable.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        Research research = SavedRecording.create(context, 60_000);

        AtomicReference<Object> measurementId = new AtomicReference<>();
        new MeasurementNotifyRequest(context, research, PatientProfile.load(context))
                .setSuccessListener((task, id) -> measurementId.set(id))
                .start();

        Poll.until("the notice", () -> measurementId.get() != null);
        // The server stores each notice as measurements/<id>.json, with the id taken from the
        // success listener.
        Path notice = server.resolve("measurements").resolve(measurementId.get() + ".json");
        JSONObject position = new JSONObject(new String(Files.readAllBytes(notice), StandardCharsets.UTF_8))
                .getJSONObject("personal").getJSONObject("position");
        // The network country (unreliable) and the lookup disagree: the lookup wins, upper-cased,
        // with the lookup's position.
        assertEquals("US", position.getString("country"));
        assertEquals(40.7128, position.getDouble("latitude"), 1e-9);
        assertEquals("ip", position.getString("type"));
        // One estimate comes from the network country and one from the lookup.
        assertEquals(2, CountryDetector.getEstimates(context).size());
    }

    private void locateLoopbackIn(String code, String name, double lat, double lon) throws Exception {
        String entry = "\"country\": \"" + name + "\", \"country_code\": \"" + code + "\", \"latitude\": " + lat
                + ", \"longitude\": " + lon;
        Files.write(server.resolve("geoip.json"), ("{\"addresses\": [{\"ip\": \"127.0.0.1\", " + entry + "},"
                + " {\"ip\": \"0:0:0:0:0:0:0:1\", " + entry + "}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** Rows of assets/frequency.csv that FrequencyTable has read for a country. */
    private static int tableRows(String country) {
        try {
            // INSTANCE is private, so reflection is the only way to see whether the table has been
            // loaded.
            java.lang.reflect.Field f = FrequencyTable.class.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            FrequencyTable table = (FrequencyTable) f.get(null);
            java.util.List rows = table == null ? null : (java.util.List) table.frequencies.get(country);
            // No table yet and no row for the country both give 0, so polls keep waiting.
            return rows == null ? 0 : rows.size();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of reading as 0.
            throw new AssertionError(e);
        }
    }

    private String log() {
        try {
            return new String(Files.readAllBytes(server.resolve("server.log")), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing log reads as empty, so a poll for a line keeps waiting.
            return "";
        }
    }
}
