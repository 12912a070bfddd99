/*
 * Runs a camera MIDlet: the first start builds the output form and the settings list, loads stored
 * settings into a string Hashtable and opens the camera player. Commands are routed through
 * commandAction. Start hands the image count to a new CaptureThread, and Cancel stops that thread.
 * A settings entry opens a page filled by show; its Save copies values back with take, resizes the
 * pixel buffers and rewrites the record store. The getters parse those stored strings on every
 * call. uploadImage turns one camera snapshot into a multipart upload.
 */
package CaltaNix;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// CaltaNixMidlet - starts CaltaNix: the output box, the settings pages, the camera and the capture thread
public final class CaltaNixMidlet extends MIDlet implements CommandListener {

    /**
     * Record store name; storeSettings deletes and recreates the whole store under it on each
     * Save.
     */
    private static final String STORE = "CaltaNix";
    /**
     * A page's resolution index is a position in this array, so show turns the stored text back
     * into that index; text not in the array gives -1.
     */
    private static final String[] RESOLUTIONS = {"80x60", "160x120", "320x240", "640x480"};
    /**
     * A stored interval not in this array, such as the Stream page's "999", gives -1, and show
     * then leaves the page's own interval choice as it is.
     */
    private static final String[] INTERVALS = {"1", "2", "5", "10", "15", "30", "60"};

    final Command startCommand = new Command("Start", Command.SCREEN, 1);
    final Command stopCommand = new Command("Exit", Command.EXIT, 2);
    final Command settingsCommand = new Command("Settings", Command.SCREEN, 3);
    /**
     * Handled by removing itself from the output box and adding Start, Exit and Settings back.
     */
    final Command cancelCommand = new Command("Cancel", Command.STOP, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);

    private Display display;
    private Form outputBox;
    private List settingsList;
    private SurveySettingsForm settingsPage;
    private Player player;
    private VideoControl videoControl;
    private CaptureThread thread;

    //the settings in force, by the keys they are stored under
    private Hashtable settings = new Hashtable();

    /**
     * outputMark, statusMark and motionPercent are only stored and handed back here, through their
     * accessors.
     */
    private int outputMark;
    private int statusMark;
    private int motionPercent;
    private int previousMotionMode;
    private byte[] imageData;
    private Image currentImage;
    /**
     * currentRgb and previousRgb hold one int per pixel of the resolution in force and are
     * replaced, not resized, by useResolution.
     */
    private int[] currentRgb;
    private int[] previousRgb;

