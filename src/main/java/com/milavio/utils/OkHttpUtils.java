/*
 * Builds an OkHttp logging interceptor set to level NONE, so a client using it logs no request or
 * response data.
 */
package com.milavio.utils;

import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpUtils {

    public static HttpLoggingInterceptor getLoggingInterceptor(){
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        return loggingInterceptor;
    }
}
