// Stand-in for Mapbox Maps SDK 10's style expressions (not served): an operator and its arguments, written as
// the style's JSON array.
package com.mapbox.maps.extension.style.expressions.generated

class Expression(val operator: String, val arguments: List<Any>) {
    override fun toString(): String = (listOf("\"$operator\"") + arguments.map {
        if (it is String) "\"$it\"" else it.toString()
    }).joinToString(",", "[", "]")

    /**
     * Only these builder calls exist, unlike SDK 10's ExpressionBuilder, which has one per style
     * operator.
     */
    class ExpressionBuilder(private val operator: String) {
        private val arguments = mutableListOf<Any>()

        fun literal(value: String) { arguments.add(value) }
        fun literal(value: Boolean) { arguments.add(value) }
        fun has(key: String) { arguments.add(Expression("has", listOf(key))) }
        fun get(block: ExpressionBuilder.() -> Unit) { arguments.add(build("get", block)) }
        fun eq(block: ExpressionBuilder.() -> Unit) { arguments.add(build("==", block)) }
        fun switchCase(block: ExpressionBuilder.() -> Unit) { arguments.add(build("case", block)) }

        fun build() = Expression(operator, arguments)
    }

    companion object {
        fun build(operator: String, block: ExpressionBuilder.() -> Unit) = ExpressionBuilder(operator).apply(block).build()
    }
}
