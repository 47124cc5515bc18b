// Stand-in for the Termux terminal library (changed form: a session fed from the network).
package com.termux.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.termux.terminal.TerminalEmulator;
import com.termux.terminal.TerminalSession;

/** Draws a session's rows as plain text and turns keys, typing and touch into terminal input. */
public final class TerminalView extends View {

    private static final int KEYMOD_SHIFT = 0x20000000, KEYMOD_CTRL = 0x40000000, KEYMOD_ALT = 0x80000000;

    /** First row shown: 0 shows the screen, negative rows reach into the transcript. */
    public int topRow;

    private TerminalViewClient client;
    private TerminalSession session;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint();
    private int cellWidth, cellHeight, ascent;
    private float scrollRemainder, scale = 1f;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xffe0e0e0);
        paint.setTypeface(Typeface.MONOSPACE);
        cursorPaint.setColor(0x80ffffff);
        setTextSize(28);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Unlike Termux's own view, no long press starts text selection or reaches
        // client.onLongPress, and a fling does not keep scrolling after the finger lifts.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                client.onSingleTapUp(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Here scrolling only moves topRow through the transcript, whereas Termux's view
                // turns scrolling into mouse wheel events when mouse tracking is on and into arrow
                // keys on the alternate screen.
                scrollRows(dy);
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                scale = 1f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The client keeps gathering the scale or hands back 1 once it acted on it.
                scale = client.onScale(scale * d.getScaleFactor());
                return true;
            }
        });
    }

    public void setTerminalViewClient(TerminalViewClient client) {
        this.client = client;
    }

    public void attachSession(TerminalSession session) {
        this.session = session;
        topRow = 0;
        updateSize();
        invalidate();
    }

    public void onScreenUpdated() {
        invalidate();
    }

    public void setTextSize(int px) {
        paint.setTextSize(px);
        measureCells();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        measureCells();
    }

    private void measureCells() {
        // Without font metrics (Robolectric's legacy graphics has none) a cell is taken as 0.6 by
        // 1.2 text sizes, about what a monospace font measures.
        boolean measured = paint.getFontSpacing() > 0;
        float size = paint.getTextSize();
        cellWidth = Math.max(1, (int) Math.ceil(measured ? paint.measureText("M") : size * 0.6f));
        cellHeight = Math.max(1, (int) Math.ceil(measured ? paint.getFontSpacing() : size * 1.2f));
        ascent = (int) Math.ceil(measured ? -paint.ascent() : size);
        updateSize();
        invalidate();
    }

    /** Hands the grid that fits the view in the current font to the session. */
    public void updateSize() {
        if (session == null || getWidth() == 0 || getHeight() == 0) return;
        session.updateSize(Math.max(1, getWidth() / cellWidth), Math.max(1, getHeight() / cellHeight), cellWidth, cellHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every cell is drawn as plain text in one grey, with no colours, bold, underline or
        // selection, unlike Termux's view, which draws each cell's style through its renderer.
        canvas.drawColor(0xff000000);
        TerminalEmulator emu = session == null ? null : session.getEmulator();
        if (emu == null) return;
        // The transcript may have shrunk (cleared or rebuilt) since the user scrolled.
        topRow = Math.max(topRow, -emu.getTranscriptRows());
        for (int i = 0; i < emu.mRows; i++) {
            String text = emu.getRowText(topRow + i);
            float x = 0;
            for (int k = 0; k < text.length(); ) {
                int cp = text.codePointAt(k), n = Character.charCount(cp);
                if (cp != ' ') canvas.drawText(text, k, k + n, x, i * cellHeight + ascent, paint);
                x += TerminalEmulator.width(cp) * cellWidth;
                k += n;
            }
        }
        int row = emu.getCursorRow() - topRow;
        if (emu.isCursorVisible() && row < emu.mRows) {
            int x = emu.getCursorCol() * cellWidth, y = row * cellHeight;
            canvas.drawRect(x, y, x + cellWidth, y + cellHeight, cursorPaint);
        }
    }

    private void scrollRows(float dy) {
        TerminalEmulator emu = session == null ? null : session.getEmulator();
        if (emu == null) return;
        scrollRemainder += dy;
        int rows = (int) (scrollRemainder / cellHeight);
        scrollRemainder -= rows * cellHeight;
        topRow = Math.max(-emu.getTranscriptRows(), Math.min(0, topRow + rows));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        if (!scaler.isInProgress()) gestures.onTouchEvent(event);
        return true;
    }

    // -- input -------------------------------------------------------------------------------

    /** Sends the xterm sequence of a special key; keyMod holds the shift, ctrl and alt bits. */
    public boolean handleKeyCode(int keyCode, int keyMod) {
        String seq = keySequence(keyCode, keyMod);
        if (seq == null || session == null) return false;
        send(seq);
        return true;
    }

    /** Types one character: Ctrl makes it a control code, Alt puts ESC before it. */
    public void inputCodePoint(int source, int codePoint, boolean ctrl, boolean alt) {
        if (session == null || client.onCodePoint(codePoint, ctrl, session)) return;
        if (ctrl) codePoint = controlCode(codePoint);
        send((alt ? "\033" : "") + new String(Character.toChars(codePoint)));
    }

    private void send(String s) {
        topRow = 0;
        session.write(s);
        invalidate();
    }

    private static String keySequence(int keyCode, int mod) {
        boolean shift = (mod & KEYMOD_SHIFT) != 0, ctrl = (mod & KEYMOD_CTRL) != 0, alt = (mod & KEYMOD_ALT) != 0;
        // xterm's modifier parameter: 1 + shift 1 + alt 2 + ctrl 4, as in ESC[1;5A for Ctrl+Up.
        int m = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        String esc = alt ? "\033" : "";
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE: return esc + "\033";
            case KeyEvent.KEYCODE_TAB: return shift ? "\033[Z" : esc + "\t";
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return esc + "\r";
            case KeyEvent.KEYCODE_DEL: return esc + "\177";
            // Cursor keys always take the CSI form here; Termux's key handler sends the ESC O form
            // instead when the terminal has application cursor keys turned on.
            case KeyEvent.KEYCODE_DPAD_UP: return cursorKey('A', m);
            case KeyEvent.KEYCODE_DPAD_DOWN: return cursorKey('B', m);
            case KeyEvent.KEYCODE_DPAD_RIGHT: return cursorKey('C', m);
            case KeyEvent.KEYCODE_DPAD_LEFT: return cursorKey('D', m);
            case KeyEvent.KEYCODE_MOVE_HOME: return cursorKey('H', m);
            case KeyEvent.KEYCODE_MOVE_END: return cursorKey('F', m);
            case KeyEvent.KEYCODE_FORWARD_DEL: return tildeKey(3, m);
            case KeyEvent.KEYCODE_PAGE_UP: return tildeKey(5, m);
            case KeyEvent.KEYCODE_PAGE_DOWN: return tildeKey(6, m);
            // Function keys, the numeric keypad and other keys that Termux's key handler turns
            // into sequences give null here, so onKeyDown passes them on as typed characters or to
            // the superclass.
            default: return null;
        }
    }

    private static String cursorKey(char c, int m) {
        return m == 1 ? "\033[" + c : "\033[1;" + m + c;
    }

    private static String tildeKey(int n, int m) {
        return m == 1 ? "\033[" + n + "~" : "\033[" + n + ";" + m + "~";
    }

    private static int controlCode(int c) {
        if (c >= 'a' && c <= 'z') return c - 'a' + 1;
        if (c >= '@' && c <= '_') return c - '@';  // @, A-Z, [, \, ], ^, _
        switch (c) {
            case ' ': case '2': return 0;
            case '3': return 27;
            case '4': return 28;
            case '5': return 29;
            case '6': return 30;
            case '/': case '7': return 31;
            case '?': case '8': return 127;
            default: return c;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (session == null) return super.onKeyDown(keyCode, event);
        if (client.onKeyDown(keyCode, event, session)) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!client.shouldBackButtonBeMappedToEscape()) return super.onKeyDown(keyCode, event);
            send("\033");
            return true;
        }
        int cp = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
        if (cp == 0 && keySequence(keyCode, 0) == null) return super.onKeyDown(keyCode, event);
        // The client's sticky modifiers are read only for keys that type something, since reading uses them up.
        boolean ctrl = event.isCtrlPressed() || client.readControlKey();
        boolean alt = event.isAltPressed() || client.readAltKey();
        int mod = (event.isShiftPressed() ? KEYMOD_SHIFT : 0) | (ctrl ? KEYMOD_CTRL : 0) | (alt ? KEYMOD_ALT : 0);
        if (!handleKeyCode(keyCode, mod)) inputCodePoint(event.getDeviceId(), cp, ctrl, alt);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (session == null) return super.onKeyUp(keyCode, event);
        if (client.onKeyUp(keyCode, event)) return true;
        if (keyCode == KeyEvent.KEYCODE_BACK && client.shouldBackButtonBeMappedToEscape()) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = client.shouldEnforceCharBasedInput()
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            : InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return new BaseInputConnection(this, true) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                super.commitText(text, newCursorPosition);
                sendEditable();
                return true;
            }

            @Override
            public boolean finishComposingText() {
                super.finishComposingText();
                sendEditable();
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                for (int i = 0; i < beforeLength; i++) handleKeyCode(KeyEvent.KEYCODE_DEL, 0);
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                dispatchKeyEvent(event);
                return true;
            }

            /** Sends what the keyboard committed, asking for the sticky modifiers per character. */
            private void sendEditable() {
                Editable editable = getEditable();
                String text = editable.toString();
                editable.clear();
                text.codePoints().forEach(cp ->
                    inputCodePoint(0, cp == '\n' ? '\r' : cp, client.readControlKey(), client.readAltKey()));
            }
        };
    }
}
