package CaltaNix;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

// CaptureSettingsForm - displays capture control settings
public class CaptureSettingsForm extends SurveySettingsForm {

    private TextField deviceName = new TextField("devicename", "mydevice", 30, TextField.ANY);
    private Gauge quality;
    private ChoiceGroup resolution;

    public CaptureSettingsForm() {
        super();

        append(deviceName);

        resolution = new ChoiceGroup("image resolution",
                ChoiceGroup.POPUP, new String[]{"80x60",
                    "160x120", "320x240", "640x480",}, null);
        resolution.setSelectedIndex(3, true);
        append(resolution);

        quality = new Gauge("image quality", true, 100, 75);
        append(quality);
    }

    public final String getDeviceName() {
        return deviceName.getString();
    }

    public final String getResolution() {
        return resolution.getString(resolution.getSelectedIndex());
    }

    public final int getQuality() {
        return quality.getValue();
    }

    public final int setDeviceName(String deviceName) {
        this.deviceName.setString(deviceName);
        return 0;
    }

    public final int setResolution(int resIndex) {
        resolution.setSelectedIndex(resIndex, true);
        return 0;
    }

    public final int setQuality(int qualityLevel) {
        quality.setValue(qualityLevel);
        return 0;
    }
}
