/*
 * Reads and writes the preferences file the Flutter side uses, always under keys prefixed with
 * "flutter.". Language settings are read and written directly, word lists and corrections are
 * parsed from newline-separated strings, and corrections are applied to text by regex. trialNotice
 * and blockReason both compare the stored end time in seconds against a clock that is never
 * earlier than the last stored server time. blockReason can also write the licence status back.
 */
package com.ixdara.aamarkotha

import android.content.Context
import android.content.SharedPreferences

// Reads the state the Flutter app writes into SharedPreferences.
class AppState(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    // Flutter's shared_preferences plugin prefixes every key with "flutter.".
    private fun readBool(key: String): Boolean =
        try { prefs.getBoolean("flutter.$key", false) } catch (e: Exception) { false }

    /**
     * getLong throws when the key holds a value of another type; any exception yields the default,
     * just as readBool falls back to false.
     */
    private fun readLong(key: String, default: Long): Long =
        try { prefs.getLong("flutter.$key", default) } catch (e: Exception) { default }

    /**
     * A stored null also becomes the default through the elvis operator.
     */
    private fun readString(key: String, default: String): String =
        try { prefs.getString("flutter.$key", default) ?: default } catch (e: Exception) { default }

    /**
     * The setter writes with the same prefix so the getter reads it back; apply() updates the
     * in-memory value at once, so a later get in this process sees the new value.
     */
    var language: String
        get() = readString("ak_language", "en")
        set(v) { prefs.edit().putString("flutter.ak_language", v).apply() }

    var speakLanguage: String
        get() = readString("ak_speak_lang", "bn-BD")
        set(v) { prefs.edit().putString("flutter.ak_speak_lang", v).apply() }

    /**
     * Surrounding whitespace and blank lines are dropped, so "a\n\n b " yields [a, b].
     */
    fun getMyWords(): List<String> =
        readString("ak_my_words", "").lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /**
     * Each line is "from<TAB>to". Fields after the second are ignored, and lines with no tab or a
     * blank source are skipped, so "teh\tthe\tx" gives (teh, the).
     */
    fun getCorrections(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        readString("ak_corrections", "").lines().forEach { line ->
            val parts = line.split('\t')
            if (parts.size >= 2 && parts[0].isNotBlank()) {
                out.add(parts[0].trim() to parts[1].trim())
            }
        }
        return out
    }

    /**
     * Applies the user's corrections as whole-word, case-insensitive replacements.
     * Word boundaries are Unicode letters and marks, so Bangla words are matched too.
     */
    fun applyCorrections(text: String): String {
        var result = text
        // Pairs run in stored order, each over the previous output, so a later pair can rewrite
        // text produced by an earlier one.
        for ((from, to) in getCorrections()) {
            // The lookbehind and lookahead reject a match that touches a letter or combining mark,
            // so "cat" inside "cats" stays unchanged; Regex.escape makes the source match
            // literally.
            val regex = Regex(
                "(?<![\\p{L}\\p{M}])${Regex.escape(from)}(?![\\p{L}\\p{M}])",
                RegexOption.IGNORE_CASE
            )
            // escapeReplacement stops "$" and "\" in the target from being read as group
            // references.
            result = regex.replace(result, Regex.escapeReplacement(to))
        }
        return result
    }

    /**
     * A missing flag reads as false, which leads to blockReason's last two messages.
     */
    val running: Boolean get() = readBool("ak_running")
    val loggedIn: Boolean get() = readBool("ak_logged_in")

    fun getDownloadUrl(): String =
        readString("ak_download_url", "https://www.vendor.example/aamarkotha/")

    fun getBuyUrl(): String = "https://www.vendor.example/aamarkotha/#plans"

    // Bangla warning for the last 24 hours of the free trial. Returns null outside
    // that window or when not in trial mode.
    fun trialNotice(): String? {
        // A missing mode counts as trial.
        if (readString("ak_mode", "trial") != "trial") return null
        val end = readLong("ak_end_time", -1L)
        // A missing or non-positive end time means there is no deadline, so no notice is shown.
        if (end <= 0L) return null
        val now = maxOf(System.currentTimeMillis() / 1000L,
            readLong("ak_last_server_time", 0L))
        val remaining = end - now
        // Only inside the final 24 hours, and only while there's actually time left.
        if (remaining <= 0L || remaining > 24L * 3600L) return null
        // With remaining 5400, hrs is 1 and mins is 30. With 1800, hrs is 0, so the hour part is
        // left out. Leftover seconds are truncated.
        val hrs = remaining / 3600L
        val mins = (remaining % 3600L) / 60L
        val timeText = (if (hrs > 0) "${bnDigits(hrs)} \u0998\u09A3\u09CD\u099F\u09BE " else "") +
            "${bnDigits(mins)} \u09AE\u09BF\u09A8\u09BF\u099F"
        return "\u23F3 \u09AB\u09CD\u09B0\u09BF \u099F\u09CD\u09B0\u09BE\u09AF\u09BC\u09BE\u09B2 \u09B6\u09C7\u09B7 \u09B9\u09AC\u09C7 $timeText \u09AA\u09B0\u09C7\u0964\n" +
            "\u09B2\u09BE\u0987\u09AB\u099F\u09BE\u0987\u09AE \u09B2\u09BE\u0987\u09B8\u09C7\u09A8\u09CD\u09B8 \u0995\u09BF\u09A8\u09A4\u09C7 \u098F\u0996\u09BE\u09A8\u09C7 \u099A\u09BE\u09AA\u09C1\u09A8 \uD83D\uDC49"
    }

    /**
     * Each decimal character indexes the ten-character table by its digit value, so 30 becomes the
     * entries at index 3 and 0. n is never negative here because remaining is positive.
     */
    private fun bnDigits(n: Long): String =
        n.toString().map { "\u09E6\u09E7\u09E8\u09E9\u09EA\u09EB\u09EC\u09ED\u09EE\u09EF"[it - '0'] }.joinToString("")

    // Why the app isn't usable right now, or null if it's fine.
    fun blockReason(): String? {
        // An empty status means the key was never written.
        val status = readString("ak_licence_status", "")
        val end = readLong("ak_end_time", -1L)
        val lastServer = readLong("ak_last_server_time", 0L)
        val now = maxOf(System.currentTimeMillis() / 1000L, lastServer)
        // A missing end reason counts as "version", so a passed end time with no reason takes the
        // first branch.
        val endedByVersion = readString("ak_end_reason", "version") == "version"

        // Checks run in priority order and the first match wins: expired, ended trial or plan,
        // blocked, never activated, then not running or not logged in.
        if (status == "expired" ||
            (end > 0L && now >= end && endedByVersion)) {
            if (status != "expired") {
                // Storing "expired" makes this result stick: later calls return it from the status
                // alone, even if the end time or reason changes.
                prefs.edit().putString("flutter.ak_licence_status", "expired").apply()
            }
            return "This version of Aamar Kotha has expired. Please install the new version from the Play Store or www.vendor.example"
        }

        // A passed end time reaches this branch only when the end reason is something other than
        // "version".
        if (status == "needs_key" || (end > 0L && now >= end)) {
            return if (readString("ak_mode", "trial") == "trial")
                "Your 7-day free trial has ended. Open Aamar Kotha and enter your licence key."
            else
                "Your Aamar Kotha plan has ended. Open Aamar Kotha and enter a new licence key."
        }

        if (status == "blocked") {
            return "This copy of Aamar Kotha has been switched off by the seller."
        }
        if (status.isEmpty()) {
            return "Open the Aamar Kotha app once (with internet) to activate it."
        }

        if (!running) return "Aamar Kotha is closed. Open the Aamar Kotha app to start."
        if (!loggedIn) return "Please log in to the Aamar Kotha app."
        // null means the app is usable.
        return null
    }
}
