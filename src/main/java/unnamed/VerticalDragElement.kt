/*
 * Supplies a DragNode with a state, a delta callback and Orientation.Vertical; create builds the
 * node and update updates one in place. When update finds a state that is not equal to the node's,
 * it also clears node.H and calls invalidatePointerInput on the node.
 */
package unnamed

internal class VerticalDragElement<T>(
    val state: DraggableState,
    val onDragDelta: Function2<*, *, *>,
) : ModifierNodeElement() {

    override fun create(): ModifierNode {
        val node = DragNode()
        node.state = state
        node.onDragDelta = onDragDelta
        node.orientation = Orientation.Vertical
        return node
    }

    override fun update(modifierNode: ModifierNode) {
        val node = modifierNode as DragNode
        val previousState = node.state
        val sameState = previousState == state
        node.state = state
        node.onDragDelta = onDragDelta
        node.orientation = Orientation.Vertical
        if (!sameState) {
            node.H = false
            invalidatePointerInput(node)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerticalDragElement<*>) return false
        // The callback is compared by identity, so a new lambda instance makes two elements
        // unequal even if it behaves the same.
        return state == other.state &&
                onDragDelta === other.onDragDelta
    }

    override fun hashCode(): Int {
        var result = state.hashCode()
        result = 31 * result + onDragDelta.hashCode()
        result = 31 * result + Orientation.Vertical.hashCode()
        return result
    }
}
