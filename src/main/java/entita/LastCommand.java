package entita;

import java.io.Serializable;

/**
 * Ultimo comando eseguito dall'automazione, letto con Gson dalla chiave "lastCommand". Il codice è
 * tenuto come testo: Gson accetta sia "1" sia 1, e Utils.convertCommandToString lo vuole String;
 * senza la chiave resta "" e non null.
 */
public class LastCommand implements Serializable {
    private String code = "";

    public String getCode() {
        return code;
    }
}
