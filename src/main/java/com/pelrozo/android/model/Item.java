/*
 * Immutable holder of one menu article, filled from server rows by GetItemTask and returned from
 * the database by DbOperation. grupa links the article to its Group. When the article is tapped,
 * the order row copies artSifra, the texts and cijena from it.
 */
package com.pelrozo.android.model;

/**
 * One article of the menu, a row of the items table.
 */
public class Item {

    private int grupa;
    private int artSifra;
    private String prvi;
    private String drugi;
    private String treci;
    private String naziv;
    /**
     * GetItemTask sets this to 0 when the server row has no cijena.
     */
    private double cijena;
    private String color;

    public Item(int grupa, int artSifra, String prvi, String drugi, String treci, String naziv,
                double cijena, String color) {
        this.grupa = grupa;
        this.artSifra = artSifra;
        this.prvi = prvi;
        this.drugi = drugi;
        this.treci = treci;
        this.naziv = naziv;
        this.cijena = cijena;
        this.color = color;
    }

    public int getGrupa() {
        return grupa;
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

    public String getColor() {
        return color;
    }
}
