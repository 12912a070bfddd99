package CaltaNix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// SurveySettingsForm - displays the survey id with save and back commands
public class SurveySettingsForm extends Form {

    private TextField surveyId = new TextField("survey_id", "97953", 30, TextField.ANY);
    private Command saveCommand;
    private Command backCommand;

    public SurveySettingsForm() {
        super("Add setting");

        append(surveyId);

        saveCommand = new Command("Save", Command.SCREEN, 0);
        addCommand(saveCommand);

        backCommand = new Command("Back", Command.BACK, 0);
        addCommand(backCommand);
    }

    public void reset() {
        surveyId.setString(""); // MicroEmulator's TextField fails on null
    }

    public final String getSurveyId() {
        return surveyId.getString();
    }

    public final Command getSaveCommand() {
        return saveCommand;
    }

    public final Command getBackCommand() {
        return backCommand;
    }

    public final int setSurveyId(String surveyId) {
        this.surveyId.setString(surveyId);
        return 0;
    }
}