    public final void startApp() {
        if (outputBox != null) {
            return; //a resume keeps what the first start built
        }
        // display must be set before loadSettings, because a failed load calls showAlert, which
        // uses it.
        display = Display.getDisplay(this);
        outputBox = new Form("CaltaNix");
        outputBox.append("CaltaNix camera\n");
        outputBox.addCommand(startCommand);
        outputBox.addCommand(stopCommand);
        outputBox.addCommand(settingsCommand);
        outputBox.setCommandListener(this);

        // An IMPLICIT list reports a selection as List.SELECT_COMMAND; its indexes 0, 1 and 2 pick
        // the page class in commandAction.
        settingsList = new List("Settings", List.IMPLICIT, new String[]{"Interval", "Motion", "Stream"}, null);
        settingsList.addCommand(backCommand);
        settingsList.setCommandListener(this);

        loadSettings();
        display.setCurrent(outputBox);
        try {
            // If the camera cannot be opened, an alert is shown and videoControl keeps whatever
            // value it had.
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            player.start();
        } catch (IOException ioe) {
            showAlert("Camera Error", ioe.getMessage(), outputBox);
        } catch (MediaException me) {
            showAlert("Camera Error", me.getMessage(), outputBox);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (thread != null) {
            CaptureThread.requestStop(thread);
        }
        if (player != null) {
            player.close();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == startCommand) {
            // Each Start builds a fresh thread, and only the newest one is kept in the field for
            // Cancel and destroyApp.
            thread = new CaptureThread(this, getImageCount());
            thread.start();
        } else if (c == cancelCommand) {
            CaptureThread.requestStop(thread);
            outputBox.removeCommand(cancelCommand);
            outputBox.addCommand(startCommand);
            outputBox.addCommand(stopCommand);
            outputBox.addCommand(settingsCommand);
        } else if (c == stopCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == settingsCommand) {
            display.setCurrent(settingsList);
        } else if (c == List.SELECT_COMMAND) {
            int entry = settingsList.getSelectedIndex();
            // A new page is built on every selection, so values left unsaved on an earlier page
            // are dropped.
            if (entry == 0) {
                settingsPage = new IntervalSettingsForm();
            } else if (entry == 1) {
                settingsPage = new MotionSettingsForm();
            } else {
                settingsPage = new CaptureSettingsForm();
            }
            // The page is filled before the listener is set and before it is shown, so it opens
            // with the settings in force.
            show(settingsPage);
            settingsPage.setCommandListener(this);
            display.setCurrent(settingsPage);
        } else {
            //Save and Back of a page, and Back of the list, return to the output box
            display.setCurrent(outputBox);
            // Checking d keeps Back of the list or page from saving. take must run before
            // useResolution so the buffers follow the new resolution; the store is written last.
            if (d == settingsPage && c == settingsPage.getSaveCommand()) {
                take(settingsPage);
                useResolution();
                storeSettings();
            }
        }
    }

    //puts the settings in force on a page
    private void show(SurveySettingsForm page) {
        page.setSurveyId(setting("survey_id"));
        if (page instanceof CaptureSettingsForm) {
            CaptureSettingsForm capture = (CaptureSettingsForm) page;
            capture.setDeviceName(getDeviceName());
            // Stored "320x240" becomes index 2.
            capture.setResolution(indexOf(RESOLUTIONS, setting("resolution")));
            capture.setQuality(getQuality());
        }
        if (page instanceof IntervalSettingsForm) {
            IntervalSettingsForm interval = (IntervalSettingsForm) page;
            if (indexOf(INTERVALS, setting("interval")) >= 0) {
                interval.setInterval(indexOf(INTERVALS, setting("interval")));
            }
            interval.setMotionSensitivity(getMotionSensitivity());
            // The page is given the stored count less one, e.g. a stored 2 is set as 1, while take
            // stores the page's getter result unchanged.
            interval.setImageCount(getImageCount() - 1);
        }
        if (page instanceof MotionSettingsForm) {
            MotionSettingsForm motion = (MotionSettingsForm) page;
            motion.setDeviceName(getDeviceName());
            motion.setQuality(getQuality());
            motion.setMotionSensitivity(getMotionSensitivity());
        }
    }

    //takes a page's values into the settings in force
    private void take(SurveySettingsForm page) {
        // Hashtable refuses null values, so a page must return a non-null survey id here.
        settings.put("survey_id", page.getSurveyId());
        if (page instanceof CaptureSettingsForm) {
            CaptureSettingsForm capture = (CaptureSettingsForm) page;
            settings.put("devicename", capture.getDeviceName());
            settings.put("resolution", capture.getResolution());
            settings.put("quality", Integer.toString(capture.getQuality()));
            // For a page that is also an IntervalSettingsForm, the Interval branch below runs
            // afterwards and replaces this 999 with its own interval.
            settings.put("interval", "999"); //the Stream page: CaptureThread streams at 999
        }
        if (page instanceof IntervalSettingsForm) {
            IntervalSettingsForm interval = (IntervalSettingsForm) page;
            settings.put("interval", Integer.toString(interval.getInterval()));
            settings.put("sensitivity", Integer.toString(interval.getMotionSensitivity()));
            settings.put("imagecount", Integer.toString(interval.getImageCount()));
        }
        if (page instanceof MotionSettingsForm) {
            MotionSettingsForm motion = (MotionSettingsForm) page;
            settings.put("devicename", motion.getDeviceName());
            settings.put("quality", Integer.toString(motion.getQuality()));
            settings.put("sensitivity", Integer.toString(motion.getMotionSensitivity()));
        }
    }

    /**
     * Returns the first position whose text equals value, or -1 when none matches or the array is
     * empty.
     */
    private static int indexOf(String[] entries, String value) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    //the Interval page's defaults are in force until a stored setting replaces them
    private void loadSettings() {
        // Seeds the table with a fresh Interval page's values, so keys absent from the store still
        // have a value for the getters to parse.
        take(new IntervalSettingsForm());
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                // Records that NamedValue cannot read come back null and are skipped. A key read
                // again replaces the earlier value, and the last record in enumeration order wins.
                NamedValue setting = NamedValue.fromBytes(records.nextRecord());
                if (setting != null) {
                    settings.put(setting.getKey(), setting.getValue());
                }
            }
            // The enumeration is released before the store is closed.
            records.destroy();
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
            showAlert("Settings Error", rse.getMessage(), outputBox);
        }
        // Runs even after a failed load, sizing the buffers from whatever resolution the table
        // then holds.
        useResolution();
    }

    //the pixels of a picture of the resolution in force
    private void useResolution() {
        currentRgb = new int[Integer.parseInt(getWidthText()) * Integer.parseInt(getHeightText())];
        previousRgb = new int[currentRgb.length];
    }

    //stores every setting in force as one record
    private void storeSettings() {
        try {
            // Deleting first leaves only the keys of this table as records; if the store is
            // missing, the RecordStoreException goes to the alert and nothing is written.
            RecordStore.deleteRecordStore(STORE); //start loaded it, so it is there
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            Enumeration keys = settings.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                // Each key becomes its own record of key and value bytes, the form loadSettings
                // reads back.
                byte[] record = new NamedValue(key, setting(key)).toBytes();
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException rse) {
            showAlert("Settings Error", rse.getMessage(), outputBox);
        }
    }

    private String setting(String key) {
        return (String) settings.get(key);
    }

    //takes one picture and uploads it, as CaptureThread does on motion
    public final void uploadImage() throws MediaException, IOException {
        // For encoding jpeg, quality 80 and resolution 160x120 this asks for
        // "encoding=jpeg&quality=80&width=160&height=120". The bytes are kept so getImageData
        // returns the same picture that is sent.
        setImageData(videoControl.getSnapshot("encoding=" + getEncoding() + "&quality=" + getQuality()
                + "&width=" + getWidthText() + "&height=" + getHeightText()));
        Calendar calendar = Calendar.getInstance();
        // Date is the unpadded year followed by month and day; Calendar months count from zero, so
        // a month field of 2 gives "03".
        String date = calendar.get(Calendar.YEAR) + twoDigits(calendar.get(Calendar.MONTH) + 1)
                + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
        // Time is hour on the 24-hour clock, then minute and second, each padded to two digits.
        String time = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + twoDigits(calendar.get(Calendar.MINUTE))
                + twoDigits(calendar.get(Calendar.SECOND));
        Hashtable parameters = new Hashtable();
        // Hashtable.put refuses null, so the username, password and device name must all be set
        // before an upload.
        parameters.put("username", getUsername());
        parameters.put("password", getPassword());
        parameters.put("device", getDeviceName());
        parameters.put("date", date);
        parameters.put("time", time);
        // The extension is "jpg" for jpeg and the encoding name otherwise, so a file is named by
        // its date and time digits plus that extension.
        String extension = getEncoding().equals("jpeg") ? "jpg" : getEncoding();
        // The base URL is joined directly to the username, so it needs its own trailing slash;
        // send() does the upload itself.
        new MultipartUploader(getUploadUrl() + getUsername() + "/UploadScript.php", parameters, "upload_field",
                date + time + "." + extension, "image/" + getEncoding(), getImageData()).send();
    }

    private static String twoDigits(int value) {
        // Pads only values below 10: 7 gives "07", 12 stays "12".
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    public final void showAlert(String title, String message, Displayable next) {
        // The error alert shows first, and next becomes current once it is dismissed.
        display.setCurrent(new Alert(title, message, null, AlertType.ERROR), next);
    }

    public final Form getOutputBox() {
        return outputBox;
    }

    public final Display getDisplay() {
        return display;
    }

    public final VideoControl getVideoControl() {
        return videoControl;
    }

    public final int getInterval() {
        // The Stream page stores 999 here.
        return Integer.parseInt(setting("interval"));
    }

    public final int getImageCount() {
        // Text that is not a number makes parseInt throw NumberFormatException here and in the
        // other parsing getters.
        return Integer.parseInt(setting("imagecount"));
    }

    public final String getDeviceName() {
        return setting("devicename");
    }

    public final int getQuality() {
        return Integer.parseInt(setting("quality"));
    }

    private int getMotionSensitivity() {
        return Integer.parseInt(setting("sensitivity"));
    }

    //the percentage of changed pixels that counts as motion
    public final int getMotionThreshold() {
        // A sensitivity of 30 gives a threshold of 70 percent.
        return 100 - getMotionSensitivity();
    }

    //motion is watched for while the sensitivity is above 0
    public final int getMotionMode() {
        // A sensitivity of 0 gives mode 0 (motion off), any higher value gives 1.
        return getMotionSensitivity() > 0 ? 1 : 0;
    }

    public final void setPreviousMotionMode(int previousMotionMode) {
        this.previousMotionMode = previousMotionMode;
    }

    public final String getWidthText() {
        // "160x120" gives "160"; the resolution text must contain an 'x'.
        return setting("resolution").substring(0, setting("resolution").indexOf('x'));
    }

    public final String getHeightText() {
        // "160x120" gives "120".
        return setting("resolution").substring(setting("resolution").indexOf('x') + 1);
    }

    public final String getUploadUrl() {
        // Read from the application properties on each call.
        return getAppProperty("CaltaNix-Upload-URL");
    }

    public final String getUsername() {
        return getAppProperty("CaltaNix-Username");
    }

    public final String getPassword() {
        return getAppProperty("CaltaNix-Password");
    }

    public final String getEncoding() {
        return getAppProperty("CaltaNix-Encoding");
    }

    public final int getOutputMark() {
        return outputMark;
    }

    public final void setOutputMark(int outputMark) {
        this.outputMark = outputMark;
    }

    public final int getStatusMark() {
        return statusMark;
    }

    public final void setStatusMark(int statusMark) {
        this.statusMark = statusMark;
    }

    public final int getMotionPercent() {
        return motionPercent;
    }

    public final void setMotionPercent(int motionPercent) {
        this.motionPercent = motionPercent;
    }

    public final byte[] getImageData() {
        return imageData;
    }

    public final void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public final Image getCurrentImage() {
        return currentImage;
    }

    public final void setCurrentImage(Image currentImage) {
        this.currentImage = currentImage;
    }

    public final int[] getCurrentRgb() {
        return currentRgb;
    }

    public final int[] getPreviousRgb() {
        return previousRgb;
    }
}
