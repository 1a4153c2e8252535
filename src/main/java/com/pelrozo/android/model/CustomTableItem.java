package com.pelrozo.android.model;

/**
 * One fixed table: its name, its group's color and whether it is busy.
 */
public class CustomTableItem {

    private String table;
    private String color;
    private boolean busy;

    public CustomTableItem(String table, String color, boolean busy) {
        this.table = table;
        this.color = color;
        this.busy = busy;
    }

    public String getTable() {
        return table;
    }

    public String getColor() {
        return color;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
