package com.prilabex.client.usecase;

import com.prilabex.client.App;
import com.prilabex.client.BuildConfig;
import com.prilabex.client.usecase.base.RxAbstractUsecase;

import io.reactivex.Observable;

import java.io.File;

public class CheckUpdateUsecase extends RxAbstractUsecase<String> {

    private UpdateRepo updateRepo;

    public CheckUpdateUsecase() {
        super();
        updateRepo = new UpdateRepo();
    }

    /**
     * Fetches the latest versionName, makes sure the update folder under App.APP_DIR exists, then
     * downloads that build. The emitted value is the saved file path.
     */
    @Override
    protected Observable<String> provideObservable() {
        return updateRepo.getLastVersion().flatMap(lastVersion -> {
            File dir = new File(App.APP_DIR + "/" + BuildConfig.UPDATE_FOLDER);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return updateRepo.downloadLastBuild(lastVersion);
        }).subscribeOn(provideSubscribeScheduler());
    }

    @Override
    public void cancel() {
        super.cancel();
        updateRepo.cancel();
    }
}
