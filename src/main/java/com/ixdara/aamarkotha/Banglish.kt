/*
 * Converts Bangla-script text to Roman letters in one left-to-right pass with no state kept
 * between calls. Decomposed nukta pairs are folded first. After that, each consonant looks up to
 * three characters ahead to choose a vowel sign, an inherent "o", a conjunct or a ya-phala.
 * Vowels, signs, symbols and digits map one by one, and anything else is copied. isMostlyBangla
 * uses the same Unicode block test as the converter.
 */
package com.ixdara.aamarkotha

// Offline Bangla-script -> Banglish (Roman) transliterator. Walks the text
// character by character with local lookahead.
object Banglish {

    private const val NUKTA = '\u09BC'
    private const val HASANTA = '\u09CD'
    private const val YA = '\u09AF'
    private const val DANDA = '\u0964'
    private const val DDANDA = '\u0965'

    // Base Bengali consonants.
    private val consonantMap = mapOf(
        '\u0995' to "k", '\u0996' to "kh", '\u0997' to "g", '\u0998' to "gh", '\u0999' to "ng",
        '\u099A' to "ch", '\u099B' to "ch", '\u099C' to "j", '\u099D' to "jh", '\u099E' to "n",
        '\u099F' to "t", '\u09A0' to "th", '\u09A1' to "d", '\u09A2' to "dh", '\u09A3' to "n",
        '\u09A4' to "t", '\u09A5' to "th", '\u09A6' to "d", '\u09A7' to "dh", '\u09A8' to "n",
        '\u09AA' to "p", '\u09AB' to "f", '\u09AC' to "b", '\u09AD' to "bh", '\u09AE' to "m",
        '\u09AF' to "j", '\u09B0' to "r", '\u09B2' to "l", '\u09B6' to "sh", '\u09B7' to "sh",
        '\u09B8' to "s", '\u09B9' to "h",
        // Nukta-derived letters and khanda ta.
        '\u09DC' to "r", '\u09DD' to "rh", '\u09DF' to "y",
        '\u09CE' to "t"
    )

    // Independent vowels.
    private val vowelMap = mapOf(
        '\u0985' to "o", '\u0986' to "a", '\u0987' to "i", '\u0988' to "i", '\u0989' to "u",
        '\u098A' to "u", '\u098B' to "ri", '\u098F' to "e", '\u0990' to "oi", '\u0993' to "o",
        '\u0994' to "ou"
    )

    // Vowel signs (matras).
    private val vowelSignMap = mapOf(
        '\u09BE' to "a", '\u09BF' to "i", '\u09C0' to "i", '\u09C1' to "u", '\u09C2' to "u",
        '\u09C3' to "ri", '\u09C7' to "e", '\u09C8' to "oi", '\u09CB' to "o", '\u09CC' to "ou"
    )

    // Carrier marks + punctuation.
    private val symbolMap = mapOf(
        '\u0982' to "ng",   // anusvara
        '\u0983' to "h",    // bisarga
        '\u0981' to "",     // chandrabindu: dropped
        '\u0964' to ".", '\u0965' to "."
    )

    /**
     * The range covers the whole Bengali block, including dandas and digits, so these count as
     * Bangla both for word-start checks and for isMostlyBangla; null is false.
     */
    private fun isBengali(c: Char?): Boolean = c != null && c in '\u0980'..'\u09FF'

