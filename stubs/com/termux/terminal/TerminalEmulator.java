// Stand-in for the Termux terminal library (changed form: a session fed from the network).
package com.termux.terminal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * A plain xterm-like emulator: enough of what tmux draws with TERM=xterm-256color to keep the text
 * of the screen right. Colours and attributes are dropped. Rows that scroll off the top of the
 * screen (of either buffer, since tmux always runs in the alternate one) go to the transcript.
 */
public final class TerminalEmulator {

    private static final int GROUND = 0, ESC = 1, ESC_INTER = 2, CSI = 3, OSC = 4, OSC_ESC = 5, STR = 6, STR_ESC = 7;
    /** DEC special graphics for 0x5f..0x7e, selected by ESC ( 0: the line drawing tmux may use. */
    private static final String LINE_DRAWING = "\u00a0◆▒␉␌␍␊°±␤␋┘┐┌└┼⎺⎻─⎼⎽├┤┴┬│≤≥π≠£·";

    public int mColumns, mRows;

    private final TerminalSession session;
    private final int maxTranscript;
    private final ArrayList<String> transcript = new ArrayList<>();
    private int[][] main, alt, screen;
    private int cx, cy, savedX, savedY;
    /** Set after printing in the last column: the next character wraps first (xterm's deferred wrap). */
    private boolean wrapPending;
    private int top, bottom;
    private boolean lineDrawing, bracketedPaste, cursorVisible = true;
    private int lastPrinted = ' ';

    private int state = GROUND;
    private int utf8Left, utf8Cp;
    private final int[] params = new int[16];
    private int nParams, marker, inter;
    private final StringBuilder osc = new StringBuilder();

    /** The session is null for a parse, which reports nothing. */
    TerminalEmulator(TerminalSession session, int columns, int rows, int maxTranscript) {
        this.session = session;
        this.maxTranscript = maxTranscript;
        mColumns = columns;
        mRows = rows;
        main = blank(rows, columns);
        alt = blank(rows, columns);
        screen = main;
        bottom = rows - 1;
    }

    /** Runs the bytes through a fresh emulator; returns every row above its cursor (all of the text when it ends in CRLF). */
    public static TerminalTranscript parseHistory(byte[] bytes, int columns, int rows, int maxRows) {
        TerminalEmulator e = new TerminalEmulator(null, columns, rows, maxRows);
        e.append(bytes, bytes.length);
        ArrayList<String> out = new ArrayList<>(e.transcript);
        for (int r = 0; r < e.cy; r++) out.add(e.getRowText(r));
        if (out.size() > maxRows) out.subList(0, out.size() - maxRows).clear();
        return new TerminalTranscript(columns, out);
    }

    /** Writes the text to the session as if typed: CR for newlines, bracketed when the remote asked for it. */
    public void paste(String text) {
        text = text.replace("\r\n", "\r").replace('\n', '\r');
        session.write(bracketedPaste ? "\033[200~" + text + "\033[201~" : text);
    }

    /** Text of a row: 0..mRows-1 on the screen, negative rows in the transcript (-1 is the newest). */
    public String getRowText(int row) {
        return row < 0 ? transcript.get(transcript.size() + row) : text(screen[row]);
    }

