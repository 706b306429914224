package entita;

import java.io.Serializable;

/**
 * Persona che condivide le automazioni dell'utente. Viene costruita a mano dai parser di
 * model.Utils (chiavi mail, _id, name, surname, master, automations) e salvata con Gson dentro
 * Utente e Gruppo, quindi deve restare Serializable anche per gli extra degli Intent.
 */
public class Persona implements Serializable {
    //indentificativo della persona (_id)
    String id = "";
    String nome = "";
    String cognome = "";
    String email = "";
    //master o slave rispetto all'automazione da cui arriva la lista
    boolean master;
    //stato di selezione nelle liste selezionabili
    boolean selezionata;
    //id delle automazioni condivise; vuoto e mai null, così la griglia di PersoneAdapter resta vuota
    String[] id_automazioni = new String[0];

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return master;
    }

    public void setSelezionata(boolean selezionata) {
        this.selezionata = selezionata;
    }

    public boolean isSelezionata() {
        return selezionata;
    }

    /**
     * A null array is stored as an empty one.
     */
    public void setId_automazioni(String[] id_automazioni) {
        this.id_automazioni = id_automazioni == null ? new String[0] : id_automazioni;
    }

    public String[] getId_automazioni() {
        return id_automazioni;
    }
}
