/*
 * Runs the first step of a fuel station flow: the user picks a column, then one of that column's
 * fuels, and both choices are stored on the parent FuelStationDetailFragment, reached by casting
 * parentFragment. Column data comes from the parent's viewModel LiveData. Structure updates
 * rebuild the parent's columns list, price updates patch prices into that list, and both then
 * reset the screen through updateUIWithNewData. Picking a column clears the fuel choice and loads
 * that column's fuels, and picking a fuel pings the column once one is chosen.
 * setNextButtonVisibility allows moving on only while both choices are set.
 */
package ru.bratanor.pulse360.domain.ui.fuel_station_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.yandex.metrica.YandexMetrica

import ru.bratanor.pulse360.MainActivity
import ru.bratanor.pulse360.R
import ru.bratanor.pulse360.data.remote.models_fuels.findFuelById
import ru.bratanor.pulse360.databinding.FragmentFuelStationDetailFirstStageBinding
import ru.bratanor.pulse360.domain.adapters.ColumnFuelClickListener
import ru.bratanor.pulse360.domain.adapters.ColumnsListAdapter
import ru.bratanor.pulse360.domain.adapters.FuelsListAdapter
import ru.bratanor.pulse360.domain.adapters.StationColumnItemListener
import ru.bratanor.pulse360.domain.models.ColumnInfoDomain
import ru.bratanor.pulse360.domain.models.FuelInfoDomain
import ru.bratanor.pulse360.utils.killAuth

/**
 * Holds no selection state of its own: selected column, selected fuel and the columns list all
 * live on the parent, so they outlive this fragment's views.
 */
class FirstStageFragment : Fragment() {

