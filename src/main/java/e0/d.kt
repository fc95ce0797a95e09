package e0

public class d {
    /**
     * Every instance prints the same text, since the class holds no state.
     */
    override fun toString(): String = "kotlin.Unit"

    public companion object {
        /**
         * Shared instance; any other instance behaves identically.
         */
        @JvmField
        public val a: d = d()
    }
}
