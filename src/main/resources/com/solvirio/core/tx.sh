#!/bin/sh
# Server helper of the SolviRio app, installed as ~/.solvirio/bin/tx. Every tab is a tmux
# session on its own socket, so the user's own tmux sessions are never touched.
TX_VERSION=4

# -u: an SSH command often has no UTF-8 locale, and tmux would then print "_" for the tabs of
# `ls` and for every non-ASCII character on the screen; the app's terminal is UTF-8.
tx() { tmux -u -L "${TX_SOCKET:-solvirio}" "$@"; }
has_tmux() { command -v tmux >/dev/null 2>&1; }
usage() { echo "usage: tx version|ls|tools|kill NAME|history NAME LINES [above]|attach NAME [START [RESUME]]" >&2; exit 2; }

cmd=${1:-}
[ $# -gt 0 ] && shift
case $cmd in
version)
    echo "$TX_VERSION" ;;
ls)
    has_tmux || exit 0
    t=$(printf '\t')
    # The title goes last: it may itself hold tabs. Only stderr is captured; the list goes out.
    { err=$(tx list-sessions -F "#{session_name}$t#{session_created}$t#{session_activity}$t#{session_attached}$t#{pane_current_command}$t#{session_windows}$t#{pane_title}" 2>&1 >&3); } 3>&1 && exit 0
    case $err in
    # No server (or a stale socket of one that is gone) simply means no sessions.
    *"no server running"* | *"error connecting to"*) exit 0 ;;
    esac
    echo "$err" >&2
    exit 1 ;;
tools)
    # Asked of the login shell, since that is the one that starts a session's program.
    exec "${SHELL:-/bin/sh}" -lc 'for a in claude codex gemini grok kimi deepseek qwen aider opencode; do
        command -v "$a" >/dev/null 2>&1 && echo "$a"; done; true' ;;
kill)
    [ $# -eq 1 ] || usage
    has_tmux || exit 0
    tx kill-session -t "=$1" ;;
history)
    [ $# -ge 2 ] || usage
    has_tmux || exit 0
    if [ "${3:-}" = above ]; then
        # Only the lines above the screen, with their colours. With no history at all, -E -1
        # would give the screen's first line, so nothing is printed then.
        [ "$(tx display-message -p -t "=$1:" '#{history_size}')" -gt 0 ] 2>/dev/null || exit 0
        # tmux writes only colour changes, which run on across lines; the app resets the colour
        # at each line's end, so each line is given the state it starts in (since the last reset).
        tx capture-pane -p -J -e -t "=$1:" -S "-$2" -E -1 | awk '{
            printf "%s%s\n", s, $0; l = $0
            while (match(l, /\033\[[0-9;:]*m/)) {
                q = substr(l, RSTART, RLENGTH); l = substr(l, RSTART + RLENGTH)
                s = (q ~ /^\033\[0?[;m]/) ? q : s q
            }
        }'
    else
        tx capture-pane -p -J -t "=$1:" -S "-$2"
    fi ;;
attach)
    [ $# -ge 1 ] || usage
    name=$1 start=${2:-} resume=${3:-}
    if ! has_tmux; then
        # Without tmux the program runs right here and dies with the connection.
        [ -n "$start" ] && exec "${SHELL:-/bin/sh}" -lc "$start"
        exec "${SHELL:-/bin/sh}" -l
    fi
    dir=$HOME/.solvirio
    # Written when the session's program ends by itself, so its end (101) can be told from the
    # server going away (102), which kills the wrapper below before it can write.
    ended=$dir/ended/${TX_SOCKET:-solvirio}.$name
    made=$dir/made/$TX_TAG.$name
    if ! tx has-session -t "=$name" 2>/dev/null; then
        mkdir -p "$dir/ended" "$dir/made" && rm -f "$ended"
        run=$start
        # A tab that made this session before resumes it, e.g. the same Claude conversation.
        [ -n "$resume" ] && [ -n "$TX_TAG" ] && [ -e "$made" ] && run=$resume
        # set -m gives the program the terminal's foreground, so `ls` names it, not this sh.
        tx new-session -d -s "$name" -x "${TX_COLS:-80}" -y "${TX_ROWS:-24}" sh -c 'set -m
            if [ -n "$1" ]; then "${SHELL:-/bin/sh}" -lc "$1"; else "${SHELL:-/bin/sh}" -l; fi
            : > "$2"' tx "$run" "$ended" || exit 3
        # Lets a desktop notification wrapped in tmux's passthrough reach the app; a tmux without
        # this option (before 3.3) refuses it, and the session works all the same.
        tx set-option -w -t "=$name:" allow-passthrough on 2>/dev/null
        [ -n "$TX_TAG" ] && : > "$made"
    fi
    # -d detaches the other clients: a session is open on one device at a time.
    tx attach-session -d -t "=$name"
    rc=$?
    if tx has-session -t "=$name" 2>/dev/null; then
        # Still there: either another device took it, or the attach itself failed.
        [ $rc -eq 0 ] && exit 100
        exit 3
    fi
    # Ended by itself, or by `tx kill` (the client then leaves normally, unlike a killed server).
    [ -e "$ended" ] && rm -f "$ended" && exit 101
    [ $rc -eq 0 ] && exit 101
    exit 102 ;;
*)
    usage ;;
esac