    /** The screen's rows joined by newlines. */
    public String getScreenText() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < mRows; r++) sb.append(r == 0 ? "" : "\n").append(getRowText(r));
        return sb.toString();
    }

    public int getTranscriptRows() {
        return transcript.size();
    }

    public int getCursorRow() {
        return cy;
    }

    public int getCursorCol() {
        return cx;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    /** Cells a code point takes: 0 for marks and joiners (dropped), 2 for wide East Asian and emoji. */
    public static int width(int cp) {
        int t = Character.getType(cp);
        if (t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK || t == Character.FORMAT) return 0;
        boolean wide = (cp >= 0x1100 && cp <= 0x115f) || (cp >= 0x2e80 && cp <= 0xa4cf && cp != 0x303f)
            || (cp >= 0xac00 && cp <= 0xd7a3) || (cp >= 0xf900 && cp <= 0xfaff) || (cp >= 0xfe30 && cp <= 0xfe6f)
            || (cp >= 0xff00 && cp <= 0xff60) || (cp >= 0xffe0 && cp <= 0xffe6) || (cp >= 0x1f300 && cp <= 0x1f64f)
            || (cp >= 0x1f900 && cp <= 0x1f9ff) || (cp >= 0x20000 && cp <= 0x3fffd);
        return wide ? 2 : 1;
    }

    void setTranscript(List<String> rows) {
        transcript.clear();
        transcript.addAll(rows);
    }

    /** Keeps the cursor row on screen: rows above it that no longer fit go to the transcript. */
    void resize(int columns, int rows) {
        if (columns == mColumns && rows == mRows) return;
        int shift = Math.max(0, cy - rows + 1);
        for (int r = 0; r < shift; r++) save(screen[r]);
        boolean onAlt = screen == alt;
        main = copy(main, shift, rows, columns);
        alt = copy(alt, shift, rows, columns);
        screen = onAlt ? alt : main;
        mColumns = columns;
        mRows = rows;
        cy -= shift;
        cx = Math.min(cx, columns - 1);
        savedX = Math.min(savedX, columns - 1);
        savedY = Math.max(0, Math.min(savedY - shift, rows - 1));
        top = 0;
        bottom = rows - 1;
        wrapPending = false;
    }

    /** Decodes UTF-8 (a sequence may span calls) and runs each code point. */
    void append(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xff;
            if (utf8Left > 0) {
                if ((b & 0xc0) == 0x80) {
                    utf8Cp = (utf8Cp << 6) | (b & 0x3f);
                    if (--utf8Left == 0) process(utf8Cp);
                    continue;
                }
                utf8Left = 0;
                process(0xfffd);
            }
            if (b < 0x80) process(b);
            else if ((b & 0xe0) == 0xc0) { utf8Cp = b & 0x1f; utf8Left = 1; }
            else if ((b & 0xf0) == 0xe0) { utf8Cp = b & 0x0f; utf8Left = 2; }
            else if ((b & 0xf8) == 0xf0) { utf8Cp = b & 0x07; utf8Left = 3; }
            else process(0xfffd);
        }
    }

    private void process(int cp) {
        switch (state) {
            case GROUND:
                if (cp < 0x20 || cp == 0x7f) control(cp); else print(cp);
                break;
            case ESC:
                escape(cp);
                break;
            case ESC_INTER:
                // ESC ( 0 and ESC ( B switch line drawing; other designations and ESC # n are dropped.
                if (inter == '(') lineDrawing = cp == '0';
                state = GROUND;
                break;
            case CSI:
                if (cp >= '0' && cp <= '9') {
                    if (nParams == 0) nParams = 1;
                    params[nParams - 1] = Math.min(9999, params[nParams - 1] * 10 + cp - '0');
                } else if (cp == ';' || cp == ':') {
                    if (nParams == 0) nParams = 1;
                    if (nParams < params.length) nParams++;
                } else if (cp >= '<' && cp <= '?') marker = cp;
                else if (cp >= 0x20 && cp <= 0x2f) inter = cp;
                else if (cp >= 0x40 && cp <= 0x7e) { state = GROUND; csi(cp); }
                else if (cp == 27) state = ESC;
                else if (cp < 0x20) control(cp);
                else state = GROUND;
                break;
            case OSC:
                if (cp == 7) { state = GROUND; osc(); }
                else if (cp == 27) state = OSC_ESC;
                else osc.appendCodePoint(cp);
                break;
            case OSC_ESC:
                // ESC \ ends the string; any other ESC sequence aborts it.
                state = GROUND;
                if (cp == '\\') osc(); else escape(cp);
                break;
            case STR:
                if (cp == 27) state = STR_ESC;
                break;
            case STR_ESC:
                // DCS, APC, PM and SOS strings are skipped up to ESC \ (tmux doubles the ESCs inside).
                state = cp == '\\' ? GROUND : cp == 27 ? STR_ESC : STR;
                break;
        }
    }

    private void control(int c) {
        switch (c) {
            case 7:
                if (session != null) session.client.onBell(session);
                break;
            case 8:
                moveTo(cx - 1, cy);
                break;
            case 9:
                moveTo(Math.min(mColumns - 1, (cx / 8 + 1) * 8), cy);
                break;
            case 10: case 11: case 12:
                lineFeed();
                break;
            case 13:
                moveTo(0, cy);
                break;
            case 27:
                state = ESC;
                break;
        }
    }

    private void escape(int c) {
        state = GROUND;
        switch (c) {
            case '[': state = CSI; nParams = 0; marker = 0; inter = 0; Arrays.fill(params, 0); break;
            case ']': state = OSC; osc.setLength(0); break;
            case 'P': case '_': case '^': case 'X': state = STR; break;
            case '7': savedX = cx; savedY = cy; break;
            case '8': moveTo(savedX, savedY); break;
            case 'D': lineFeed(); break;
            case 'E': moveTo(0, cy); lineFeed(); break;
            case 'M':
                if (cy == top) scrollDown(top, 1); else moveTo(cx, cy - 1);
                break;
            default:
                if (c >= 0x20 && c <= 0x2f) { inter = c; state = ESC_INTER; }
                // ESC = / ESC > (keypad modes), ESC \ (a stray string end) and the rest are dropped.
        }
    }

    private int param(int i, int def) {
        return i < nParams && params[i] != 0 ? params[i] : def;
    }

    private void csi(int c) {
        if (marker == '?') {
            if (c == 'h' || c == 'l') for (int i = 0; i < Math.max(1, nParams); i++) privateMode(params[i], c == 'h');
            return;
        }
        // Other private markers and intermediates (CSI > c, CSI SP q, ...) are replies or styles: dropped.
        if (marker != 0 || inter != 0) return;
        int n = param(0, 1);
        switch (c) {
            case 'A': moveTo(cx, Math.max(cy >= top ? top : 0, cy - n)); break;
            case 'B': moveTo(cx, Math.min(cy <= bottom ? bottom : mRows - 1, cy + n)); break;
            case 'C': moveTo(cx + n, cy); break;
            case 'D': moveTo(cx - n, cy); break;
            case 'G': moveTo(n - 1, cy); break;
            case 'd': moveTo(cx, n - 1); break;
            case 'H': case 'f': moveTo(param(1, 1) - 1, n - 1); break;
            case 'J': eraseDisplay(param(0, 0)); break;
            case 'K': eraseLine(param(0, 0)); break;
            case 'L': if (cy >= top && cy <= bottom) scrollDown(cy, n); break;
            case 'M': if (cy >= top && cy <= bottom) scrollUp(cy, n, false); break;
            case 'S': scrollUp(top, n, true); break;
            case 'T': scrollDown(top, n); break;
            case '@': shiftRight(n); break;
            case 'P': shiftLeft(n); break;
            case 'X': Arrays.fill(screen[cy], cx, Math.min(mColumns, cx + n), ' '); wrapPending = false; break;
            case 'b': for (int i = 0; i < n; i++) print(lastPrinted); break;
            case 'r':
                int t = param(0, 1) - 1, b = Math.min(mRows, param(1, mRows)) - 1;
                if (t < b) { top = t; bottom = b; moveTo(0, 0); }
                break;
            case 's': savedX = cx; savedY = cy; break;
            case 'u': moveTo(savedX, savedY); break;
            // SGR, modes, reports and window operations change nothing here.
        }
    }

    private void privateMode(int mode, boolean set) {
        switch (mode) {
            case 25: cursorVisible = set; break;
            case 2004: bracketedPaste = set; break;
            case 47: case 1047: case 1049:
                if (set == (screen == alt)) return;
                if (set && mode == 1049) { savedX = cx; savedY = cy; }
                screen = set ? alt : main;
                if (set) for (int[] row : alt) Arrays.fill(row, ' ');
                if (!set && mode == 1049) moveTo(savedX, savedY);
                break;
        }
    }

    private void print(int cp) {
        int w = width(cp);
        if (w == 0) return;
        if (lineDrawing && cp >= 0x5f && cp <= 0x7e) cp = LINE_DRAWING.charAt(cp - 0x5f);
        if (wrapPending || cx + w > mColumns) { cx = 0; lineFeed(); }
        wrapPending = false;
        screen[cy][cx] = cp;
        if (w == 2 && cx + 1 < mColumns) screen[cy][cx + 1] = 0;  // the right half of a wide character
        if (cx + w >= mColumns) { cx = mColumns - 1; wrapPending = true; } else cx += w;
        lastPrinted = cp;
    }

    private void moveTo(int x, int y) {
        cx = Math.max(0, Math.min(mColumns - 1, x));
        cy = Math.max(0, Math.min(mRows - 1, y));
        wrapPending = false;
    }

    private void lineFeed() {
        if (cy == bottom) scrollUp(top, 1, true); else if (cy < mRows - 1) cy++;
        wrapPending = false;
    }

    /** Moves rows [from, bottom] up by n; a row leaving the top of the screen goes to the transcript if keep is set. */
    private void scrollUp(int from, int n, boolean keep) {
        n = Math.min(n, bottom - from + 1);
        for (int k = 0; k < n; k++) {
            int[] gone = screen[from];
            if (keep && from == 0) save(gone);
            System.arraycopy(screen, from + 1, screen, from, bottom - from);
            Arrays.fill(gone, ' ');
            screen[bottom] = gone;
        }
        wrapPending = false;
    }

    private void scrollDown(int from, int n) {
        n = Math.min(n, bottom - from + 1);
        for (int k = 0; k < n; k++) {
            int[] gone = screen[bottom];
            System.arraycopy(screen, from, screen, from + 1, bottom - from);
            Arrays.fill(gone, ' ');
            screen[from] = gone;
        }
        wrapPending = false;
    }

    private void shiftRight(int n) {
        int[] row = screen[cy];
        n = Math.min(n, mColumns - cx);
        System.arraycopy(row, cx, row, cx + n, mColumns - cx - n);
        Arrays.fill(row, cx, cx + n, ' ');
        wrapPending = false;
    }

    private void shiftLeft(int n) {
        int[] row = screen[cy];
        n = Math.min(n, mColumns - cx);
        System.arraycopy(row, cx + n, row, cx, mColumns - cx - n);
        Arrays.fill(row, mColumns - n, mColumns, ' ');
        wrapPending = false;
    }

    private void eraseLine(int mode) {
        int[] row = screen[cy];
        if (mode == 0) Arrays.fill(row, cx, mColumns, ' ');
        else if (mode == 1) Arrays.fill(row, 0, cx + 1, ' ');
        else Arrays.fill(row, ' ');
        wrapPending = false;
    }

    private void eraseDisplay(int mode) {
        if (mode == 3) { transcript.clear(); return; }
        for (int r = mode == 0 ? cy + 1 : 0; r < (mode == 1 ? cy : mRows); r++) Arrays.fill(screen[r], ' ');
        eraseLine(mode);
    }

    private void osc() {
        if (session == null) return;
        String s = osc.toString();
        int semi = s.indexOf(';');
        String text = semi < 0 ? "" : s.substring(semi + 1);
        switch (semi < 0 ? s : s.substring(0, semi)) {
            case "0": case "2":
                session.client.onTitleChanged(session);
                break;
            case "9":
                session.client.onDesktopNotification(session, null, text);
                break;
            case "777":
                String[] p = text.split(";", 3);
                if (p[0].equals("notify"))
                    session.client.onDesktopNotification(session, p.length > 1 ? p[1] : null, p.length > 2 ? p[2] : null);
                break;
            case "52":
                // tmux's set-clipboard: "c;<base64>"; a query ("?") is not base64 and is dropped.
                try {
                    byte[] clip = Base64.getDecoder().decode(text.substring(text.indexOf(';') + 1));
                    session.client.onCopyTextToClipboard(session, new String(clip, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // not a copy
                }
                break;
        }
    }

    private void save(int[] row) {
        transcript.add(text(row));
        if (transcript.size() > maxTranscript) transcript.remove(0);
    }

    /** A row's characters without the right halves of wide ones or trailing blanks. */
    private static String text(int[] row) {
        StringBuilder sb = new StringBuilder();
        for (int cp : row) if (cp != 0) sb.appendCodePoint(cp);
        return sb.toString().stripTrailing();
    }

    private static int[][] blank(int rows, int columns) {
        int[][] g = new int[rows][columns];
        for (int[] row : g) Arrays.fill(row, ' ');
        return g;
    }

    private static int[][] copy(int[][] old, int shift, int rows, int columns) {
        int[][] g = blank(rows, columns);
        for (int r = 0; r < rows && r + shift < old.length; r++)
            System.arraycopy(old[r + shift], 0, g[r], 0, Math.min(columns, old[r + shift].length));
        return g;
    }
}
