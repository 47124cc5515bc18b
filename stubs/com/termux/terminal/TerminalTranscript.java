// Stand-in for the Termux terminal library (changed form: a session fed from the network).
package com.termux.terminal;

import java.util.List;

/** Rows of text to show above a screen, oldest first, as laid out at a width of columns. */
public final class TerminalTranscript {

    public final int columns;
    public final List<String> rows;

    TerminalTranscript(int columns, List<String> rows) {
        this.columns = columns;
        this.rows = rows;
    }
}
