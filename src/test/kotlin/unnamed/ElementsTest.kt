/*
 * The two layout elements as Compose drives them: create() makes a node, update() changes one.
 */
package unnamed

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertSame

class ElementsTest {
    @Test
    fun sizeElementMakesAndUpdatesNodeAndComparesByValue() {
        val element = SizeModifierElement(1f, 2f, 3f, 4f, 5, true)
        val node = element.create() as SizeNode
        // With mask 5 (bits 0 and 2), minWidth and maxWidth become NaN although 1f and 3f were
        // passed. minHeight and maxHeight keep 2f and 4f.
        assertEquals(listOf(Float.NaN, 2f, Float.NaN, 4f), listOf(node.minWidth, node.minHeight, node.maxWidth, node.maxHeight))
        assertEquals(true, node.enforceIncoming)

        // The constructor without a mask sets all four sizes as given.
        SizeModifierElement(5f, 6f, 7f, 8f, false).update(node)
        assertEquals(listOf(5f, 6f, 7f, 8f), listOf(node.minWidth, node.minHeight, node.maxWidth, node.maxHeight))
        assertFalse(node.enforceIncoming)

        val same = SizeModifierElement(9f, 2f, 9f, 4f, 5, true)
        // These are equal although 9f replaces 1f and 3f. The masked positions are not compared by
        // the values passed for them.
        assertEquals(element, same)
        assertEquals(element.hashCode(), same.hashCode())
        // enforceIncoming takes part in equality.
        assertNotEquals(element, SizeModifierElement(1f, 2f, 3f, 4f, 5, false))
        // 0f and -0f are unequal because Float.compare, which dpEquals uses, orders -0f below 0f.
        assertNotEquals(SizeModifierElement(0f, 0f, 0f, 0f, false), SizeModifierElement(-0f, 0f, 0f, 0f, false))
    }

    @Test
    fun dragElementInvalidatesOnlyForAnotherState() {
        val onDelta = { _: Float, _: Float -> }
        val state = DraggableState()
        val node = VerticalDragElement<Unit>(state, onDelta).create() as DragNode
        assertSame(state, node.state)
        assertSame(onDelta, node.onDragDelta)
        assertEquals(Orientation.Vertical, node.orientation)

        node.H = true
        // An update with the same state leaves a hand-set H alone and does not invalidate.
        VerticalDragElement<Unit>(state, onDelta).update(node)
        assertEquals(0, node.invalidations)
        assertEquals(true, node.H)

        val other = DraggableState()
        // Another state replaces the old one, resets H and invalidates exactly once.
        VerticalDragElement<Unit>(other, onDelta).update(node)
        assertSame(other, node.state)
        assertFalse(node.H)
        assertEquals(1, node.invalidations)
    }
}
