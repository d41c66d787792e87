/*
 * Comparison walks the longer of the two lengths and pads the shorter one with zero. So 1.0 equals
 * 1.0.0, and 1.10 is greater than 1.9 because 10 is greater than 9.
 */
package com.github.kr328.clash.updates

/**
 * A dotted numeric version such as 1.10.2, compared part by part as numbers; missing parts count
 * as zero.
 */
class NumericVersion private constructor(private val parts: List<Long>) : Comparable<NumericVersion> {
    override fun compareTo(other: NumericVersion): Int {
        for (index in 0 until maxOf(parts.size, other.parts.size)) {
            val compared = parts.getOrElse(index) { 0 }.compareTo(other.parts.getOrElse(index) { 0 })
            if (compared != 0) return compared
        }
        return 0
    }

    /**
     * Leading zeros are lost on parsing, so 01.20.3 prints as 1.20.3.
     */
    override fun toString(): String = parts.joinToString(".")

    companion object {
        // At most nine digits per part keeps every part below 10^9, well inside Long.
        private val DOTTED = Regex("\\d{1,9}(\\.\\d{1,9})*")

        // parse requires the whole text to be dotted digits, so 2.0-beta and 2..0 give null.
        // parseInstalled anchors the match at index 0 and keeps only the leading run: 1.2.0-meta
        // gives 1.2.0, while beta or a null name give null.
        fun parse(text: String): NumericVersion? =
            if (DOTTED.matches(text)) NumericVersion(text.split('.').map { it.toLong() }) else null

        // An installed versionName may carry a non-numeric tail, such as 1.2.0-meta.
        fun parseInstalled(versionName: String?): NumericVersion? =
            versionName?.let { DOTTED.matchAt(it, 0) }?.let { parse(it.value) }
    }
}
