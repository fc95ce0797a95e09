package e0

/**
 * A version made of three components, each in 0..255.
 */
class a(@JvmField val e: Int, @JvmField val f: Int, @JvmField val g_2: Int) : Comparable<a> {

    init {
        // Each component must fit in 8 bits, so the packed value d is unique per version.
        require(e in 0..255 && f in 0..255 && g_2 in 0..255) { "Version components are out of range: $e.$f.$g_2" }
    }

    // all three components packed into one comparable number
    @JvmField
    val d = (e shl 16) + (f shl 8) + g_2

    /**
     * Subtraction cannot overflow, since d stays within 0..16777215. Example: 1.3.72 packs to
     * 65536 + 768 + 72 = 66376.
     */
    public override fun compareTo(other: a): Int = this.d - other.d

    /**
     * Agrees with compareTo, because equal d means equal components.
     */
    public override fun equals(other: Any?): Boolean =
            (this === other) || (other is a && this.d == other.d)

    public override fun hashCode(): Int = d

    public override fun toString(): String = "$e.$f.$g_2"

    public companion object {
        @JvmField
        public val h: a = a(1, 3, 72)
    }
}
