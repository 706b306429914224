/*
 * Plain holder for a remote's serial number split into high, middle and low string parts; unlike
 * RemoteAliases it carries no alias or id and is not Serializable.
 */
package entita;

public class AssociatedRemote {
    private String serial_hig;
    private String serial_mid;
    private String serial_low;

    public String getSerial_hig() {
        return serial_hig;
    }

    public void setSerial_hig(String serial_hig) {
        this.serial_hig = serial_hig;
    }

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
}
