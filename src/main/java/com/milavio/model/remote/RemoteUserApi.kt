package com.milavio.model.remote

import com.milavio.model.requests.AcceptTermsRequest
import com.milavio.model.requests.IncreaseScoreRequest
import com.milavio.model.requests.LoginRequest
import com.milavio.model.requests.SendFcmTokenRequest
import com.milavio.model.responds.BaseResponse
import com.milavio.model.responds.FccRespond
import com.milavio.model.responds.LoginResponse
import com.milavio.utils.UrlUtils
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * User calls of the legacy layer. token arguments are the whole Authorization value
 * ("bearer ..."); convertAuthentication takes the legacy token itself.
 */
interface RemoteUserApi {
    @POST(UrlUtils.CONVERT_AUTHENTICATION)
    fun convertAuthentication(@Header("AuthenticationToken") oldToken: String?): Call<LoginResponse>

    @POST(UrlUtils.LOGIN)
    fun login(@HeaderMap headers: Map<String, String>, @Body loginRequest: LoginRequest): Call<LoginResponse>

    @POST(UrlUtils.ACCEPT_TERMS)
    fun acceptTerms(@Header("Authorization") token: String, @Body request: AcceptTermsRequest): Call<Void>

    @POST(UrlUtils.ANONYMOUS_REGISTRATION)
    fun sendFcmToken(@Body request: SendFcmTokenRequest): Call<FccRespond>

    @POST(UrlUtils.INCREASE_SCORE)
    fun increaseScore(@Header("Authorization") token: String, @Body request: IncreaseScoreRequest): Call<BaseResponse>

    @DELETE(UrlUtils.DELETE_USER)
    fun deleteUser(@Header("Authorization") token: String): Call<BaseResponse>
}
