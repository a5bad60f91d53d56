/*
 * Checks how AppState reads and writes the values shared with the Flutter side in
 * FlutterSharedPreferences: language defaults, the word list, text corrections, the trial notice,
 * the block message and the download links. Each test calls store, which wipes the preferences,
 * writes the given pairs under prefixed keys and returns a fresh AppState over them. Time-based
 * checks pass a stored server time a day ahead of the device clock. They only pass if AppState
 * measures the remaining time from that stored value rather than from the device clock.
 */
package com.ixdara.aamarkotha

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    // Stores values as the Flutter side does, under "flutter." keys; ints go in as longs.
    private fun store(vararg pairs: Pair<String, Any>): AppState {
        // Clearing first means no key from an earlier call survives into the next AppState.
        val edit = prefs.edit().clear()
        for ((key, value) in pairs) {
            // Any value that is not a Long is cast to String, so passing another type throws a
            // ClassCastException.
            if (value is Long) edit.putLong("flutter.$key", value) else edit.putString("flutter.$key", value as String)
        }
        // commit writes synchronously, so the AppState built on the next line already sees the
        // values.
        edit.commit()
        return AppState(context)
    }

    // A server time a day ahead of the real clock becomes "now" for trialNotice and blockReason.
    private val now = System.currentTimeMillis() / 1000L + 86400L

    @Test
    fun languagesDefaultAndAreWrittenUnderTheFlutterPrefix() {
        val state = store()
        // With nothing stored, the display language is "en" and the speech language is "bn-BD".
        assertEquals("en", state.language)
        assertEquals("bn-BD", state.speakLanguage)
        state.language = "bn"
        state.speakLanguage = "en-US"
        // The setter persists at once under the prefixed key, so a new AppState reads it back.
        assertEquals("bn", prefs.getString("flutter.ak_language", null))
        assertEquals("bn", AppState(context).language)
        assertEquals("en-US", AppState(context).speakLanguage)
    }

    @Test
    fun myWordsDropBlankLines() {
        // Each line is trimmed and blank or space-only lines are dropped, giving two words from
        // five lines.
        assertEquals(listOf("আমার", "কথা"), store("ak_my_words" to "\n আমার \n\n  \nকথা\n").getMyWords())
    }

    @Test
    fun correctionsParseLinesAndApplyAsWholeWordsInAnyCase() {
        // Only the first two tab-separated fields count. A line without a tab, or with a blank
        // key, is skipped.
        val state = store("ak_corrections" to "teh\tthe\tx\nno tab\n \tblank\nrecieve\treceive")
        assertEquals(listOf("teh" to "the", "recieve" to "receive"), state.getCorrections())
        // Matching ignores case, and the stored replacement is inserted as written, so "RECIEVE"
        // becomes "receive".
        assertEquals("the cat will receive it", state.applyCorrections("Teh cat will RECIEVE it"))
    }

    @Test
    fun correctionsKeepWordBoundariesStoredOrderAndLiteralDollars() {
        // "cats" and "concat" stay unchanged because the key must stand as a whole word, while
        // "cat," and "Cat." are replaced.
        assertEquals("cats concat dog, dog.",
            store("ak_corrections" to "cat\tdog").applyCorrections("cats concat cat, Cat."))
        // A vowel sign is a mark, so "কর" inside "করি" is not a whole word.
        assertEquals("করি করো", store("ak_corrections" to "কর\tকরো").applyCorrections("করি কর"))
        // The key is matched literally, so the dot in "c.t" does not match the "a" in "cat".
        assertEquals("X cat", store("ak_corrections" to "c.t\tX").applyCorrections("c.t cat"))
        // Pairs apply in stored order on the running text: "a b" becomes "b b" and then "c c".
        assertEquals("c c", store("ak_corrections" to "a\tb\nb\tc").applyCorrections("a b"))
        // A dollar sign or backslash in a replacement is inserted literally, not read as a group
        // reference.
        assertEquals("\$1 and \\0", store("ak_corrections" to "usd\t\$1\nzero\t\\0").applyCorrections("usd and zero"))
    }

    @Test
    fun trialNoticeShowsTheLastDayInBanglaDigits() {
        fun notice(remaining: Long, mode: String = "trial") =
            store("ak_mode" to mode, "ak_last_server_time" to now, "ak_end_time" to now + remaining).trialNotice()
        // 5400 seconds is 1 hour 30 minutes, shown in Bangla digits.
        assertEquals(true, notice(5400L)!!.contains("শেষ হবে ১ ঘণ্টা ৩০ মিনিট পরে।"))
        assertEquals(true, notice(86400L)!!.contains("শেষ হবে ২৪ ঘণ্টা ০ মিনিট পরে"))
        // 1859 seconds gives 30 minutes, because the leftover 59 seconds are dropped rather than
        // rounded.
        assertEquals(true, notice(1859L)!!.contains("শেষ হবে ৩০ মিনিট পরে"))
        assertEquals(true, notice(1L)!!.contains("শেষ হবে ০ মিনিট পরে"))
        // The notice only appears when the time left is above zero and at most one day (86400
        // seconds), and only in trial mode.
        assertNull(notice(86401L))
        assertNull(notice(0L))
        assertNull(notice(5400L, mode = "paid"))
        assertNull(store("ak_last_server_time" to now).trialNotice())
    }

    @Test
    fun blockReasonAsksForActivationWhenNothingIsStored() {
        assertEquals("Open the Aamar Kotha app once (with internet) to activate it.", store().blockReason())
    }

    @Test
    fun blockReasonPriorityAndStickyExpiry() {
        val expired = "This version of Aamar Kotha has expired. Please install the new version from the Play Store or www.vendor.example"
        val trialEnded = "Your 7-day free trial has ended. Open Aamar Kotha and enter your licence key."
        val planEnded = "Your Aamar Kotha plan has ended. Open Aamar Kotha and enter a new licence key."
        // An end time equal to the server time already counts as passed.
        val passed = arrayOf("ak_last_server_time" to now, "ak_end_time" to now)

        // A passed end with no reason expires the version before any other check, and is stored.
        assertEquals(expired, store(*passed, "ak_licence_status" to "blocked").blockReason())
        // The expiry is written back into the licence status.
        assertEquals("expired", prefs.getString("flutter.ak_licence_status", null))
        // Once stored, "expired" stays with no end time and another reason.
        prefs.edit().remove("flutter.ak_end_time").putString("flutter.ak_end_reason", "plan").commit()
        assertEquals(expired, AppState(context).blockReason())

        // Another end reason ends the trial or the plan, ahead of "blocked".
        assertEquals(trialEnded, store(*passed, "ak_end_reason" to "plan", "ak_licence_status" to "blocked").blockReason())
        // When an end reason is present, the status is left as "blocked".
        assertEquals("blocked", prefs.getString("flutter.ak_licence_status", null))
        assertEquals(planEnded, store(*passed, "ak_end_reason" to "plan", "ak_mode" to "paid").blockReason())
        // A status of "needs_key" picks the trial or plan message from the mode: a missing mode
        // gives the trial message and "paid" gives the plan message.
        assertEquals(trialEnded, store("ak_licence_status" to "needs_key").blockReason())
        assertEquals(planEnded, store("ak_licence_status" to "needs_key", "ak_mode" to "paid").blockReason())
        // A "blocked" status whose end time is still in the future gives the switched-off message.
        assertEquals("This copy of Aamar Kotha has been switched off by the seller.",
            store("ak_licence_status" to "blocked", "ak_end_time" to now + 60L).blockReason())
    }

    @Test
    fun linksUseTheStoredDownloadUrl() {
        val state = store()
        // With nothing stored, a default download link is used, and the buy link is that link plus
        // the "#plans" fragment.
        assertEquals("https://www.vendor.example/aamarkotha/", state.getDownloadUrl())
        assertEquals("https://www.vendor.example/aamarkotha/#plans", state.getBuyUrl())
        assertEquals("https://dl.example/app.apk", store("ak_download_url" to "https://dl.example/app.apk").getDownloadUrl())
    }
}
