/*
 * Hosts the station detail steps in a two-page ViewPager2 and holds the column and fuel selection
 * that its pages share. On first creation it asks the view model to load the station structure and
 * prices using the launch arguments. nextStage moves the pager forward, and
 * progressFirstStageStatus shows how many of column and fuel are chosen.
 */
package ru.bratanor.pulse360.domain.ui.fuel_station_detail

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.bratanor.pulse360.R
import ru.bratanor.pulse360.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.pulse360.domain.models.ColumnInfoDomain
import ru.bratanor.pulse360.domain.models.FuelInfoDomain

class FuelStationDetailFragmentArgs(bundle: Bundle) {
    /**
     * Each key must be present; a missing one throws on first access to args.
     */
    val address = bundle.getString("address")!!
    val stationId = bundle.getString("stationId")!!
    val apiKey = bundle.getString("apiKey")!!
    val service = bundle.getString("service")!!
}

class FuelStationDetailFragment : Fragment(R.layout.fragment_fuel_station_detail) {

    val args by lazy { FuelStationDetailFragmentArgs(requireArguments()) }
    lateinit var viewModel: FuelStationDetailViewModel
    lateinit var binding: FragmentFuelStationDetailBinding
    val columns = mutableListOf<ColumnInfoDomain>()
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[FuelStationDetailViewModel::class.java]
        binding = FragmentFuelStationDetailBinding(view)
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) = if (position == 0) FirstStageFragment.newInstance() else Fragment()
        }
        // A restored fragment skips the request, because the view model outlives recreation and
        // still holds what was loaded.
        if (savedInstanceState == null) viewModel.loadStationStructure(args.stationId, args.apiKey, args.service)
    }

    fun nextStage() {
        binding.stagesViewPager.currentItem++
    }

    fun progressFirstStageStatus() {
        // Counts chosen items: nothing chosen gives 0, a column alone gives 1, and a column and
        // fuel give 2.
        binding.progressFirstStage.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}
