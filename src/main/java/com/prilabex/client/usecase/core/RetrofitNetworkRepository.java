/*
 * Lazily builds one Retrofit API interface per repository. It uses this repository's own
 * OkHttpClient and REPO_RAW_URL plus "/" as the base URL. Because getApiInterface is synchronized,
 * concurrent first calls build it once. cancel aborts every queued and running call of that
 * client.
 */
package com.prilabex.client.usecase.core;

import com.prilabex.client.BuildConfig;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public abstract class RetrofitNetworkRepository<T> {

    private final OkHttpClient client = new OkHttpClient();
    private T apiInterface;

    protected abstract T createApiInterface(Retrofit retrofit);

    protected synchronized T getApiInterface() {
        if (apiInterface == null) {
            apiInterface = createApiInterface(new Retrofit.Builder()
                    .baseUrl(BuildConfig.REPO_RAW_URL + "/")
                    .client(client)
                    .build());
        }
        return apiInterface;
    }

    public void cancel() {
        client.dispatcher().cancelAll();
    }
}
