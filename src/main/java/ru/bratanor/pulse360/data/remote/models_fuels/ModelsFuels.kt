/*
 * Shapes of the station API's JSON answers as Gson fills them, plus a lookup of a price by fuel
 * id.
 */
package ru.bratanor.pulse360.data.remote.models_fuels

data class StationColumn(
    val columnId: Int, val columnNumber: Int, val columnLocked: Boolean, val postpay: Boolean,
    val products: List<ColumnProduct>
)

data class ColumnProduct(val productId: Int, val productName: String, val productPrice: Double)

data class FuelPrice(val id: Int, val price: String)

/**
 * Returns the first price with that id, or null when none matches.
 */
fun findFuelById(prices: List<FuelPrice>, id: Int) = prices.find { it.id == id }
