/*
 * Talks to the station API through Retrofit and publishes the answers as LiveData. Each call is
 * enqueued, and postTo turns its answer into an ApiResult of HTTP code and body, posts it, and
 * optionally starts a follow-up call. Structure and then prices arrive in that order. pingColumn
 * reports a column and fuel choice to the server.
 */
package ru.bratanor.pulse360.domain.ui.fuel_station_detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import ru.bratanor.pulse360.R
import ru.bratanor.pulse360.data.remote.models_fuels.FuelPrice
import ru.bratanor.pulse360.data.remote.models_fuels.StationColumn

interface StationApi {
    @GET("stations/{id}/structure")
    fun structure(@Path("id") id: String, @Query("apiKey") apiKey: String, @Query("service") service: String):
        Call<List<StationColumn>>

    @GET("stations/{id}/prices")
    fun prices(@Path("id") id: String, @Query("apiKey") apiKey: String, @Query("service") service: String):
        Call<List<FuelPrice>>

    @POST("stations/{id}/columns/{columnId}/ping")
    fun ping(
        @Path("id") id: String, @Path("columnId") columnId: String, @Query("fuelId") fuelId: Int,
        @Query("apiKey") apiKey: String, @Query("service") service: String
    ): Call<Unit>
}

/**
 * code is the HTTP status; response is the parsed body, which Retrofit leaves null for non-2xx
 * answers.
 */
data class ApiResult<T>(val code: Int, val response: T?)

class FuelStationDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val api = Retrofit.Builder().baseUrl(application.getString(R.string.api_base_url))
        .addConverterFactory(GsonConverterFactory.create()).build().create(StationApi::class.java)
    val stationStructure = MutableLiveData<ApiResult<List<StationColumn>>>()
    val stationFuelPrices = MutableLiveData<ApiResult<List<FuelPrice>>>()

    /** Prices are asked for once the structure has answered, so that the structure cannot land last. */
    fun loadStationStructure(stationId: String, apiKey: String, service: String) =
        api.structure(stationId, apiKey, service).enqueue(postTo(stationStructure) {
            // Runs after any HTTP answer to the structure request, error codes included. A
            // transport failure ends in onFailure, and no price request follows.
            api.prices(stationId, apiKey, service).enqueue(postTo(stationFuelPrices))
        })

    fun pingColumn(stationId: String, columnId: String, fuelId: Int, apiKey: String, service: String) =
        api.ping(stationId, columnId, fuelId, apiKey, service).enqueue(postTo(MutableLiveData()))

    private fun <T> postTo(data: MutableLiveData<ApiResult<T>>, then: () -> Unit = {}) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // postValue hands the value to the main thread. If two posts land before it runs,
            // observers see only the last one.
            data.postValue(ApiResult(response.code(), response.body()))
            then()
        }

        override fun onFailure(call: Call<T>, t: Throwable) {}
    }
}
