/*
 * Sends the user's feel rating to the "feel" path with a snapshot of readings from the data holder
 * as a JSON body. It uses the same method code 1 as the profile update. The reply is parsed as a
 * ServerResponse with no payload.
 */
package com.lorlavia.app.request.api

import com.lorlavia.app.data.ServerResponse
import com.lorlavia.app.request.ApiRequest
import com.lorlavia.app.utils.AqiUtils
import com.lorlavia.ble.UpdateDataHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import org.json.JSONObject

class FeelRequest(token: String?, feel: Int, dataHolder: UpdateDataHolder) :
    BaseRequest<Void>("feel", token) {

    class FeelResponseType : TypeToken<ServerResponse<Void>>()

    init {
        setMethod(1)

        val content = JSONObject()
        content.put("feel", feel)
        content.put("voc", dataHolder.voc)
        /**
         * All three particulate fields depend only on the pm1 check. When pm1 equals the NO_VALUE
         * sentinel, pm25 and pm10 are omitted too.
         */
        if (dataHolder.pm1 != UpdateDataHolder.NO_VALUE.toFloat()) {
            content.put("pm1", dataHolder.pm1)
            content.put("pm25", dataHolder.pm25)
            content.put("pm10", dataHolder.pm10)
        }
        /**
         * Temperature, humidity and pressure are always sent, adjusted by the offsets AqiUtils
         * applies.
         */
        content.put("t", AqiUtils.applyTemperatureOffset(dataHolder.temperature))
        content.put("h", AqiUtils.applyHumidityOffset(dataHolder.humidity))
        content.put("p", AqiUtils.applyPressureOffset(dataHolder.pressure))
        /**
         * Latitude and longitude are included together, only when lat is not the NO_VALUE
         * sentinel.
         */
        if (dataHolder.lat != UpdateDataHolder.NO_VALUE.toDouble()) {
            content.put("lat", dataHolder.lat)
            content.put("lon", dataHolder.lon)
        }
        setBody(content.toString())
    }

    override fun parseServerResponse(reader: InputStreamReader): ServerResponse<Void> {
        return gson().fromJson(reader, FeelResponseType().type)
    }

    companion object {
        fun gson(): Gson {
            return ApiRequest.gson
        }
    }
}
