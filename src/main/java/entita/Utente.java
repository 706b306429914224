/*
 * Keeps one user's profile: identity fields, credentials and the lists of automations, people,
 * groups, scenarios, logs and reports, all serializable together. Each list setter clears the held
 * list and copies the argument into it, so a list reference obtained from a getter keeps seeing
 * later updates. setAutomazioni also rebuilds idName, a map from each automation's getAutomation()
 * key to its name. getNomeAutomazioneById and Segnalazione.getAutomation read that map. Lookups
 * scan the lists linearly, matching automations either by getId() or by the getAutomation() key.
 */
package entita;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class Utente implements Serializable{

    private String nome = "";
    private String cognome = "";
    private String id = "";
    private String token = "";
    private String email="";
    private String password = "";

     private String qrCode = "";

     private String id_binary = "";

    /**
     * The shown code never reassigns these list fields; it only clears and refills them, so
     * references that adapters or callers hold stay valid.
     */
    private ArrayList<Automazione> automazioni = new ArrayList<Automazione>();
    private ArrayList<Persona> persone= new ArrayList<Persona>();
    private ArrayList<Gruppo> gruppi = new ArrayList<Gruppo>();
    private ArrayList<Scenario> scenari = new ArrayList<Scenario>();
    private ArrayList<LogEntity> logs = new ArrayList<LogEntity>();
    private ArrayList<Segnalazione> segnalazioni = new ArrayList<Segnalazione>();
    /**
     * Maps an automation key (getAutomation()) to its display name. Only setAutomazioni fills it.
     */
    private HashMap<String,String> idName = new HashMap<>();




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

    public void setId(String id) {
        this.id= id;
    }
    public String getId() {
        return id;
    }

    public void setToken(String token) {
        this.token = token;
    }
    public String getToken() {
        return token;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    public String getEmail() {
        return email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    public String getPassword() {
        return password;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
    public String getQrCode() {
        return qrCode;
    }

    /**
     * The argument must be a different list object from this.automazioni, because clear() runs
     * before addAll() and would otherwise empty the source first.
     */
    public synchronized void setAutomazioni(ArrayList<Automazione> automazioni) {

        this.automazioni.clear();
        // synchronizedList wraps the same backing list, so addAll writes straight into
        // this.automazioni.
        Collection<Automazione> automazioniSingle = Collections.synchronizedList(this.automazioni);


        automazioniSingle.addAll(automazioni);

        this.idName.clear();

        for (Automazione aut:this.automazioni) {
            // Null entries, or entries with a null key, still go into the list but get no name
            // mapping. When two automations share a key, the later name overwrites the earlier
            // one.
            if (aut != null && aut.getAutomation() != null)
            this.idName.put(aut.getAutomation(),aut.getName());

        }


    }



    /**
     * Counts entries whose isMaster() is true. getNumAutomazioniSlave counts the rest, so the two
     * counts add up to the list size.
     */
    public  int  getNumAutomazioniMaster(){
        int count=0;
        for (Automazione aut: this.automazioni) {

            if (!aut.isMaster())
                continue;
            count++;
        }

        return  count;
    }

    public  int  getNumAutomazioniSlave(){

        int count=0;

        for (Automazione aut: this.automazioni) {

            if (aut.isMaster())
                continue;
            count++;
        }

        return  count;
        }

    public ArrayList<Automazione> getAutomazioni() {
        return automazioni;
    }


    public void setPersone(ArrayList<Persona> persone) {
        this.persone.clear();
        this.persone.addAll(persone);
    }

    public ArrayList<Persona> getPersone() {
        return persone;
    }



    public void setId_binary(String id_binary) {
        this.id_binary = id_binary;
    }

    public String getId_binary() {
        return this.id_binary;
    }

    public String getId_binaryOriginal() {


        return this.id_binary;
    }

    public ArrayList<Gruppo> getGruppi() {
        return gruppi;
    }

    public void setGruppi(ArrayList<Gruppo> gruppi) {
        this.gruppi.clear();
        this.gruppi.addAll(gruppi);
    }

    public ArrayList<Segnalazione> getSegnalazioni() {
        return segnalazioni;
    }

    public void setSegnalazioni(ArrayList<Segnalazione> segnalazioni) {
        this.segnalazioni.clear();
        this.segnalazioni.addAll(segnalazioni);
    }

    public ArrayList<Scenario> getScenari() {
        return scenari;
    }

    public void setScenari(ArrayList<Scenario> scenari) {
       this.scenari.clear();
       this.scenari.addAll(scenari);
    }

    /**
     * Returns the first non-null scenario that contains an automation whose getId() equals the
     * argument, or null if there is none.
     */
    public Scenario getScenarioAutomazione(String automazione) {
        for (Scenario s: scenari) {

            if (s == null )
                continue;

            for (Automazione a:s.getAutomazioni()) {
               if (a.getId().equals(automazione) )
               {
                   return  s;
               }
            }
        }

        return null;
    }

    public ArrayList<Gruppo>getGruppiByAutomazione(String idAutomazione) {

        ArrayList<Gruppo> gruppi = new ArrayList<>();
        for (Gruppo g:this.gruppi) {
            if (g.getAutomazione() != null && g.getAutomazione().getId().equals(idAutomazione))
            {
                gruppi.add(g);
            }
        }

        return gruppi;

    }


    /**
     * Collects the schedules of every group bound to this automation that contains idUser. If the
     * user is listed twice in one group, that group's schedules are added twice.
     */
    public ArrayList<Orario> getOrariUserByAutomazione(String idAutomazione,String idUser) {

        ArrayList<Orario> orari = new ArrayList<>();
        for (Gruppo g:this.gruppi) {
            if (g.getAutomazione() != null && g.getAutomazione().getId().equals(idAutomazione))
            {
                for (Persona p: g.getPersone()) {
                    if (p.getId().equals(idUser))
                    {
                        orari.addAll(g.getOrari());
                    }
                }

            }

        }

        return orari;


    }

    /**
     * Matches on getId() and returns null when nothing matches. getAutomazioneByKingId matches on
     * the getAutomation() key instead.
     */
    public Automazione getAutomazioneById(String _id){

        Automazione aut = null;
        for (Automazione a : this.automazioni) {
            if (a.getId().equals(_id))
            {
                aut = a;
                break;
            }

        }

        return aut;
    }



    /**
     * Keeps each automation that no non-null scenario reports through ifContainAutomation. The
     * cost grows as the number of automations times the number of scenarios.
     */
    public ArrayList<Automazione> getAutomazioniLibereFromScenari()
    {

        ArrayList<Automazione> automazioni = new ArrayList<Automazione>();

        boolean occupata = false;
        for (Automazione a : this.automazioni)
        {
            occupata = false;
            for (Scenario sce: this.getScenari()) {
                if (sce != null && sce.ifContainAutomation(a.getId()))
                {
                    occupata = true;
                    break;
                }
            }
            if (occupata == false)
                automazioni.add(a);
        }

        return automazioni;
    }


    /**
     * Returns the zero-based index the scenario held before removal, or -1 when no id matches. For
     * example, with ids [a, b, c], deleting "b" returns 1 and leaves [a, c].
     */
    public int deleteScenario(String idScenario) {

        Scenario scenarioToDelete = null;
        int pos = 0;
        for (Scenario sc: this.scenari) {
            if (sc.getId().equals(idScenario)) {

                scenarioToDelete = sc;
                break;

            }
            pos++;
        }
        if (scenarioToDelete != null)
            this.scenari.remove(scenarioToDelete);
        else
            pos = -1;

        return pos;


    }

    public ArrayList<LogEntity> getLog(){
        return this.logs;
     }

    /**
     * Builds a new list of the logs whose automation id equals the argument; the stored log list
     * is not changed.
     */
    public ArrayList<LogEntity>getLogFromAutomation(String automation){

        ArrayList<LogEntity> logs = new ArrayList<>();
        for (LogEntity log : this.logs ) {
            if (log.getAutomationId().equals(automation))
                logs.add(log);
        }

        return logs;
    }


    public ArrayList<Segnalazione>getSegnalazioneFromAutomation(String automation){

        ArrayList<Segnalazione> seg = new ArrayList<>();
        for (Segnalazione s : this.segnalazioni   ) {
            if (s.getAutomationId().equals(automation))
                seg.add(s);
        }

        return seg;
    }




    public void setLogs(ArrayList<LogEntity> logs) {
        this.logs.clear();
        this.logs.addAll(logs);
    }

    /**
     * Falls back to the identifier itself, so an unmapped "X" returns "X".
     */
    public String getNomeAutomazioneById(String id) {

        String name = id;
        if (this.idName.containsKey(id))
        {
           name = this.idName.get(id);
        }
        return name;
    }

    /**
     * Removes only the first element equal to the argument, and leaves idName as it is.
     */
    public void deleteAutomazione(Automazione automazione) {
        if (this.getAutomazioni().size() > 0) {
            this.automazioni.remove(automazione);
        }
    }

    public Automazione getAutomazioneByKingId(String id){

        Automazione aut = null;
        for (Automazione a : this.automazioni) {
            if (a.getAutomation().equals(id))
            {
                aut = a;
                break;
            }

        }

        return aut;
    }

}
