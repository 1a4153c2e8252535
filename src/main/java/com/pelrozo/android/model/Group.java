/*
 * Immutable holder of one menu group: its number grupa, the three texts prvi, drugi and treci, and
 * a color. All are set once in the constructor and only read through getters.
 */
package com.pelrozo.android.model;

/**
 * One menu group, a row of the groups table.
 */
public class Group {

    private int grupa;
    private String prvi;
    private String drugi;
    private String treci;
    private String color;

    public Group(int grupa, String prvi, String drugi, String treci, String color) {
        this.grupa = grupa;
        this.prvi = prvi;
        this.drugi = drugi;
        this.treci = treci;
        this.color = color;
    }

    public int getGrupa() {
        return grupa;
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

    public String getColor() {
        return color;
    }
}
