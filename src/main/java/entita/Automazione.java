/*
 * Holds one automation's server data, map position, local state and list of commands; it is passed
 * around as Serializable and copied through clone. Most members are plain accessors. The ones with
 * logic are the image handling, which writes through Utils and reads back through FileUtils rather
 * than from the image field, the command list helpers, and clone, which copies commands deeply but
 * shares every other referenced object. A new instance has empty strings, zero numbers and a null
 * online status.
 */
package entita;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import model.Utils;

import tool.FileUtils;

/**
 * Entità di un'automazione associata all'utente
 */
public class Automazione implements Serializable, Cloneable {
    //indentificativo automazione
    String id;
    //Indentificativo creazione
    String createdAt;
    //Indentificativo update
    String updatedAt;
    //nome/mac dell'automazione
    String automation;
    //nome user definito dall'automazione
    String name;
    //immagine
    String image;
    boolean master;
    //tipo di connessione wifi, gsm
    int automationType;
    //stato di selezione dell'automazione
    boolean selezionata;
    //indirizzo dell'automazione
    String indirizzo;
    //ip di rete locale
    String ip;
    //stato dell'automazione
    String stato;
    //Log del movimento
    String log;
    //lat, lng e raggio della mappa nella videata di creazione.
    double lat, lng, radius;
    //Comandi che l'utente ha associato all'automazione
    ArrayList<Comando> comandi = new ArrayList<>();
    long timeStampCreate;

    /**
     * Boxed so that an unset value can be told apart; getOnline reads null as offline.
     */
    Boolean status;
    AutomationCouponStatus automationCouponStatus;

    public AutomationCouponStatus getAutomationCouponStatus() {
        return automationCouponStatus;
    }

    public void setAutomationCouponStatus(AutomationCouponStatus automationCouponStatus) {
        this.automationCouponStatus = automationCouponStatus;
    }

    /**
     * Strings start empty rather than null. The online status, the remote lists, lastCommand,
     * lastReport and the coupon status stay null until set.
     */
    public Automazione() {
        id = "";
        createdAt = "";
        updatedAt = "";
        automation = "";
        name = "";
        image = "";
        indirizzo = "";
        ip = "";
        stato = "";
        log = "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setAutomation(String automation) {
        this.automation = automation;
    }

    public String getAutomation() {
        return automation;
    }

    public void setTipoAutomazione(int type) {
        automationType = type;
    }

    public int getTipoAutomazione() {
        return automationType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLat() {
        return lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLng() {
        return lng;
    }

    /**
     * A value containing drawable is only stored in the field. Any other value is also saved
     * through Utils under the key image plus the automation name, so with an empty automation the
     * key is just image.
     */
    public void setImage(Context context, String image) {
        if(!image.contains("drawable"))
            Utils.saveImageAutomation(context, "image"+getAutomation(), image);
        this.image = image;
    }

    /**
     * Ignores the image field. FileUtils looks up a file for this automation under
     * Clavis/Automazioni, and a found path becomes a file URI string; a null or empty path gives
     * null.
     */
    public String getImage(Context context) {
        String path = FileUtils.getImageAutomazione(context, "Clavis/Automazioni", this);
        if(path == null || path.length() == 0)
            return null;
        else
        return Uri.fromFile(new File(path)).toString();
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return this.master;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public String getIndirizzo(){
        return indirizzo;
    }

    @Override
    public Object clone(){
        Automazione obj;
        try{
            obj=(Automazione)super.clone();
            ArrayList<Comando> cmd = new ArrayList<>();
            for(Comando c: getComandi()){
                Comando b = (Comando)c.clone();
                cmd.add(b);
            }
            obj.comandi = cmd;
            return obj;
        }
        catch(CloneNotSupportedException e){
            return null;
        }
    }

    public void setIp(String ip) { this.ip = ip; }

    public String getIp () { return this.ip;}

    /**
     * Aggiungoi tutti i comandi all'array
     */
    public void addAllComandi(ArrayList<Comando> comandi) {
        // Replaces the contents in place, so a list obtained earlier from getComandi sees the new
        // commands.
        this.comandi.clear();
        this.comandi.addAll(comandi);
    }

    /**
     * Aggiungo un comando all'array
     */
    public void addComando(Comando comando) {
        comandi.add(comando);
    }

    /**
     * Setto il comando alla posizione
     */
    public void setComandoAtPosition(Comando comando, int position) {
        // Positions at or past the end are ignored; a negative one reaches ArrayList.set, which
        // throws IndexOutOfBoundsException.
        if(position >= comandi.size())
            return;
        this.comandi.set(position, comando);
    }

    /**
     * Restiuisco la lista di comandi
     */
    public ArrayList<Comando> getComandi() {
        // Returns the live list, not a copy, so changes made by the caller change this automation.
        return comandi;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getStato() {
        return stato;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }

    public void setSelezionata(boolean selezionata) {
        this.selezionata = selezionata;
    }

    public boolean isSelezionata() {
        return selezionata;
    }

    public void setTimeStampCreate(long timeStampCreate) {
        this.timeStampCreate = timeStampCreate;
    }

    public long getTimeStampCreate() {
        return timeStampCreate;
    }

    public boolean getOnline(){
        return status == null ? false : status;
    }

    public void setOnline(boolean online){
        status = online;
    }

    public void setLastCommand(LastCommand lastCommand) {
        this.lastCommand = lastCommand;
    }

    public void setLastReport(LastReport lastReport) {
        this.lastReport = lastReport;
    }

    public LastCommand getLastCommand() {
        return lastCommand;
    }

    public LastReport getLastReport() {
        return lastReport;
    }


    public void setComandi(ArrayList<Comando> comandi) {
        // Unlike addAllComandi, this adopts the caller's list object itself.
        this.comandi = comandi;
    }

    public List<RemoteAliases> getAssociatedRemotes() {

        return associatedRemotes;
    }

    public void setAssociatedRemotes(List<RemoteAliases> associatedRemotes) {
        this.associatedRemotes = associatedRemotes;
    }

    public List<RemoteAliases> getRemoteAliases() {
        return remoteAliases;
    }

    public void setRemoteAliases(List<RemoteAliases> remoteAliases) {
        this.remoteAliases = remoteAliases;
    }

    /**
     * Builds a new list on each call with the commands whose isHide is false, in their original
     * order; edits to it do not affect comandi.
     */
    public ArrayList<Comando> getComandiVisibili() {
        ArrayList<Comando> comandiVisibili = new ArrayList<>();

        for (Comando comando: this.comandi) {
            if(!comando.isHide())
                comandiVisibili.add(comando);
        }

        return comandiVisibili;
    }

    private List<RemoteAliases> associatedRemotes;
    private List<RemoteAliases> remoteAliases;
    private  LastCommand lastCommand;
    private  LastReport lastReport;

}
