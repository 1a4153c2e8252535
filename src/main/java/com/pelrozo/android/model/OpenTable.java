package com.pelrozo.android.model;

/**
 * One open table as the server lists it: its number and its amount, both as sent.
 */
public class OpenTable {

    private String tableNumber;
    private String iznos;

    public OpenTable(String tableNumber, String iznos) {
        this.tableNumber = tableNumber;
        this.iznos = iznos;
    }

    public String getTableNumber() {
        return tableNumber;
    }

    public String getIznos() {
        return iznos;
    }
}