    /**
     * Because the folding runs first, the nukta letters in consonantMap match both precomposed and
     * decomposed input.
     */
    fun convert(input: String): String {
        // Fold decomposed base+nukta pairs into single precomposed nukta letters
        // so the map can treat the nukta-derived letter as one unit.
        val text = input
            .replace("\u09A1\u09BC", "\u09DC")
            .replace("\u09A2\u09BC", "\u09DD")
            .replace("\u09AF\u09BC", "\u09DF")

        // len is measured on the folded text, so at() indexes that text and not the input.
        val len = text.length

        // Character at the given index, or null when out of range.
        fun at(index: Int): Char? = if (index >= 0 && index < len) text[index] else null

        val out = StringBuilder()
        var i = 0
        // Each iteration advances i by 1 to 4, depending on how many characters the consonant rule
        // consumed.
        while (i < len) {
            val ch = text[i]
            // This is a var because the ya-phala branch may replace it with "y".
            var conson = consonantMap[ch]
            if (conson != null) {
                var next = i + 1
                val nextChar = at(next)
                out.append(conson)
                // A consonant followed by a vowel sign emits both mappings and moves past two
                // characters, so no inherent vowel is added.
                if (nextChar != null && vowelSignMap.containsKey(nextChar)) {
                    // Explicit vowel-sign matra: render it; skip both chars.
                    out.append(vowelSignMap[nextChar])
                    i += 2
                    continue
                }
                if (nextChar != HASANTA) {
                    // Decide on the inherent 'o': always at a word start, otherwise
                    // only before further Bangla text (not before danda or the end).
                    val wordStart = i == 0 || !isBengali(at(i - 1))
                    // An "o" is considered only before a Bengali-block character that is not a
                    // danda, or at a word start; a mid-word consonant before a space, Latin text
                    // or the end of input stays bare.
                    if ((nextChar != null && isBengali(nextChar) && nextChar != DANDA && nextChar != DDANDA)
                        || wordStart) {
                        // A following anusvara, bisarga or chandrabindu triggers "o"; the dandas
                        // in symbolMap only reach this test at a word start.
                        if (nextChar != null && symbolMap.containsKey(nextChar)) {
                            out.append("o")
                        } else if (wordStart) {
                            out.append("o")
                        } else {
                            // No 'o' when a consonant carrying its own vowel sign follows.
                            val c3 = at(i + 2)
                            // Mid-word, "o" is skipped only when the next character is a consonant
                            // followed by a vowel sign: consonant, consonant, sign leaves the
                            // first consonant bare.
                            if (nextChar == null || !consonantMap.containsKey(nextChar) || c3 == null
                                || !vowelSignMap.containsKey(c3)) {
                                out.append("o")
                            }
                        }
                    }
                } else {
                    // Conjunct: skip the hasanta. A following ya-phala doubles the
                    // consonant, or gives "y" at a word start.
                    next = i + 2
                    val c2 = at(next)
                    // For any partner other than ya, nothing more is added here; the partner
                    // consonant is handled on the next iteration.
                    if (c2 == YA) {
                        if (i == 0 || !isBengali(at(i - 1))) {
                            conson = "y"
                        }
                        // The consonant was already appended above, so mid-word its letters appear
                        // twice, while at a word start they are followed by "y".
                        out.append(conson)
                        next = i + 3
                        val afterYaSign = at(next)
                        if (afterYaSign != null && vowelSignMap.containsKey(afterYaSign)) {
                            out.append(vowelSignMap[afterYaSign])
                            // This consumes the consonant, hasanta, ya and vowel sign.
                            i += 4
                            continue
                        }
                        // isBengali is false for null, so the assertion only runs on a real
                        // character; symbolMap holds the dandas, so no "o" is added before them.
                        if (isBengali(afterYaSign) && !symbolMap.containsKey(afterYaSign!!)) {
                            out.append("o")
                        }
                    }
                }
                // After a hasanta, next is i+2, or i+3 after a ya, so the hasanta and ya are
                // consumed; otherwise it is i+1.
                i = next
                continue
            }
            val direct = vowelMap[ch] ?: vowelSignMap[ch] ?: symbolMap[ch]
            // The lookup order is vowel, then vowel sign, then symbol. Failing all three, code
            // points 2534 to 2543 shift down by 2486, so 2534 becomes 48, the ASCII '0'.
            if (direct != null) {
                out.append(direct)
            } else if (ch.code in 2534..2543) {
                // Bangla digits -> ASCII
                out.append((ch.code - 2486).toChar())
            } else if (ch == HASANTA || ch == NUKTA) {
                // orphan hasanta / standalone nukta: drop
            } else {
                // Characters not covered above, such as Latin letters and spaces, are copied
                // unchanged.
                out.append(ch)
            }
            i++
        }
        return out.toString()
    }

    /**
     * True if [text] has more Bangla-script characters than other letters.
     * Digits, punctuation and spaces outside the Bangla block don't count.
     */
    fun isMostlyBangla(text: String): Boolean {
        // Only letters count on the other side, so two Bangla characters and one Latin letter give
        // true; ties and an empty string give false.
        var bangla = 0
        var other = 0
        for (ch in text) {
            if (isBengali(ch)) bangla++ else if (ch.isLetter()) other++
        }
        return bangla > other
    }
}
