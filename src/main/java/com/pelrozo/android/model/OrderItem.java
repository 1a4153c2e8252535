package com.pelrozo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order row, as stored in tabel (unique is the column uniq). tablename is the row's table; a
 * message row (group 90) from PorukaActivity holds there the unique of its article's row, which
 * the order screen's delete matches.
 */
public class OrderItem {

    private double kolicina;
    private int artSifra;
    private String prvi = "";
    private String drugi = "";
    private String treci = "";
    private String naziv = "";
    private double cijena;
    private String status = "";
    private int grupa;
    private int unique;
    public boolean hasPoruka;
    private int seq;
    private int dbid;
    private String tablename = "";

    public OrderItem() {
    }

    public OrderItem(double kolicina, int artSifra, String prvi, String drugi, String treci,
                     String naziv, double cijena, String status, int grupa, int unique,
                     boolean hasPoruka, int seq, int dbid, String tablename) {
        this.kolicina = kolicina;
        this.artSifra = artSifra;
        this.prvi = prvi;
        this.drugi = drugi;
        this.treci = treci;
        this.naziv = naziv;
        this.cijena = cijena;
        this.status = status;
        this.grupa = grupa;
        this.unique = unique;
        this.hasPoruka = hasPoruka;
        this.seq = seq;
        this.dbid = dbid;
        this.tablename = tablename;
    }

    /**
     * Reads the keys toJSON writes into this item and returns it. A missing or null key keeps the
     * current value, so on a new OrderItem() strings stay "", numbers 0 and hasPoruka false.
     */
    public OrderItem fromJSON(JSONObject obj) {
        kolicina = obj.optDouble("kolicina", kolicina);
        artSifra = obj.optInt("artSifra", artSifra);
        prvi = str(obj, "prvi", prvi);
        drugi = str(obj, "drugi", drugi);
        treci = str(obj, "treci", treci);
        naziv = str(obj, "naziv", naziv);
        cijena = obj.optDouble("cijena", cijena);
        status = str(obj, "status", status);
        grupa = obj.optInt("grupa", grupa);
        unique = obj.optInt("unique", unique);
        hasPoruka = obj.optBoolean("hasPoruka", hasPoruka);
        seq = obj.optInt("seq", seq);
        dbid = obj.optInt("dbid", dbid);
        tablename = str(obj, "tablename", tablename);
        return this;
    }

    /**
     * The row under its field names, the keys fromJSON reads. A null string is written as JSON
     * null; a quantity or price that is NaN or infinite throws IllegalArgumentException.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject()
                    .put("kolicina", kolicina)
                    .put("artSifra", artSifra)
                    .put("prvi", orNull(prvi))
                    .put("drugi", orNull(drugi))
                    .put("treci", orNull(treci))
                    .put("naziv", orNull(naziv))
                    .put("cijena", cijena)
                    .put("status", orNull(status))
                    .put("grupa", grupa)
                    .put("unique", unique)
                    .put("hasPoruka", hasPoruka)
                    .put("seq", seq)
                    .put("dbid", dbid)
                    .put("tablename", orNull(tablename));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String str(JSONObject obj, String key, String fallback) {
        return obj.isNull(key) ? fallback : obj.optString(key, fallback);
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    public double getKolicina() {
        return kolicina;
    }

    public void setKolicina(double kolicina) {
        this.kolicina = kolicina;
    }

    public int getArtSifra() {
        return artSifra;
    }

    public String getPrvi() {
        return prvi;
    }

    public String getDrugi() {
        return drugi;
    }

    public String getTreci() {
        return treci;
    }

    public String getNaziv() {
        return naziv;
    }

    public double getCijena() {
        return cijena;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getGrupa() {
        return grupa;
    }

    public int getUnique() {
        return unique;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getDbid() {
        return dbid;
    }

    public String getTablename() {
        return tablename;
    }
}
