/*
 * Describes a time schedule: start and end instants in milliseconds, a one-time or repeating flag,
 * a day-of-week mask and a month mask. The masks are int arrays where 1 marks an active entry, and
 * the two Ripetizioni methods turn them into comma-separated localized labels. A new schedule has
 * an empty id, which the id matching in Gruppo never treats as equal to another schedule's, and
 * clone gives the copy its own masks.
 */
package entita;

import android.content.Context;

import it.valvabex.mykinggate.R;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class Orario implements Serializable, Cloneable {
    String id;
    long start_time;
    long end_time;
    boolean una_volta;
    int illimitato;
    /**
     * Seven entries, with index 0 for Sunday, as the label order in getGiorniRipetizioni shows.
     */
    int[] giorni;
    /**
     * Twelve entries, with index 0 labelled gen.
     */
    int[] mesi;

    /**
     * Start and end both begin as today with hour and minute set to zero. Seconds and milliseconds
     * keep the current clock values because only HOUR_OF_DAY and MINUTE are reset. The -1 values
     * are overwritten before the constructor ends.
     */
    public Orario() {
        id = "";
        start_time = -1;
        end_time = -1;
        una_volta = true;
        giorni = new int[7];
        mesi = new int[12];
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        setStart_time(cal.getTimeInMillis());
        setEnd_time(cal.getTimeInMillis());
        id = "";
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public long getStart_time() {
        return start_time;
    }

    /**
     * The raw offset of UTC is zero, so this returns start_time unchanged; the same holds for
     * getEnd_timeUtc.
     */
    public long getStart_timeUtc() {
        return start_time + TimeZone.getTimeZone("UTC").getRawOffset();
    }

    public long getEnd_timeUtc() {
        return end_time + TimeZone.getTimeZone("UTC").getRawOffset();
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setIllimitato(int illimitato) {
        this.illimitato = illimitato;
    }

    public int getIllimitato() {
        return illimitato;
    }

    public int[] getGiorni() {
        return giorni;
    }

    /**
     * Setta il giorno alla posizione
     * @param val 0 non attivo, 1 attivo
     * @param pos posizione del giorno
     */
    public void setGiornoAtPosition(int val, int pos) {
        // pos must be 0 to 6, otherwise ArrayIndexOutOfBoundsException is thrown; only a value of
        // 1 counts as active in getGiorniRipetizioni.
        giorni[pos] = val;
    }

    public int[] getMesi() {
        return mesi;
    }

    public void setMeseAtPosition(int val, int pos) {
        // pos runs from 0 to 11, in the same label order as getMesiRipetizioni.
        mesi[pos] = val;
    }

    public void setUna_volta(boolean una_volta) {
        this.una_volta = una_volta;
    }

    public boolean getUna_volta() {
        return una_volta;
    }

    public String getGiorniRipetizioni(Context ctx) {
        String p ="";
        String[] giorni1 = new String[7];
        int i = 0;
        giorni1[i++] = ctx.getResources().getString(R.string.dom);
        giorni1[i++] = ctx.getResources().getString(R.string.lun);
        giorni1[i++] = ctx.getResources().getString(R.string.mar);
        giorni1[i++] = ctx.getResources().getString(R.string.mer);
        giorni1[i++] = ctx.getResources().getString(R.string.gio);
        giorni1[i++] = ctx.getResources().getString(R.string.ven);
        giorni1[i++] = ctx.getResources().getString(R.string.sab);

        i = 0;
        // For example, giorni 0,1,0,1,0,0,0 yields the lun label, a comma with no space, then the
        // mer label; no active day gives an empty string.
        for (int val: giorni) {
            if (val == 1) {
                if(p.length() == 0)
                    p = giorni1[i];
                else
                    p = p+","+giorni1[i];
            }
            i++;
        }
        return p;
    }

    public String getMesiRipetizioni(Context ctx) {
        String p ="";
        String[] mesi1 = new String[12];
        int i = 0;
        mesi1[i++] = ctx.getResources().getString(R.string.gen);
        mesi1[i++] = ctx.getResources().getString(R.string.feb);
        mesi1[i++] = ctx.getResources().getString(R.string.marzo);
        mesi1[i++] = ctx.getResources().getString(R.string.apr);
        mesi1[i++] = ctx.getResources().getString(R.string.mag);
        mesi1[i++] = ctx.getResources().getString(R.string.giu);
        mesi1[i++] = ctx.getResources().getString(R.string.lug);
        mesi1[i++] = ctx.getResources().getString(R.string.ago);
        mesi1[i++] = ctx.getResources().getString(R.string.set);
        mesi1[i++] = ctx.getResources().getString(R.string.ott);
        mesi1[i++] = ctx.getResources().getString(R.string.nov);
        mesi1[i++] = ctx.getResources().getString(R.string.dic);

        i = 0;
        // Uses the same rule as the days: only entries equal to 1 are listed, in calendar order.
        for (int val: mesi) {
            if (val == 1) {
                if(p.length() == 0)
                    p = mesi1[i];
                else
                    p = p+","+mesi1[i];
            }
            i++;
        }
        return p;
    }

    /**
     * The copy has its own days and months, so editing it leaves this schedule unchanged.
     */
    public Object clone(){
        try{
            Orario obj=(Orario)super.clone();
            obj.giorni=giorni.clone();
            obj.mesi=mesi.clone();
            return obj;
        }
        catch(CloneNotSupportedException e){
            return null;
        }
    }

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }
}
