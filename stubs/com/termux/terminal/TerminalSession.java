// Stand-in for the Termux terminal library (changed form: a session fed from the network).
//
// Usage (the owner, e.g. a tab): new TerminalSession(client, output), then initializeEmulator(cols,
// rows, cellW, cellH) once (it does not call output); feed remote output with append(bytes, length)
// on the main thread. Typed keys and pastes reach output.write; TerminalView's resizes reach output.resize.
package com.termux.terminal;

import java.nio.charset.StandardCharsets;

/** A terminal with no local process: its input goes to Output, its output is fed in by append. */
public final class TerminalSession {

    /** Where the session sends what the terminal writes and its size: the remote side. */
    public interface Output {
        void write(byte[] data, int offset, int length);

        void resize(int columns, int rows, int cellWidth, int cellHeight);
    }

    /** Scrollback rows a live session keeps. */
    private static final int TRANSCRIPT_ROWS = 5000;

    final TerminalSessionClient client;
    private final Output output;
    private TerminalEmulator emulator;
    private boolean finished;

    public TerminalSession(TerminalSessionClient client, Output output) {
        this.client = client;
        this.output = output;
    }

    public void initializeEmulator(int columns, int rows, int cellWidth, int cellHeight) {
        emulator = new TerminalEmulator(this, columns, rows, TRANSCRIPT_ROWS);
    }

    /** Null until initializeEmulator. */
    public TerminalEmulator getEmulator() {
        return emulator;
    }

    /** Runs remote output through the emulator; call on the main thread. */
    public void append(byte[] data, int length) {
        emulator.append(data, length);
        client.onTextChanged(this);
    }

    /** New grid from the view: resizes the emulator and tells the remote side. */
    public void updateSize(int columns, int rows, int cellWidth, int cellHeight) {
        if (emulator == null) initializeEmulator(columns, rows, cellWidth, cellHeight);
        else emulator.resize(columns, rows);
        output.resize(columns, rows, cellWidth, cellHeight);
    }

    public void write(byte[] data, int offset, int count) {
        if (!finished) output.write(data, offset, count);
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops sending anything to the remote side. */
    public void finish() {
        finished = true;
        client.onSessionFinished(this);
    }

    /**
     * Puts the transcript's rows above the screen in place of the current ones, leaving the screen
     * as it is. Not applied (false) without an emulator or when the width changed since the parse.
     */
    public boolean replaceTranscript(TerminalTranscript transcript) {
        if (emulator == null || transcript.columns != emulator.mColumns) return false;
        emulator.setTranscript(transcript.rows);
        return true;
    }
}