    /**
     * Assigned in onCreateView; the adapters are assigned in the two setup methods, which must run
     * before any observer or click listener uses them.
     */
    private lateinit var binding: FragmentFuelStationDetailFirstStageBinding
    private lateinit var fuelsAdapter: FuelsListAdapter
    private lateinit var columnsAdapter: ColumnsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentFuelStationDetailFirstStageBinding.inflate(inflater, container, false)
        // The fragment must be a child of FuelStationDetailFragment, because every parent access
        // in this file casts to that type.
        binding.address.text = (parentFragment as FuelStationDetailFragment).args.address
        binding.nextButton.setOnClickListener {
            (parentFragment as FuelStationDetailFragment).nextStage()
        }
        // Order matters: both adapters must exist before the observers start, since an observer
        // may call updateUIWithNewData, which uses both adapters.
        setupFuelsRecycler()
        setupColumnsRecycler()
        // Hides Next at first unless the parent already has both a column and a fuel selected.
        setNextButtonVisibility()
        observeStationStructureChange()
        observeStationFuelPriceChange()
        return binding.root
    }

    private fun setupFuelsRecycler() {
        binding.fuelRecycler.setHasFixedSize(true)
        binding.fuelRecycler.layoutManager = GridLayoutManager(context, 4, GridLayoutManager.VERTICAL, false)
        // Restyles only the previously selected holder and the clicked holder, without notifying
        // the adapter. findViewHolderForAdapterPosition returns null for an item that is not laid
        // out, so restyling is skipped for that item.
        fuelsAdapter = FuelsListAdapter(ColumnFuelClickListener { fuel, position ->

            val oldSelected = fuelsAdapter.selectedItemPosition?.let {
                binding.fuelRecycler.findViewHolderForAdapterPosition(it) as? FuelsListAdapter.FuelViewHolder
            }
            val selectedHolder =
                (binding.fuelRecycler.findViewHolderForAdapterPosition(position) as? FuelsListAdapter.FuelViewHolder)
            oldSelected?.binding?.root?.background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.f_fuels_list_item_row_bg
            )
            oldSelected?.binding?.fuelPrice?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title
                )
            )
            oldSelected?.binding?.fuelTitle?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title
                )
            )
            selectedHolder?.binding?.root?.background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.f_fuels_list_item_row_selected_bg
            )
            selectedHolder?.binding?.fuelPrice?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title_selected
                )
            )
            selectedHolder?.binding?.fuelTitle?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title_selected
                )
            )
            // Stored so the next click can find and restore the previously highlighted item.
            fuelsAdapter.selectedItemPosition = position

            (parentFragment as FuelStationDetailFragment).selectedFuel = fuel
            val column = (parentFragment as FuelStationDetailFragment).selectedColumn
            // The ping needs a column. It sends station id, column id, fuel id, apiKey and
            // service, taken from the parent's args.
            if (column != null) {
                (parentFragment as FuelStationDetailFragment).viewModel.pingColumn(
                    (parentFragment as FuelStationDetailFragment).args.stationId,
                    column.columnId, fuel.id,
                    (parentFragment as FuelStationDetailFragment).args.apiKey,
                    (parentFragment as FuelStationDetailFragment).args.service
                )
            }
            // Shows Next and enables swiping once both selections are set.
            setNextButtonVisibility()
            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
        })
        binding.fuelRecycler.adapter = fuelsAdapter
        binding.fuelRecycler.isNestedScrollingEnabled = false

    }

    private fun setupColumnsRecycler() {
        binding.columnRecycler.setHasFixedSize(true)
        binding.columnRecycler.layoutManager = GridLayoutManager(
            requireContext(), 5,
            GridLayoutManager.VERTICAL, false
        )
        // Uses the same restyling approach as the fuel grid, with column colours on columnNumber.
        columnsAdapter = ColumnsListAdapter(StationColumnItemListener { column, position ->
            val oldSelected = columnsAdapter.selectedPosition?.let {
                binding.columnRecycler.findViewHolderForAdapterPosition(it) as? ColumnsListAdapter.ColumnViewHolder
            }
            val selectedHolder =
                (binding.columnRecycler.findViewHolderForAdapterPosition(position) as? ColumnsListAdapter.ColumnViewHolder)
            oldSelected?.binding?.root?.background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.f_fuels_list_item_row_bg
            )
            oldSelected?.binding?.columnNumber?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_columns_list_item_title
                )
            )
            selectedHolder?.binding?.root?.background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.f_fuels_list_item_row_selected_bg
            )
            selectedHolder?.binding?.columnNumber?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_columns_list_item_title_selected
                )
            )
            showFuelRelatedViews()
            // The old fuel position referred to the previous column's list, so it is dropped
            // before that list is replaced.
            fuelsAdapter.selectedItemPosition = null
            // Clearing with null first means the new column's fuels replace the old ones outright
            // instead of being diffed against them.
            fuelsAdapter.submitList(null)
            fuelsAdapter.submitList(column.fuels)
            columnsAdapter.selectedPosition = position
            // Forces a fresh layout now that the fuel label and grid have been switched from GONE
            // to VISIBLE.
            binding.fuelLabel.requestLayout()
            binding.fuelLabel.invalidate()
            binding.fuelRecycler.requestLayout()
            binding.fuelRecycler.invalidate()

            (parentFragment as FuelStationDetailFragment).selectedFuel = null
            (parentFragment as FuelStationDetailFragment).selectedColumn = column
            setNextButtonVisibility()
            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
        })
        binding.columnRecycler.adapter = columnsAdapter
        binding.columnRecycler.isNestedScrollingEnabled = false
    }

    /**
     * Next is shown and the parent's viewpager accepts swipes only when both values are non-null.
     * A column with a null fuel gives GONE and disables swiping.
     */
    private fun setNextButtonVisibility() {
        val column = (parentFragment as FuelStationDetailFragment).selectedColumn
        val fuel = (parentFragment as FuelStationDetailFragment).selectedFuel
        if (fuel != null && column != null) {
            binding.nextButton.visibility = View.VISIBLE
            (parentFragment as FuelStationDetailFragment).binding.stagesViewPager.isUserInputEnabled = true
        } else {
            binding.nextButton.visibility = View.GONE
            (parentFragment as FuelStationDetailFragment).binding.stagesViewPager.isUserInputEnabled = false
        }
    }

    private fun showFuelRelatedViews(){
        binding.fuelLabel.visibility = View.VISIBLE
        binding.fuelRecycler.visibility = View.VISIBLE
    }

    private fun hideFuelRelatedViews(){
        binding.fuelLabel.visibility = View.GONE
        binding.fuelRecycler.visibility = View.GONE
    }

    private fun observeStationStructureChange(){
        (parentFragment as FuelStationDetailFragment).viewModel.stationStructure.observe(viewLifecycleOwner) { stationStructure ->
            if (stationStructure != null) {
                // A null value, a null response or any code other than 200 is ignored, so the
                // current lists stay as they are.
                if (stationStructure.response != null && stationStructure.code == 200) {
                    (parentFragment as FuelStationDetailFragment).columns.clear()
                    // Rebuilds the parent's list in place: ids and numbers become strings, and
                    // each product's price is turned into a string.
                    stationStructure.response.forEach { column ->
                        (parentFragment as FuelStationDetailFragment).columns.add(
                            ColumnInfoDomain(
                                column.columnId.toString(),
                                column.columnNumber.toString(),
                                column.columnLocked,
                                column.postpay,
                                column.products.map {
                                    FuelInfoDomain(it.productId, it.productName, it.productPrice.toString())
                                }
                            )
                        )
                    }
                    // Passes the parent's own mutable list, so later price updates edit the same
                    // instance the adapter was given.
                    updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                }
            }
        }
    }

    /**
     * Resets the whole first stage: both selections and highlights are cleared, the fuel grid is
     * hidden until a column is picked, and Next hides.
     */
    private fun updateUIWithNewData(data: List<ColumnInfoDomain>){
        (parentFragment as FuelStationDetailFragment).selectedFuel = null
        (parentFragment as FuelStationDetailFragment).selectedColumn = null
        columnsAdapter.selectedPosition  = null
        fuelsAdapter.selectedItemPosition = null
        fuelsAdapter.submitList(null)
        // The same list instance comes back after a price update, and ListAdapter ignores a
        // resubmitted identical list. Clearing first makes the new data show.
        columnsAdapter.submitList(null)
        columnsAdapter.submitList(data)
        binding.columnRecycler.requestLayout()
        binding.columnRecycler.invalidate()
        hideFuelRelatedViews()
        setNextButtonVisibility()
    }

    private fun observeStationFuelPriceChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.stationFuelPrices.observe(viewLifecycleOwner) { fuelPrices ->
            if (fuelPrices != null) {
                // A 401 signs the user out: a toast, a metrics event with the same text, killAuth
                // on the "preferences" store, then MainActivity starts and this activity finishes.
                if (fuelPrices.code == 401) {
                    val sharedPreferences = requireActivity().getSharedPreferences(
                        "preferences", Context.MODE_PRIVATE
                    )
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.kill_auth_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                    YandexMetrica.reportEvent(getString(R.string.kill_auth_toast))
                    killAuth(sharedPreferences)
                    startActivity(Intent(requireContext(), MainActivity::class.java))
                    requireActivity().finish()
                } else {
                    // Other codes, and a 200 with a null response, leave prices unchanged.
                    if (fuelPrices.response != null && fuelPrices.code == 200) {
                        (parentFragment as FuelStationDetailFragment).columns.forEach { column ->
                            column.fuels.forEach { fuel ->
                                fuel.price = findFuelById(fuelPrices.response, fuel.id)?.price
                            }
                        }
                        // Redraws with the patched prices, which also clears any column or fuel
                        // the user had selected.
                        updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                    }
                }
            }
        }
    }

    /**
     * Takes no arguments: all data comes from the parent fragment's args and viewModel.
     */
    companion object {
        @JvmStatic
        fun newInstance() = FirstStageFragment()
    }
}
