package entita;

import java.io.Serializable;

/**
 * Telecomando fisico che ha dato un comando: id (seriale) e alias scelto dall'utente. Tenuto dentro
 * LogEntity, quindi salvato con Gson e Serializable.
 */
public class RealController implements Serializable {
    private String id;
    private String alias;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
