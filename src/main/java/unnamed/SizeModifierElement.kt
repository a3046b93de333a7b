/*
 * Holds four size bounds and an enforceIncoming flag for a layout node: a creates a ds7 carrying
 * them and b copies them onto an existing ds7, so the two must assign the same five fields. equals
 * and hashCode cover exactly those values, so an element built from the same arguments compares
 * equal.
 */
package unnamed

/**
 * Example for the mask constructor: defaultMask 5 sets bits 1 and 4, so minWidth and maxWidth
 * become NaN while minHeight and maxHeight keep their arguments.
 */
internal class SizeModifierElement(
    val minWidth: Float,
    val minHeight: Float,
    val maxWidth: Float,
    val maxHeight: Float,
    val enforceIncoming: Boolean,
) : be5() {

    // Each size whose bit is set in defaultMask is replaced by NaN.
    constructor(
        minWidth: Float,
        minHeight: Float,
        maxWidth: Float,
        maxHeight: Float,
        defaultMask: Int,
        enforceIncoming: Boolean,
    ) : this(
        if ((defaultMask and 1) != 0) Float.NaN else minWidth,
        if ((defaultMask and 2) != 0) Float.NaN else minHeight,
        if ((defaultMask and 4) != 0) Float.NaN else maxWidth,
        if ((defaultMask and 8) != 0) Float.NaN else maxHeight,
        enforceIncoming,
    )

    override fun a(): vd5 {
        val ds = ds7()
        ds.E = minWidth
        ds.F = minHeight
        ds.G = maxWidth
        ds.H = maxHeight
        ds.I = enforceIncoming
        return ds
    }

    override fun b(vd: vd5) {
        val ds = vd as ds7
        ds.E = minWidth
        ds.F = minHeight
        ds.G = maxWidth
        ds.H = maxHeight
        ds.I = enforceIncoming
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SizeModifierElement) return false
        return k52.b(minWidth, other.minWidth) &&
                k52.b(minHeight, other.minHeight) &&
                k52.b(maxWidth, other.maxWidth) &&
                k52.b(maxHeight, other.maxHeight) &&
                enforceIncoming == other.enforceIncoming
    }

    /**
     * Floats are folded in declaration order with multiplier 31 through ix0.b, and the flag's hash
     * is added last.
     */
    override fun hashCode(): Int {
        var result = minWidth.hashCode() * 31
        result = ix0.b(minHeight, result, 31)
        result = ix0.b(maxWidth, result, 31)
        result = ix0.b(maxHeight, result, 31)
        return enforceIncoming.hashCode() + result
    }
}
