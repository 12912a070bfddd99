package CaltaNix;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

// MotionSettingsForm - displays motion detection settings
public final class MotionSettingsForm extends SurveySettingsForm {

    private TextField deviceName = new TextField("devicename", "mydevice", 30, TextField.ANY);
    private Gauge motionSensitivity;
    private Gauge quality;

    public MotionSettingsForm() {
        super();

        append(deviceName);

        quality = new Gauge("image quality", true, 100, 50);
        append(quality);

        motionSensitivity = new Gauge("motiondetect sensitivity", true, 100, 85);
        append(motionSensitivity);
    }

    public final String getDeviceName() {
        return deviceName.getString();
    }

    public final int getQuality() {
        return quality.getValue();
    }

    public final int getMotionSensitivity() {
        return motionSensitivity.getValue();
    }

    public final int setDeviceName(String deviceName) {
        this.deviceName.setString(deviceName);
        return 0;
    }

    public final int setQuality(int qualityLevel) {
        quality.setValue(qualityLevel);
        return 0;
    }

    public final int setMotionSensitivity(int sensitivity) {
        motionSensitivity.setValue(sensitivity);
        return 0;
    }
}
