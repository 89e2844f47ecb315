/*
 * Column and fuel as the screens use them, with ids and numbers as text and a mutable price that
 * may be absent.
 */
package ru.bratanor.pulse360.domain.models

data class ColumnInfoDomain(
    val columnId: String, val columnNumber: String, val columnLocked: Boolean, val postpay: Boolean,
    val fuels: List<FuelInfoDomain>
)

data class FuelInfoDomain(val id: Int, val name: String, var price: String?)
