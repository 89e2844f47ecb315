/*
 * Robolectric tests drive the station detail screen against a Python stub server that is started
 * once per class. They check texts, colours, visibility, selection state and what the stub logs.
 * open launches MainActivity with station extras and waits for prices, while settle advances the
 * main looper as network callbacks come in. Launch reuses open to print a station's visible texts.
 */
package ru.bratanor.pulse360

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.bratanor.pulse360.domain.ui.fuel_station_detail.FuelStationDetailFragment

@RunWith(RobolectricTestRunner::class)
class FuelStationDetailTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The first child fragment is the pager's first page, whose views hold the lists and buttons.
     */
    private fun <T : View> FuelStationDetailFragment.view(id: Int) =
        childFragmentManager.fragments[0].requireView().requireViewById<T>(id)

    /**
     * Throws if the row is not laid out, so the list must be showing that position.
     */
    private fun FuelStationDetailFragment.row(list: Int, position: Int) =
        view<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * With its default, settle runs one looper round, so work posted by the click is done before
     * any assertion.
     */
    private fun FuelStationDetailFragment.click(list: Int, position: Int) = row(list, position).performClick().also { settle() }

    private fun View.textView(id: Int) = requireViewById<TextView>(id)

    private fun pickFuel() = open().apply {
        click(R.id.columnRecycler, 0)
        click(R.id.fuelRecycler, 1)
    }

    @Test
    fun openingShowsAddressAndColumnsWithFuelViewsAndNextHidden() {
        val fragment = open()
        assertEquals("1 Main St", "${fragment.view<TextView>(R.id.address).text}")
        assertEquals(listOf("1", "2"), (0..1).map { "${fragment.row(R.id.columnRecycler, it).textView(R.id.columnNumber).text}" })
        assertEquals(listOf(GONE, GONE, GONE), listOf(R.id.fuelLabel, R.id.fuelRecycler, R.id.nextButton).map { fragment.view<View>(it).visibility })
    }

    @Test
    fun pickingColumnListsItsFuelsAndAnotherColumnDropsTheFuel() {
        val fragment = open()
        fragment.click(R.id.columnRecycler, 0)
        val column = fragment.row(R.id.columnRecycler, 0).textView(R.id.columnNumber)
        assertEquals(app.getColor(R.color.f_columns_list_item_title_selected), column.currentTextColor)
        val fuel = fragment.row(R.id.fuelRecycler, 1)
        assertEquals("AI-95 56.70", "${fuel.textView(R.id.fuelTitle).text} ${fuel.textView(R.id.fuelPrice).text}")
        // A fuel is chosen first, so the change of column must clear it and hide the next button
        // again.
        fragment.click(R.id.fuelRecycler, 0)
        fragment.click(R.id.columnRecycler, 1)
        assertNull(fragment.selectedFuel)
        assertEquals(GONE, fragment.view<View>(R.id.nextButton).visibility)
    }

    @Test
    fun pickingFuelShowsNextAndPingsTheColumn() {
        val fragment = pickFuel()
        assertEquals(View.VISIBLE, fragment.view<View>(R.id.nextButton).visibility)
        assertTrue(fragment.binding.stagesViewPager.isUserInputEnabled)
        // 2 means both column and fuel are counted by progressFirstStageStatus.
        assertEquals(2, fragment.binding.progressFirstStage.progress)
        val ping = "POST /stations/1/columns/11/ping?fuelId=95&apiKey=key1&service=app HTTP/1.1\" 200"
        // The ping is a real network call, so the test polls the stub log until the request line
        // appears with status 200.
        settle { ping in log.readText() }
        assertTrue(ping in log.readText())
    }

    @Test
    fun nextMovesThePagerOn() {
        val fragment = pickFuel()
        fragment.view<View>(R.id.nextButton).performClick()
        assertEquals(1, fragment.binding.stagesViewPager.currentItem)
    }

    @Test
    fun pricesReplaceStructurePricesByFuelId() {
        // Lists all fuels across the columns in order; the last one keeps a null price, having no
        // price to take.
        assertEquals(listOf("51.40", "56.70", null), open().columns.flatMap { it.fuels }.map { it.price })
    }

    @Test
    fun refusedKeyEndsTheSession() {
        val preferences = app.getSharedPreferences("preferences", 0)
        preferences.edit().putString("token", "t").commit()
        // With a refused key the screen is expected to show a toast, empty the preferences written
        // above, start MainActivity again and finish.
        val fragment = open(apiKey = "bad")
        assertEquals(app.getString(R.string.kill_auth_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(preferences.all.isEmpty())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(fragment.requireActivity().isFinishing)
    }

    @Test
    fun unknownStationLeavesColumnsEmpty() {
        val fragment = open("9")
        assertEquals(0, fragment.view<RecyclerView>(R.id.columnRecycler).adapter!!.itemCount)
    }

    companion object {
        private val log = File("target/stub.log")
        private lateinit var stub: Process

        @BeforeClass
        @JvmStatic
        fun startStub() {
            // The stub's output, including the requests it logs, goes to target/stub.log, which
            // the ping test reads.
            stub = ProcessBuilder("python3", "stubs/station_api.py").redirectErrorStream(true).redirectOutput(log).start()
            Runtime.getRuntime().addShutdownHook(Thread(stub::destroy))
            // Polls every 100 ms until something accepts connections on localhost port 8080, and
            // gives up if the stub process dies.
            while (stub.isAlive && runCatching { Socket("localhost", 8080).close() }.isFailure) Thread.sleep(100)
        }
    }
}

/** The start: opens MainActivity for the station given by -D values and prints the texts it shows. */
@RunWith(RobolectricTestRunner::class)
class Launch {

    /**
     * Each -D value must be set: a missing property is null, and Kotlin's parameter check throws
     * before open runs.
     */
    @Test
    fun start() = printTexts(open(System.getProperty("stationId"), System.getProperty("apiKey"),
        System.getProperty("address"), System.getProperty("service")).requireView())

    private fun printTexts(view: View) {
        // isShown requires this view and all its ancestors to be visible. Buttons are TextViews,
        // so their labels print too.
        if (view is TextView && view.isShown) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}

fun open(stationId: String = "1", apiKey: String = "key1", address: String = "1 Main St", service: String = "app"): FuelStationDetailFragment {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("address", address)
        .putExtra("stationId", stationId).putExtra("apiKey", apiKey).putExtra("service", service)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    val fragment = activity.supportFragmentManager.fragments[0] as FuelStationDetailFragment
    // Prices are requested only after the structure answers, so a prices value means both answers
    // have arrived.
    settle { fragment.viewModel.stationFuelPrices.value != null }
    return fragment
}

/**
 * Each round idles the main looper for 100 ms of virtual time, checks done, then sleeps 100 ms of
 * real time for network threads. After 100 rounds it returns without failing, leaving the next
 * assertion to report.
 */
fun settle(done: () -> Boolean = { true }) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return
        Thread.sleep(100)
    }
}
