/*
 * A plain stand-in for the Compose node runtime that the two elements call (DESIGN.md table E):
 * it holds the nodes' values and counts invalidations, and does no layout or input work.
 */
package unnamed

abstract class be5 {
    abstract fun a(): vd5
    abstract fun b(vd: vd5)
}

open class vd5 {
    var invalidations = 0
}

class ds7 : vd5() {
    var E = 0f
    var F = 0f
    var G = 0f
    var H = 0f
    var I = false
}

class qb

enum class aw5 { Vertical }

class d72 : vd5() {
    var E: qb? = null
    var F: Function2<*, *, *>? = null
    var G: aw5? = null
    var H = false
}

object k52 {
    fun b(a: Float, b: Float) = java.lang.Float.compare(a, b) == 0
}

object ix0 {
    fun b(value: Float, hash: Int, multiplier: Int) = (hash + value.hashCode()) * multiplier
}

object o14 {
    fun l(a: Any?, b: Any?) = a == b
}

object cc3 {
    fun t(node: vd5) {
        node.invalidations++
    }
}
