package com.prilabex.client.usecase.base;

import io.reactivex.Observable;

/**
 * getLastVersion emits a version name; downloadLastBuild takes that name to fetch the matching
 * build.
 */
public interface IUpdateRepo {

    Observable<String> getLastVersion();
    Observable<String> downloadLastBuild(String lastVersion);

}
