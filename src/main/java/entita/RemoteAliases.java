/*
 * Serializable record of one remote kept on an automation: its serial in high, middle and low
 * string parts, an alias and an id held in _id. Being Serializable lets it sit in the lists of
 * Automazione, which is itself Serializable.
 */
package entita;

import java.io.Serializable;

public class RemoteAliases  implements Serializable {
    private String serial_hig;
    private String serial_mid;
    private String serial_low;
    private String alias;
    private String _id;

    public String getSerial_mid() {
        return serial_mid;
    }

    public void setSerial_mid(String serial_mid) {
        this.serial_mid = serial_mid;
    }

    public String getSerial_low() {
        return serial_low;
    }

    public void setSerial_low(String serial_low) {
        this.serial_low = serial_low;
    }

    public String getSerial_hig() {
        return serial_hig;
    }

    /**
     * The parameter is named serial_high, but it fills serial_hig, the name the getter also uses.
     */
    public void setSerial_hig(String serial_high) {
        this.serial_hig = serial_high;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
