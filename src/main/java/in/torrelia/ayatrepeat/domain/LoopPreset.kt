/*
 * Fixed loop lengths in seconds, plus CUSTOM, which has no length.
 */
package `in`.torrelia.ayatrepeat.domain

enum class LoopPreset(val seconds: Int?, val label: String) {
    SEC_5(5, "5s"),
    SEC_10(10, "10s"),
    SEC_15(15, "15s"),
    SEC_20(20, "20s"),
    CUSTOM(null, "Custom");

    companion object {
        /**
         * Matches the exact, case-sensitive enum name, so null or unknown keys fall back to
         * SEC_10.
         */
        fun fromKey(key: String?): LoopPreset {
            return entries.firstOrNull { it.name == key } ?: SEC_10
        }
    }
}
