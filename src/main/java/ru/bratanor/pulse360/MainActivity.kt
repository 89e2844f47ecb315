/*
 * Starts the app: the activity shows the station detail screen when launched with extras, and the
 * application activates YandexMetrica analytics when the process starts.
 */
package ru.bratanor.pulse360

import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import ru.bratanor.pulse360.domain.ui.fuel_station_detail.FuelStationDetailFragment

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a first launch with extras. After recreation the fragment manager restores the
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null && intent.extras != null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, FuelStationDetailFragment().apply { arguments = intent.extras }).commit()
        }
    }
}

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs once per process before any activity, with the key from string resources.
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(getString(R.string.metrica_api_key)).build())
    }
}
