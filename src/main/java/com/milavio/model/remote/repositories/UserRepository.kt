package com.milavio.model.remote.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.milavio.model.DataWrapper
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.LoginRequest
import com.milavio.model.responds.BaseResponse
import com.milavio.model.responds.LoginResponse
import com.milavio.utils.RetrofitUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * User calls of the legacy layer; each returns a LiveData that receives one DataWrapper.
 */
class UserRepository {
    private val api: RemoteUserApi
        get() = ApiController.createService(RemoteUserApi::class.java)

    fun login(clientAppKey: String, request: LoginRequest): LiveData<DataWrapper<LoginResponse>> =
        api.login(mapOf("ClientAppKey" to clientAppKey), request).toLiveData()

    /** token is the whole Authorization value ("bearer ..."). */
    fun deleteUser(token: String): LiveData<DataWrapper<BaseResponse>> = api.deleteUser(token).toLiveData()

    private fun <T> Call<T>.toLiveData(): LiveData<DataWrapper<T>> {
        val result = MutableLiveData<DataWrapper<T>>()
        val wrapper = DataWrapper<T>()
        enqueue(object : Callback<T> {
            override fun onFailure(call: Call<T>, t: Throwable) {
                wrapper.throwable = t
                result.value = wrapper
            }

            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    wrapper.data = response.body()
                } else {
                    wrapper.throwable = Exception(RetrofitUtils.handleErrorResponse(response))
                }
                result.value = wrapper
            }
        })
        return result
    }
}
