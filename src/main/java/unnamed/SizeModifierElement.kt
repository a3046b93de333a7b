/*
 * Holds four size bounds and an enforceIncoming flag for a layout node: create makes a SizeNode
 * carrying them and update copies them onto an existing one, so the two must assign the same five
 * fields. equals and hashCode cover exactly those values, so an element built from the same
 * arguments compares equal.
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
) : ModifierNodeElement() {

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

    override fun create(): ModifierNode {
        val node = SizeNode()
        node.minWidth = minWidth
        node.minHeight = minHeight
        node.maxWidth = maxWidth
        node.maxHeight = maxHeight
        node.enforceIncoming = enforceIncoming
        return node
    }

    override fun update(modifierNode: ModifierNode) {
        val node = modifierNode as SizeNode
        node.minWidth = minWidth
        node.minHeight = minHeight
        node.maxWidth = maxWidth
        node.maxHeight = maxHeight
        node.enforceIncoming = enforceIncoming
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SizeModifierElement) return false
        return dpEquals(minWidth, other.minWidth) &&
                dpEquals(minHeight, other.minHeight) &&
                dpEquals(maxWidth, other.maxWidth) &&
                dpEquals(maxHeight, other.maxHeight) &&
                enforceIncoming == other.enforceIncoming
    }

    /**
     * Floats are folded in declaration order with multiplier 31 through foldHash, and the flag's
     * hash is added last.
     */
    override fun hashCode(): Int {
        var result = minWidth.hashCode() * 31
        result = foldHash(minHeight, result, 31)
        result = foldHash(maxWidth, result, 31)
        result = foldHash(maxHeight, result, 31)
        return enforceIncoming.hashCode() + result
    }
}
