// Stand-in for the Termux terminal library (changed form: a session fed from the network).
package com.termux.terminal;

/** What a session tells its owner: exactly the callbacks the app implements. */
public interface TerminalSessionClient {

    void onTextChanged(TerminalSession changedSession);

    void onTitleChanged(TerminalSession changedSession);

    void onSessionFinished(TerminalSession finishedSession);

    void onCopyTextToClipboard(TerminalSession session, String text);

    void onPasteTextFromClipboard(TerminalSession session);

    void onBell(TerminalSession session);

    /** OSC 9 (body only) or OSC 777;notify;title;body. */
    void onDesktopNotification(TerminalSession session, String title, String body);

    void onColorsChanged(TerminalSession session);

    void onTerminalCursorStateChange(boolean state);

    void setTerminalShellPid(TerminalSession session, int pid);

    Integer getTerminalCursorStyle();

    void logError(String tag, String message);

    void logWarn(String tag, String message);

    void logInfo(String tag, String message);

    void logDebug(String tag, String message);

    void logVerbose(String tag, String message);

    void logStackTraceWithMessage(String tag, String message, Exception e);

    void logStackTrace(String tag, Exception e);
}
