package entita;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Comando di un'automazione. Il server lo manda come {"name", "code", "hidden"} (letto a mano in
 * Utils.parseAutomazioneFromJSONObject) e ComandiFragment lo rimanda serializzato con Gson dentro
 * "commands": i nomi serializzati sono quindi gli stessi, così il giro andata e ritorno non perde
 * nome e visibilità.
 */
public class Comando implements Serializable, Cloneable {
    //nome mostrato all'utente
    @SerializedName("name")
    String nome = "";
    //codice pubblicato su fromApp/<_id>
    @SerializedName("code")
    int code;
    //comando nascosto nella pagina dei comandi
    @SerializedName("hidden")
    boolean hide;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        return nome;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHide() {
        return hide;
    }

    /**
     * All fields are immutable values, so a shallow copy is independent of the original.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
