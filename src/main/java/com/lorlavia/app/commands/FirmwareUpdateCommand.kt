/*
 * Runs a FeelRequest with the feel value and update holder, authorized by the inherited token,
 * whose lookup may block up to three seconds.
 */
package com.lorlavia.app.commands

import com.lorlavia.app.request.api.FeelRequest
import com.lorlavia.app.utils.ExceptionWithErrorCode
import com.lorlavia.ble.UpdateDataHolder

class FirmwareUpdateCommand(private val feel: Int, private val holder: UpdateDataHolder) :
    AuthenticatedCommand<Void>() {
    @Throws(ExceptionWithErrorCode::class)
    override fun call(): Void? {
        return FeelRequest(token, feel, holder).call()
    }
}
