/*
 * Models a group of people tied to one automation, with its colour, member list, time schedules
 * and master flag. addOrario replaces an entry that is the same object or has the same non-empty
 * id, keeping it in place, and puts unmatched schedules at the front; removeOrario uses the same
 * match. setColor falls back to a grey default for values that do not look like a hex colour, and
 * setAutomazione copies the automation's master flag into the group.
 */
package entita;

import java.io.Serializable;
import java.util.ArrayList;

public class Gruppo implements Serializable {
    String nome;
    /**
     * Default grey, also used by setColor when it rejects its input.
     */
    String color = "#DCDCDC";
    ArrayList<Persona> persone = new ArrayList<>();
    ArrayList<Orario> orari = new ArrayList<>();
    String id;
    String id_automazione;
    Automazione automazione;
    boolean master;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }

    /**
     * Checks run in order, so null is caught before length is read. For example #FF00 is too short
     * and FF00AAFF lacks the leading #, and both become #DCDCDC.
     */
    public void setColor(String color) {
        if(color == null) color = "#DCDCDC";
        if(color.length() < 7) color = "#DCDCDC";
        if(!color.substring(0, 1).equals("#")) color = "#DCDCDC";
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void addPersona(Persona persona) {
        this.persone.add(persona);
    }

    public void removePersona(Persona persona) {
        this.persone.remove(persona);
    }

    public ArrayList<Persona> getPersone() {
        return persone;
    }

    /**
     * Ids come out in the order people were added; an empty group gives an empty array.
     */
    public String[] getIdPersone() {
        String[] ids = new String[persone.size()];
        int i = 0;
        for(Persona p: persone) {
            ids[i] = p.getId();
            i++;
        }
        return ids;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId_automazione(String id_automazione) {
        this.id_automazione = id_automazione;
    }

    public String getId_automazione() {
        return id_automazione;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return this.master;
    }

    public void setAutomazione(Automazione automazione) {
        this.automazione = automazione;
        // The flag is copied once, so a later change to the automation's master flag does not
        // reach the group; a null automation throws NullPointerException here.
        this.master = automazione.isMaster();
    }

    public Automazione getAutomazione() {
        return this.automazione;
    }

    /**
     * Aggiungo l'orario all'array, sostituendolo se esiste già
     * @param orario
     */
    public void addOrario(Orario orario) {
        //controllo se già esiste
        int index = -1;
        // Entries match by id using equals; an unsaved Orario (default "" id) matches only itself,
        // so a second unsaved one is added rather than replacing the first.
        for(int i=0;i<orari.size();i++){
            if(orari.get(i) == orario || orario.getId().length() > 0 && orari.get(i).getId().equals(orario.getId())){
                index = i;
                break;
            }
        }
        //se esiste lo sostituisco
        if(index >= 0) {
            // Removing and reinserting at the same index keeps a replaced schedule where it was,
            // while an unmatched schedule is inserted at index 0, so the newest appears first.
            orari.remove(index);
            orari.add(index, orario);
        }
        else
            orari.add(0, orario);
    }

    /**
     * Rimuovo l'orario dall'array
     * @param orario
     */
    public void removeOrario(Orario orario) {
        //controllo se già esiste
        int index = -1;
        for(int i=0;i<orari.size();i++){
            // Uses the same match as addOrario; only the first matching entry is removed, and
            // nothing happens when none matches.
            if(orari.get(i) == orario || orario.getId().length() > 0 && orari.get(i).getId().equals(orario.getId())) {
                index = i;
                break;
            }
        }
        //se esiste lo cancello
        if(index >= 0) {
            orari.remove(index);
        }
    }

    public ArrayList<Orario> getOrari() {
        return this.orari;
    }

    public void svuotaOrari() {
        orari.clear();
    }

    public void svuotaPersone() {
        persone.clear();
    }
}
