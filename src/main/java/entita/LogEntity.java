/*
 * Represents one log entry for a command sent to an automation, storing the creation time as text
 * and the automation as an id. getAutomation turns that id into a display name through the given
 * user. The two month methods parse the text with the pattern hh:mm dd/MM/yyyy and fall back to 0
 * or an empty string when it does not parse, which is also what the empty default gives.
 */
package entita;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogEntity implements Serializable {
    String createdAt;
    String automation;
    String cmd;
    String user;
    RealController remoteController;

    public LogEntity() {
        this.createdAt = "";
        this.automation = "";
        this.cmd = "";
        this.user = "";
    }

    public RealController getRemoteController() {
        return remoteController;
    }

    public void setRemoteController(RealController remoteController) {
        this.remoteController =remoteController;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setAutomation(String automation) {
        this.automation = automation;
    }

    public String getAutomationId() {
        return automation;
    }

    public String getAutomation(Utente utente) {
        // Without a user the raw id is returned.
        return utente == null ? automation : utente.getNomeAutomazioneById(automation);
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    /**
     * Calendar.MONTH is zero-based, so a string whose MM is 03 gives 2; a parse failure also gives
     * 0, the same value as January.
     */
    public int getMeseInt() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat pattern = new SimpleDateFormat("hh:mm dd/MM/yyyy");
        try {
            cal.setTime(pattern.parse(createdAt));
            return cal.get(Calendar.MONTH);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getMeseName() {
        SimpleDateFormat pattern = new SimpleDateFormat("hh:mm dd/MM/yyyy");
        try {
            Date data = pattern.parse(createdAt);
            // MMMM gives the full month name in the default locale.
            SimpleDateFormat patternMesi = new SimpleDateFormat("MMMM");
            return patternMesi.format(data);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
