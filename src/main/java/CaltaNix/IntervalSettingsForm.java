package CaltaNix;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

// IntervalSettingsForm - displays interval, motion sensitivity and image count settings
public final class IntervalSettingsForm extends CaptureSettingsForm {

    private ChoiceGroup interval = new ChoiceGroup("interval",
            ChoiceGroup.POPUP, new String[]{
                "1",
                "2",
                "5",
                "10",
                "15",
                "30",
                "60"
            }, null);
    private Gauge motionSensitivity;
    private ChoiceGroup imageCount;

    public IntervalSettingsForm() {
        super();

        interval.setSelectedIndex(2, true);
        append(interval);

        motionSensitivity = new Gauge("motiondetect sensitivity", true, 100, 90);
        append(motionSensitivity);

        imageCount = new ChoiceGroup("number of images", ChoiceGroup.POPUP, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"}, null);
        append(imageCount);
    }

    public final void reset() {
        interval.setSelectedIndex(2, true);
        motionSensitivity.setValue(90);
        imageCount.setSelectedIndex(0, true);
    }

    public final int getInterval() {
        return Integer.parseInt(interval.getString(interval.getSelectedIndex()));
    }

    public final int getMotionSensitivity() {
        return motionSensitivity.getValue();
    }

    public final int getImageCount() {
        return Integer.parseInt(imageCount.getString(imageCount.getSelectedIndex()));
    }

    public final int setInterval(int intervalIndex) {
        interval.setSelectedIndex(intervalIndex, true);
        return 0;
    }

    public final int setMotionSensitivity(int sensitivityLevel) {
        motionSensitivity.setValue(sensitivityLevel);
        return 0;
    }

    public final int setImageCount(int imageCountIndex) {
        imageCount.setSelectedIndex(imageCountIndex, true);
        return 0;
    }
}
