/*
 * The two layout elements as Compose drives them: a() makes a node, b() updates one.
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
        val node = element.a() as ds7
        assertEquals(listOf(Float.NaN, 2f, Float.NaN, 4f), listOf(node.E, node.F, node.G, node.H))
        assertEquals(true, node.I)

        SizeModifierElement(5f, 6f, 7f, 8f, false).b(node)
        assertEquals(listOf(5f, 6f, 7f, 8f), listOf(node.E, node.F, node.G, node.H))
        assertFalse(node.I)

        val same = SizeModifierElement(9f, 2f, 9f, 4f, 5, true)
        assertEquals(element, same)
        assertEquals(element.hashCode(), same.hashCode())
        assertNotEquals(element, SizeModifierElement(1f, 2f, 3f, 4f, 5, false))
        assertNotEquals(SizeModifierElement(0f, 0f, 0f, 0f, false), SizeModifierElement(-0f, 0f, 0f, 0f, false))
    }

    @Test
    fun dragElementInvalidatesOnlyForAnotherState() {
        val onDelta = { _: Float, _: Float -> }
        val state = qb()
        val node = VerticalDragElement<Unit>(state, onDelta).a() as d72
        assertSame(state, node.E)
        assertSame(onDelta, node.F)
        assertEquals(aw5.Vertical, node.G)

        node.H = true
        VerticalDragElement<Unit>(state, onDelta).b(node)
        assertEquals(0, node.invalidations)
        assertEquals(true, node.H)

        val other = qb()
        VerticalDragElement<Unit>(other, onDelta).b(node)
        assertSame(other, node.E)
        assertFalse(node.H)
        assertEquals(1, node.invalidations)
    }
}
