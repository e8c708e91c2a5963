/*
 * Holds one command string with its group and parameter numbers, which are fixed at construction,
 * plus public value, minimum and maximum strings that start empty and that callers fill in
 * directly.
 */
package com.belnonor.visadroid.ConnectionController.UsbController;

public class LegacyCommand {
    public String value = "";
    public String minValue = "";
    public String maxValue = "";

    private String command;
    private int groupNr;
    private int parameterNr;

    public LegacyCommand( String command, int groupNr, int pnr ) {
        this.groupNr = groupNr;
        this.parameterNr = pnr;
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public int getGroupNr() {
        return groupNr;
    }

    public int getParameterNr() {
        return parameterNr;
    }
}
