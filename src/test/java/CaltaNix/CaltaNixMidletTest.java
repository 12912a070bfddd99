package CaltaNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs CaltaNix in MicroEmulator's Headless launcher, as the phone runs it, against an upload server of its own.
public class CaltaNixMidletTest {

    private static final File WORK = new File("target/midlet-test");
    private static final Vector<String> uploads = new Vector<>();
    private static File jad;
    private static String uploadUrl;

    @BeforeClass
    public static void serveUploads() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/tester/UploadScript.php")
                    && exchange.getRequestHeaders().getFirst("Content-Type").startsWith("multipart/form-data; boundary=")) {
                // one char a byte, so the file part stays as sent
                uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        uploadUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        WORK.mkdirs();
        jad = new File(WORK, "test.jad");
        try (FileWriter writer = new FileWriter(jad)) {
            writer.write("MIDlet-Name: CaltaNix\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: test\n"
                    + "MIDlet-1: CaltaNix,,CaltaNix.CaltaNixMidlet\n"
                    + "CaltaNix-Upload-URL: " + uploadUrl + "\n"
                    + "CaltaNix-Username: tester\nCaltaNix-Password: secret\nCaltaNix-Encoding: jpeg\n");
        }
    }

    @Before
    public void forgetSettings() throws IOException {
        uploads.clear();
        File store = new File(System.getProperty("user.home"), ".microemulator");
        if (store.exists()) {
            Files.walk(store.toPath()).sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    // the camera's frames, in order: false the plain picture of stubs/frames, true the one with a dark block
    private static CaltaNixMidlet start(boolean... blocks) throws Exception {
        File frames = new File(WORK, "frames" + System.nanoTime());
        frames.mkdirs();
        for (int i = 0; i < blocks.length; i++) {
            Files.copy(Paths.get("stubs/frames", blocks[i] ? "frame2.png" : "frame1.png"), frames.toPath().resolve(i + ".png"));
        }
        System.setProperty("camera.frames", frames.getPath());
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "file",
            "CaltaNix.CaltaNixMidlet", "--propertiesjad", jad.getPath()});
        CaltaNixMidlet midlet = (CaltaNixMidlet) MIDletBridge.getCurrentMIDlet();
        await(() -> midlet.getDisplay().getCurrent() == midlet.getOutputBox());
        return midlet;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 700 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Settings, then the entry (0 Interval, 1 Motion, 2 Stream): the page the MIDlet shows
    private static SurveySettingsForm open(CaltaNixMidlet midlet, int entry) throws Exception {
        midlet.commandAction(midlet.settingsCommand, midlet.getOutputBox());
        await(() -> midlet.getDisplay().getCurrent() instanceof List);
        List list = (List) midlet.getDisplay().getCurrent();
        list.setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        await(() -> midlet.getDisplay().getCurrent() instanceof SurveySettingsForm);
        return (SurveySettingsForm) midlet.getDisplay().getCurrent();
    }

    private static void save(CaltaNixMidlet midlet, SurveySettingsForm page) throws Exception {
        midlet.commandAction(page.getSaveCommand(), page);
        await(() -> midlet.getDisplay().getCurrent() == midlet.getOutputBox());
    }

    private static void cancel(CaltaNixMidlet midlet) throws Exception {
        midlet.commandAction(midlet.cancelCommand, midlet.getOutputBox());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CaptureThread) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private static String fileOf(String upload) {
        return upload.substring(upload.indexOf("Content-Type: image/jpeg\r\n\r\n") + 28);
    }

    @Test
    public void intervalUploadsItsImagesEachMinuteThenCancelBringsTheCommandsBack() throws Exception {
        CaltaNixMidlet midlet = start(false);
        IntervalSettingsForm page = (IntervalSettingsForm) open(midlet, 0);
        page.setInterval(0);
        page.setImageCount(1);
        page.setMotionSensitivity(0);
        page.setResolution(0);
        save(midlet, page);
        midlet.commandAction(midlet.startCommand, midlet.getOutputBox());
        // interval 1: the two images of this minute, then the two of the next
        await(() -> uploads.size() == 4);
        for (String upload : uploads) {
            for (String field : new String[]{"username\"\r\n\r\ntester", "password\"\r\n\r\nsecret",
                "device\"\r\n\r\nmydevice", "date\"\r\n\r\n2", "time\"\r\n\r\n"}) {
                assertTrue(upload.contains("Content-Disposition: form-data; name=\"" + field));
            }
            assertTrue(upload.contains("name=\"upload_field\"; filename=\""));
            assertTrue(fileOf(upload).startsWith("\u00ff\u00d8"));
        }
        cancel(midlet);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        assertEquals(new Vector<>(Arrays.asList(midlet.startCommand, midlet.stopCommand, midlet.settingsCommand)),
                commands.invoke(midlet.getOutputBox()));
    }

    @Test
    public void motionUploadsTheFirstFrameAndTheChangeOnly() throws Exception {
        CaltaNixMidlet midlet = start(false, false, true);
        IntervalSettingsForm interval = (IntervalSettingsForm) open(midlet, 0);
        interval.setInterval(6);
        interval.setResolution(0);
        save(midlet, interval);
        save(midlet, open(midlet, 1));
        // the interval trigger fires when the minute is a multiple of 60: keep clear of it
        Calendar now;
        while ((now = Calendar.getInstance()).get(Calendar.MINUTE) == 0
                || now.get(Calendar.MINUTE) == 59 && now.get(Calendar.SECOND) > 40) {
            Thread.sleep(1000);
        }
        midlet.commandAction(midlet.startCommand, midlet.getOutputBox());
        await(() -> uploads.size() == 2);
        Thread.sleep(1500);
        cancel(midlet);
        assertEquals(2, uploads.size());
        assertFalse(fileOf(uploads.get(0)).equals(fileOf(uploads.get(1))));
    }

    @Test
    public void streamForcesAnUploadEveryTenFrames() throws Exception {
        CaltaNixMidlet midlet = start(false);
        CaptureSettingsForm page = (CaptureSettingsForm) open(midlet, 2);
        page.setResolution(0);
        save(midlet, page);
        midlet.commandAction(midlet.startCommand, midlet.getOutputBox());
        await(() -> uploads.size() == 3);
        cancel(midlet);
    }

    @Test
    public void savedSettingsAreReadBackAtTheNextStart() throws Exception {
        MotionSettingsForm page = (MotionSettingsForm) open(start(false), 1);
        page.setSurveyId("123");
        page.setDeviceName("porch");
        page.setQuality(40);
        page.setMotionSensitivity(30);
        save((CaltaNixMidlet) MIDletBridge.getCurrentMIDlet(), page);

        CaltaNixMidlet midlet = start(false);
        assertEquals("porch", midlet.getDeviceName());
        assertEquals(70, midlet.getMotionThreshold());
        page = (MotionSettingsForm) open(midlet, 1);
        assertEquals("123", page.getSurveyId());
        assertEquals("porch", page.getDeviceName());
        assertEquals(40, page.getQuality());
        assertEquals(30, page.getMotionSensitivity());
    }

    @Test
    public void multipartBodyHasTheParametersTheFileAndTheClosingBoundary() throws Exception {
        start(false);
        Hashtable parameters = new Hashtable();
        parameters.put("survey", "7");
        byte[] answer = new MultipartUploader(uploadUrl + "tester/UploadScript.php", parameters, "upload_field", "a.jpg", "image/jpeg", new byte[]{1, 2}).send();
        assertArrayEquals("OK".getBytes(), answer);
        String boundary = "--" + "----------V2ymHFg03ehbqgZCaKO6jy";
        assertEquals(boundary + "\r\nContent-Disposition: form-data; name=\"survey\"\r\n\r\n7\r\n" + boundary
                + "\r\nContent-Disposition: form-data; name=\"upload_field\"; filename=\"a.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n"
                + "\u0001\u0002\r\n" + boundary + "--\r\n", uploads.get(0));
    }

    @Test
    public void namedValueRoundTripsAndBadBytesGiveNull() {
        NamedValue value = NamedValue.fromBytes(new NamedValue("devicename", "porch").toBytes());
        assertEquals("devicename", value.getKey());
        assertEquals("porch", value.getValue());
        assertNull(NamedValue.fromBytes(new byte[]{0, 9, 'a'}));
    }

    @Test
    public void resetClearsTheSurveyId() throws Exception {
        start(false);
        MotionSettingsForm page = new MotionSettingsForm();
        page.reset();
        assertEquals("", page.getSurveyId());
    }
}
