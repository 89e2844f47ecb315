/*
 * Hand-written view bindings: each class looks up its views by id once, in its constructor, from a
 * root view. FragmentFuelStationDetailFirstStageBinding alone can inflate its own layout. The
 * others wrap a view already built, such as a fragment's view or a list row.
 */
package ru.bratanor.pulse360.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.bratanor.pulse360.R

class FragmentFuelStationDetailFirstStageBinding(val root: View) {
    /**
     * requireViewById throws during construction when the layout lacks an id, so a wrong layout
     * fails at once rather than on first use.
     */
    val address: TextView = root.requireViewById(R.id.address)
    val columnRecycler: RecyclerView = root.requireViewById(R.id.columnRecycler)
    val fuelLabel: TextView = root.requireViewById(R.id.fuelLabel)
    val fuelRecycler: RecyclerView = root.requireViewById(R.id.fuelRecycler)
    val nextButton: Button = root.requireViewById(R.id.nextButton)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentFuelStationDetailFirstStageBinding(
                inflater.inflate(R.layout.fragment_fuel_station_detail_first_stage, parent, attachToParent)
            )
    }
}

class FragmentFuelStationDetailBinding(val root: View) {
    val progressFirstStage: ProgressBar = root.requireViewById(R.id.progressFirstStage)
    val stagesViewPager: ViewPager2 = root.requireViewById(R.id.stagesViewPager)
}

class FuelsListItemBinding(val root: View) {
    val fuelTitle: TextView = root.requireViewById(R.id.fuelTitle)
    val fuelPrice: TextView = root.requireViewById(R.id.fuelPrice)
}

class ColumnsListItemBinding(val root: View) {
    val columnNumber: TextView = root.requireViewById(R.id.columnNumber)
}
