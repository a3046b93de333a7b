/*
 * Supplies a d72 node with a state, a delta callback and aw5.Vertical; a builds the node and b
 * updates one in place. When b finds a state that o14.l reports as different, it also clears
 * node.H and calls cc3.t on the node.
 */
package unnamed

internal class VerticalDragElement<T>(
    val state: qb,
    val onDragDelta: Function2<*, *, *>,
) : be5() {

    override fun a(): vd5 {
        val node = d72()
        node.E = state
        node.F = onDragDelta
        node.G = aw5.Vertical
        return node
    }

    override fun b(vd: vd5) {
        val node = vd as d72
        val previousState = node.E
        val sameState = o14.l(previousState, state)
        node.E = state
        node.F = onDragDelta
        node.G = aw5.Vertical
        if (!sameState) {
            node.H = false
            cc3.t(node)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerticalDragElement<*>) return false
        // The callback is compared by identity, so a new lambda instance makes two elements
        // unequal even if it behaves the same.
        return o14.l(state, other.state) &&
                onDragDelta === other.onDragDelta
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + onDragDelta.hashCode()
        result = 31 * result + aw5.Vertical.hashCode()
        return result
    }
}
