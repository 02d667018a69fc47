package com.prilabex.client.usecase.base;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface API {

    @GET
    @Streaming
    Call<ResponseBody> downloadLastBuild(@Url String fileUrl);

    @GET
    @Streaming
    Call<ResponseBody> getLastVersion(@Url String fileUrl);

}
