/*
 * Serializable holder for a coupon's code, its activation date kept as an unparsed string, and a
 * maximum user count; the class is package-private, so only types in entita can name it.
 */
package entita;

import java.io.Serializable;

class Coupon implements Serializable, Cloneable {
    private String activationDate;
    private String code;
    private int maxUsers;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }
}
