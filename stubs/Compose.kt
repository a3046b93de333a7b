/*
 * A plain stand-in for the Compose node runtime that the two elements call: it holds the nodes'
 * values and counts invalidations, and does no layout or input work.
 */
package unnamed

abstract class ModifierNodeElement {
    abstract fun create(): ModifierNode
    abstract fun update(modifierNode: ModifierNode)
}

open class ModifierNode {
    var invalidations = 0
}

class SizeNode : ModifierNode() {
    var minWidth = 0f
    var minHeight = 0f
    var maxWidth = 0f
    var maxHeight = 0f
    var enforceIncoming = false
}

class DraggableState

enum class Orientation { Vertical }

class DragNode : ModifierNode() {
    var state: DraggableState? = null
    var onDragDelta: Function2<*, *, *>? = null
    var orientation: Orientation? = null
    var H = false
}

// Dp values are equal as Float.compare finds them, so NaN equals NaN.
fun dpEquals(a: Float, b: Float) = java.lang.Float.compare(a, b) == 0

fun foldHash(value: Float, hash: Int, multiplier: Int) = (hash + value.hashCode()) * multiplier

fun invalidatePointerInput(node: ModifierNode) {
    node.invalidations++
}
