/*
 * Sends a score-increase request to the remote user API, using the intent's "scoreType" extra and
 * the user's token as a bearer header. The call runs asynchronously, and its callback either sets
 * the "scoreSent" preference or reports the failure to analytics with result code, HTTP code and
 * message.
 */
package com.milavio.services

import android.app.IntentService
import android.content.Intent

import com.milavio.logic.UserManager
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.IncreaseScoreRequest
import com.milavio.model.responds.BaseResponse
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.FilesUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IncreaseScoreService : IntentService("IncreaseScoreService") {

    /**
     * Callers pass -1 for any code that is not known at that stage.
     */
    private fun reportIncreaseScoreFailure(resultCode: Int, httpCode: Int, message: String?) {
        AnalyticsUtils.increaseScoreFailed(this, resultCode, httpCode, message)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent sends no request.
        intent?.apply {
            val call = ApiController.createService(RemoteUserApi::class.java).increaseScore("bearer ${UserManager.getInstance().getToken()}",
                    IncreaseScoreRequest(getStringExtra("scoreType")))

            call.enqueue(object : Callback<BaseResponse> {

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    // A transport failure has neither a result nor an HTTP code, so both are -1.
                    reportIncreaseScoreFailure(-1, -1, t.message)
                }

                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    // A 2xx HTTP response can still fail when the body's result code is not zero.
                    if (response.isSuccessful) {
                        if (response?.body()?.resultCode == 0)
                            FilesUtils.saveToPreferences("scoreSent", true)
                        else
                            reportIncreaseScoreFailure(response.body()?.resultCode ?: -1, -1, response.body()?.message)
                    }
                    else
                        reportIncreaseScoreFailure(-1, response.code(), null)
                }
            })
        }
    }

}
