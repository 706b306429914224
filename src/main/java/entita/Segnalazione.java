/*
 * Holds one report as a serializable record: a creation timestamp string, an automation
 * identifier, a text and a text key. getAutomation turns the stored identifier into a display name
 * through a Utente's identifier-to-name lookup. The two month helpers parse createdAt with the
 * pattern "hh:mm dd/MM/yyyy" and return either a month index or a month name, with 0 or "" when
 * parsing fails.
 */
package entita;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Segnalazione  implements Serializable{


    String createdAt = "";
    String automation  = "";
    String text = "";
    String textKey = "";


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

    /**
     * With no user, the raw automation identifier comes back; otherwise the user's lookup is used,
     * and that lookup returns the identifier itself when no name is known.
     */
    public String getAutomation(Utente utente) {

        if (utente == null )
            return this.automation;
        else
        {
            return utente.getNomeAutomazioneById(this.automation);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextKey(String textKey) {
        this.textKey = textKey;
    }

    public String getTextByKey(Context act) {
        return this.text;
    }
    /**
     * Calendar.MONTH is zero-based, so a timestamp whose MM part is 03 gives 2, and one whose MM
     * part is 12 gives 11. If createdAt does not match the pattern, the stack trace is printed and
     * 0 is returned.
     */
    public int getMeseInt() {

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm dd/MM/yyyy");
        try {
            Date date = sdf.parse(createdAt);
            calendar.setTime(date);
            return calendar.get(Calendar.MONTH);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getMeseName() {


        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm dd/MM/yyyy");
        try {
            Date date = sdf.parse(createdAt);
            // "MMMM" gives the full month name in the default locale, so the text follows the
            // device language.
            SimpleDateFormat month_date = new SimpleDateFormat("MMMM");
            String month_name = month_date.format(date);
            return month_name ;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }


}
