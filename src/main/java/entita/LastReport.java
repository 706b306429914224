package entita;

import java.io.Serializable;
import java.util.Date;

/**
 * Ultima segnalazione della centralina. Arriva con Gson dalla chiave "lastReport" dell'automazione
 * oppure è costruita da MainActivity con i messaggi MQTT lastReportObj della famiglia 100.
 */
public class LastReport implements Serializable {
    int type;
    int highByte;
    int midByte;
    int lowByte;
    int family;
    //null quando la segnalazione non ha data
    Date date;

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setHighByte(int highByte) {
        this.highByte = highByte;
    }

    public int getHighByte() {
        return highByte;
    }

    public void setMidByte(int midByte) {
        this.midByte = midByte;
    }

    public int getMidByte() {
        return midByte;
    }

    public void setLowByte(int lowByte) {
        this.lowByte = lowByte;
    }

    public int getLowByte() {
        return lowByte;
    }

    public void setFamily(int family) {
        this.family = family;
    }

    public int getFamily() {
        return family;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
