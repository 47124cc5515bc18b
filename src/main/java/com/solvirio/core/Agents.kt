package com.solvirio.core

/** AI coding agents we know how to launch in a session. */
object Agents {

    /** @param command the CLI launched in the session. */
    data class Agent(val id: String, val label: String, val command: String)

    val KNOWN = listOf(
        Agent("claude", "Claude Code", "claude"),
        Agent("codex", "Codex", "codex"),
        Agent("gemini", "Gemini CLI", "gemini"),
        Agent("grok", "Grok", "grok"),
        Agent("kimi", "Kimi", "kimi"),
        Agent("deepseek", "DeepSeek", "deepseek"),
        Agent("qwen", "Qwen Code", "qwen"),
        Agent("aider", "Aider", "aider"),
        Agent("opencode", "opencode", "opencode"),
    )

    /**
     * Whether [command] launches Claude Code. A Claude session gets its own
     * id and is started/resumed against it explicitly.
     */
    fun isClaude(command: String): Boolean =
        command.trim().substringBefore(' ').substringAfterLast('/') == "claude"

    private val UUID_RE = Regex("""[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}""")

    /** First launch: create a brand-new session under [id]. */
    fun claudeStart(base: String, id: String): String {
        require(UUID_RE.matches(id)) { "bad session id" }
        return "${base.trim()} --session-id $id"
    }

    /**
     * Later launches: resume [id] only if its transcript actually exists under
     * the current config dir, otherwise start fresh with the *same* id.
     * The config dir falls back to "$HOME/.claude" when CLAUDE_CONFIG_DIR is unset.
     */
    fun claudeResume(base: String, id: String): String {
        require(UUID_RE.matches(id)) { "bad session id" }
        val b = base.trim()
        val found = "ls \"\${CLAUDE_CONFIG_DIR:-\$HOME/.claude}\"/projects/*/$id.jsonl >/dev/null 2>&1"
        return "if $found; then $b --resume $id; else $b --session-id $id; fi"
    }
}
