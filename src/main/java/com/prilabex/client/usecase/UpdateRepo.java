package com.prilabex.client.usecase;

import com.prilabex.client.App;
import com.prilabex.client.BuildConfig;
import com.prilabex.client.usecase.base.API;
import com.prilabex.client.usecase.base.IUpdateRepo;
import com.prilabex.client.usecase.core.RetrofitNetworkRepository;

import io.reactivex.Observable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Retrofit;

/**
 * Both calls are blocking Retrofit executes inside fromCallable, so they run on the subscriber's
 * scheduler, and any throw reaches onError.
 */
public class UpdateRepo extends RetrofitNetworkRepository<API> implements IUpdateRepo {

    @Override
    public Observable<String> getLastVersion() {
        return Observable.fromCallable(() -> {
            Call<ResponseBody> call = getApiInterface().getLastVersion(BuildConfig.REPO_RAW_URL + BuildConfig.REPO_BUILD_CONFIG_URL);
            // body() is null for a non-2xx response, so the next line throws and the error reaches
            // onError.
            ResponseBody body = call.execute().body();
            InputStream inputStream = new BufferedInputStream(body.byteStream(), 8192);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bufferLength=0;
            try {
                while((bufferLength = inputStream.read(buffer)) != -1 ) {
                    baos.write(buffer, 0, bufferLength);
                }
            } finally {
                inputStream.close();
            }
            try {
                baos.flush();
                baos.close();
            }catch (IOException e){
                throw new Exception("can not found app version");
            }
            // Expects a JSON object with a string "versionName"; a missing key throws
            // JSONException.
            JSONObject jObject  = new JSONObject(baos.toString()); // json
            return jObject.getString("versionName");
        });
    }

    @Override
    public Observable<String> downloadLastBuild(String lastVersion) {
        return Observable.fromCallable(() -> {
            // With versionName "2.3" this requests REPO_RAW_URL + "/release/" +
            // BUILD_MAIN_APP_NAME + "-2.3.apk".
            Call<ResponseBody> call = getApiInterface().downloadLastBuild(BuildConfig.REPO_RAW_URL + BuildConfig.REPO_RELEASE_FOLDER + "/" + BuildConfig.BUILD_MAIN_APP_NAME + "-" + lastVersion + ".apk");
            ResponseBody body = call.execute().body();
            InputStream inputStream = new BufferedInputStream(body.byteStream(), 8192);
            // The local name mirrors the remote one, so downloading the same version again
            // truncates and rewrites the same file.
            String appPath = App.APP_DIR + "/" + BuildConfig.UPDATE_FOLDER + "/" + BuildConfig.BUILD_MAIN_APP_NAME + "-" + lastVersion + ".apk";
            File destinationFile = new File(appPath);
            OutputStream outputStream = new FileOutputStream(destinationFile);

            int BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[BUFFER_SIZE];
            try {
                while (true){
                    int byteCount = inputStream.read(buffer);
                    if(byteCount == -1){
                        break;
                    }
                    outputStream.write(buffer, 0, byteCount);
                }
            } finally {
                // Errors while closing are swallowed and the path is still returned; read and
                // write errors still propagate.
                try {
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                }catch (Exception e){}
            }

            return appPath;
        });
    }

    @Override
    protected API createApiInterface(Retrofit retrofit) {
        return retrofit.create(API.class);
    }
}
