package entita;

import java.io.Serializable;

/**
 * Scenario: un gruppo di automazioni comandate insieme. Costruito a mano da
 * Utils.parseOnlyScenarioFromJSONObject (_id, name, createdAt, updatedAt, automations, automatic)
 * e salvato con Gson dentro Utente.
 */
public class Scenario implements Serializable, Cloneable {
    String id = "";
    String name = "";
    String createdAt = "";
    String updatedAt = "";
    //tipo automazione: 0 = manuale, 1 = semi, 2 = auto
    int automatic;
    //automazioni dello scenario; vuoto e mai null, così Arrays.asList e i cicli dei chiamanti funzionano
    Automazione[] automazioni = new Automazione[0];

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTipoAutomazione(int automatic) {
        this.automatic = automatic;
    }

    public int getTipoAutomazione() {
        return automatic;
    }

    /**
     * A null array is stored as an empty one.
     */
    public void setId_automazioni(Automazione[] automazioni) {
        this.automazioni = automazioni == null ? new Automazione[0] : automazioni;
    }

    public Automazione[] getAutomazioni() {
        return automazioni;
    }

    /**
     * Matches on Automazione.getId, the same key ComandiFragment sends as "automations".
     */
    public boolean ifContainAutomation(String idAutomazione) {
        for (Automazione a : automazioni) {
            if (a != null && a.getId().equals(idAutomazione))
                return true;
        }
        return false;
    }

    /**
     * The array and its automations are copied too, so edits made on the clone (name, type,
     * selection flags) leave the stored scenario unchanged.
     */
    @Override
    public Object clone() {
        try {
            Scenario obj = (Scenario) super.clone();
            Automazione[] copia = new Automazione[automazioni.length];
            for (int i = 0; i < automazioni.length; i++) {
                copia[i] = automazioni[i] == null ? null : (Automazione) automazioni[i].clone();
            }
            obj.automazioni = copia;
            return obj;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
