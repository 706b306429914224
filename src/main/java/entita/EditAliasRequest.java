/*
 * Carries the data for renaming a remote: the remote's id, its serial in high, middle and low
 * string parts, and the new alias.
 */
package entita;

public class EditAliasRequest {
    private String remoteId;
    private String serial_hig;
    private String serial_mid;
    private String serial_low;
    private String alias;

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /**
     * The accessor pair is named serial_high while the field is serial_hig, so a tool that reads
     * accessors sees a different property name than one that reads fields.
     */
    public String getSerial_high() {
        return serial_hig;
    }

    public void setSerial_high(String serial_hig) {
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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
