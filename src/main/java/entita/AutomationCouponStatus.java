package entita;

import java.io.Serializable;

/**
 * Stato delle licenze (coupon) di un'automazione. Letto con Gson dalla chiave
 * "automationCouponStatus" dell'automazione e dalla risposta di /automation/{automation}/couponStatus,
 * quindi i nomi dei campi sono quelli del JSON.
 */
public class AutomationCouponStatus implements Serializable {
    //utenti già associati all'automazione
    private int currentUsers;
    //utenti che si possono ancora aggiungere; 0 o meno blocca "aggiungi utente"
    private int availableUsers;

    public int getCurrentUsers() {
        return currentUsers;
    }

    public int getAvailableUsers() {
        return availableUsers;
    }
}
