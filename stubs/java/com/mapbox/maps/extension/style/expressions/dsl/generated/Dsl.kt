// Stand-in for Mapbox Maps SDK 10's expression DSL (not served).
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun get(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.build("get", block)

fun switchCase(block: Expression.ExpressionBuilder.() -> Unit): Expression = Expression.build("case", block)
