/*
 * Returns the status message of the raw OkHttp response behind a Retrofit response.
 */
package com.milavio.utils;

import retrofit2.Response;

public class RetrofitUtils {

    public static String handleErrorResponse(Response response){
        return response.raw().message();
    }

}
