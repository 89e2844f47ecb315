/*
 * Two RecyclerView list adapters, one for a station's columns and one for a column's fuels, both
 * diffed with SameItem and both painting the selected row through paint. Each row's click hands
 * the bound item and its current adapter position to a listener. The listener owns selection; the
 * adapters only read selectedPosition or selectedItemPosition while binding.
 */
package ru.bratanor.pulse360.domain.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.bratanor.pulse360.R
import ru.bratanor.pulse360.databinding.ColumnsListItemBinding
import ru.bratanor.pulse360.databinding.FuelsListItemBinding
import ru.bratanor.pulse360.domain.models.ColumnInfoDomain
import ru.bratanor.pulse360.domain.models.FuelInfoDomain

fun interface StationColumnItemListener {
    fun onClick(column: ColumnInfoDomain, position: Int)
}

class ColumnsListAdapter(private val listener: StationColumnItemListener) :
    ListAdapter<ColumnInfoDomain, ColumnsListAdapter.ColumnViewHolder>(SameItem()) {

    /**
     * Read only in onBindViewHolder, so after changing it the caller must notify the affected rows
     * for the colours to change. Null highlights nothing.
     */
    var selectedPosition: Int? = null

    class ColumnViewHolder(val binding: ColumnsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColumnViewHolder(ColumnsListItemBinding(LayoutInflater.from(parent.context).inflate(R.layout.columns_list_item, parent, false)))

    override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) {
        val column = getItem(position)
        holder.binding.columnNumber.text = column.columnNumber
        holder.binding.columnNumber.setTextColor(holder.paint(
            position == selectedPosition, R.color.f_columns_list_item_title_selected, R.color.f_columns_list_item_title
        ))
        /**
         * The item is captured at bind time but the position is read at click time, so it follows
         * moves. It is RecyclerView.NO_POSITION (-1) while the row is being removed.
         */
        holder.itemView.setOnClickListener { listener.onClick(column, holder.bindingAdapterPosition) }
    }
}

fun interface ColumnFuelClickListener {
    fun onClick(fuel: FuelInfoDomain, position: Int)
}

class FuelsListAdapter(private val listener: ColumnFuelClickListener) :
    ListAdapter<FuelInfoDomain, FuelsListAdapter.FuelViewHolder>(SameItem()) {

    var selectedItemPosition: Int? = null

    class FuelViewHolder(val binding: FuelsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FuelViewHolder(FuelsListItemBinding(LayoutInflater.from(parent.context).inflate(R.layout.fuels_list_item, parent, false)))

    override fun onBindViewHolder(holder: FuelViewHolder, position: Int) {
        val fuel = getItem(position)
        /**
         * One colour serves both title and price. For example, with selectedItemPosition 1, row 1
         * gets the selected colour and background and every other row gets the plain ones.
         */
        val color = holder.paint(
            position == selectedItemPosition, R.color.f_fuels_list_item_title_selected, R.color.f_fuels_list_item_title
        )
        with(holder.binding) {
            fuelTitle.text = fuel.name
            fuelTitle.setTextColor(color)
            fuelPrice.text = fuel.price
            fuelPrice.setTextColor(color)
        }
        holder.itemView.setOnClickListener { listener.onClick(fuel, holder.bindingAdapterPosition) }
    }
}

/**
 * Uses equality for both checks, so an item with any changed field counts as a different item.
 * DiffUtil then removes and inserts it instead of rebinding it in place.
 */
class SameItem<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

/** Paints the row by its selection, as FirstStageFragment does, and returns its text colour. */
fun RecyclerView.ViewHolder.paint(selected: Boolean, selectedColor: Int, color: Int): Int {
    // Both lists draw their rows with the fuel row backgrounds; only the text colours differ per
    // list.
    val background = if (selected) R.drawable.f_fuels_list_item_row_selected_bg else R.drawable.f_fuels_list_item_row_bg
    itemView.background = ContextCompat.getDrawable(itemView.context, background)
    return ContextCompat.getColor(itemView.context, if (selected) selectedColor else color)
}
