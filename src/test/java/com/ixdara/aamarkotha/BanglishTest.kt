package com.ixdara.aamarkotha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BanglishTest {
    @Test
    fun convertsABanglaLine() {
        assertEquals("ami banglay kotha boli.", Banglish.convert("আমি বাংলায় কথা বলি।"))
    }

    @Test
    fun inherentOAndVowelSigns() {
        // "o" at a word start and before more Bangla; none at the end, before a danda or Latin text,
        // or before a consonant that carries its own sign.
        assertEquals("kolom", Banglish.convert("কলম"))
        assertEquals("kor. korx", Banglish.convert("কর। করx"))
        assertEquals("kongs", Banglish.convert("কংস"))
        assertEquals("amra", Banglish.convert("আমরা"))
        assertEquals("o i e ou ri", Banglish.convert("অ ই এ ঔ ঋ"))
    }

    @Test
    fun conjunctsAndYaPhala() {
        assertEquals("bondhu", Banglish.convert("বন্ধু"))
        // At a word start the ya-phala gives "y"; mid-word it doubles the consonant.
        assertEquals("byangk", Banglish.convert("ব্যাংক"))
        assertEquals("bidda", Banglish.convert("বিদ্যা"))
        assertEquals("sott", Banglish.convert("সত্য"))
        assertEquals("sottoba", Banglish.convert("সত্যবা"))
    }

    @Test
    fun nuktaFoldingDigitsAndOtherText() {
        // Decomposed ড + nukta reads as the precomposed ড়; an orphan nukta or hasanta is dropped.
        assertEquals("pora", Banglish.convert("পড\u09BCা"))
        assertEquals("pora", Banglish.convert("প\u09DCা"))
        assertEquals("ay", Banglish.convert("আয\u09BC"))
        assertEquals("a", Banglish.convert("\u09BC\u09CDআ"))
        assertEquals("2025 Hi!", Banglish.convert("২০২৫ Hi!"))
    }

    @Test
    fun isMostlyBanglaCountsBanglaAgainstOtherLetters() {
        assertTrue(Banglish.isMostlyBangla("কখ a 12!"))
        assertFalse(Banglish.isMostlyBangla("১২ab"))
        assertTrue(Banglish.isMostlyBangla("১২৩ab"))
        assertFalse(Banglish.isMostlyBangla(""))
    }
}
