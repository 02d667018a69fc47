/*
 * Robolectric tests of MainActivity's two states: companion missing (50 % progress, install flow)
 * and companion at versionCode 12000 or higher (100 %, open it). They also cover the update
 * download. Installs are faked through the package manager shadow. A MockWebServer, set as the JVM
 * HTTP proxy, answers the version check and APK download in queue order. Network tests click the
 * button, then alternate sleeping and idling the main looper until the installer starts or a toast
 * shows. One test drives CheckUpdateUsecase cancellation directly through an RxJava schedule hook,
 * which tearDown resets.
 */
package com.prilabex.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilabex.client.usecase.CheckUpdateUsecase;
import com.prilabex.client.usecase.base.SingleObserver;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is a full absolute URL because requests go through the proxy, which puts the absolute
     * URL in the request line checked below.
     */
    private static final String VERSION_URL = BuildConfig.REPO_RAW_URL + BuildConfig.REPO_BUILD_CONFIG_URL;
    /**
     * This is the file name expected once the version check answers "2.10".
     */
    private static final String APK = BuildConfig.BUILD_MAIN_APP_NAME + "-2.10.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is only built here, so each test chooses when setup runs and can change
     * package or permission state first.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * The activity object exists before setup, which lets installCompanion read its appName field
     * before onCreate.
     */
    private final MainActivity activity = controller.get();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        // This undoes the schedule handler set in cancelDisposesObserverAndCancelsTheCall, so
        // later tests run with plain Rx schedulers.
        RxJavaPlugins.reset();
    }

    @Test
    @Config(qualifiers = "ru")
    public void launchShowsHalfProgressAndAsksForStorage() {
        controller.setup();
        assertEquals(progressTitle(50), text(R.id.textTitle));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.seekProgress_p)).getProgress());
        assertTrue(((TextView) activity.findViewById(R.id.textDescription)).getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_button).getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * The permission is granted before setup, so onCreate finds it held and makes no request.
     */
    @Test
    public void grantedStorageIsNotAskedFor() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.setup();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Without the ru qualifier and without the companion, the button is expected to be GONE.
     */
    @Test
    public void buttonHiddenWhenNotInstalledOutsideRussian() {
        controller.setup();
        assertEquals(View.GONE, activity.findViewById(R.id.open_button).getVisibility());
    }

    /**
     * Without the ru qualifier, the button still shows once the companion is installed.
     */
    @Test
    public void installedCompanionShowsFullProgressAndOpens() throws Exception {
        String companion = installCompanion(12000);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(companion);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = companion;
        launcher.activityInfo.name = companion + ".Main";
        // Registering a launcher ResolveInfo lets the package manager find an activity to start
        // for the companion package when the button is clicked.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
        controller.setup();
        assertInstalledScreen();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.open_button).getVisibility());

        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.open_button).performClick();
        assertEquals(companion, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * 11999 is one below the threshold, so the screen stays in the not-installed state with the
     * install label.
     */
    @Test
    @Config(qualifiers = "ru")
    public void versionBelow12000CountsAsNotInstalled() throws Exception {
        installCompanion(11999);
        controller.setup();
        assertEquals(progressTitle(50), text(R.id.textTitle));
        assertEquals(app.getString(R.string.install), text(R.id.open_button));
    }

    /**
     * The install happens while the activity is paused, so the switch to the installed screen can
     * only come from the resume path.
     */
    @Test
    @Config(qualifiers = "ru")
    public void resumeAfterInstallSwitchesToInstalled() throws Exception {
        controller.setup().pause();
        installCompanion(12000);
        controller.resume();
        assertInstalledScreen();
    }

    @Test
    @Config(qualifiers = "ru")
    public void downloadsNewestBuildAndStartsInstaller() throws Exception {
        byte[] apk = {1, 2, 3, 4};
        // MockWebServer answers in enqueue order: the version JSON first, then the four APK bytes.
        server.enqueue(new MockResponse().setBody("{\"versionName\": \"2.10\"}"));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(apk)));
        serve();
        Intent installer = clickAndAwaitInstaller();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // takeRequest returns requests in arrival order, so this also checks that the check comes
        // before the download.
        assertEquals("GET " + VERSION_URL + " HTTP/1.1", server.takeRequest().getRequestLine());
        assertEquals("GET " + BuildConfig.REPO_RAW_URL + BuildConfig.REPO_RELEASE_FOLDER + "/" + APK + " HTTP/1.1",
                server.takeRequest().getRequestLine());
        // The downloaded bytes must land in APP_DIR/UPDATE_FOLDER under the same file name.
        assertArrayEquals(apk, Files.readAllBytes(new File(App.APP_DIR + "/" + BuildConfig.UPDATE_FOLDER + "/" + APK).toPath()));
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().toString().matches("content://com\\.prilabex\\.client\\.provider/.*/" + APK));

        // A pause and resume cycle is expected to close the progress dialog.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void failedCheckShowsErrorAndClosesDialog() throws Exception {
        // A 404 on the version check must end in the error toast with no installer started.
        server.enqueue(new MockResponse().setResponseCode(404));
        serve();
        assertNull(clickAndAwaitInstaller());
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void noNetworkShowsToastWithoutRequest() throws Exception {
        // The server is started so the request count can be checked as 0 after the click.
        serve();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(clickAndAwaitInstaller());
        assertEquals(app.getString(R.string.check_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void cancelDisposesObserverAndCancelsTheCall() throws Exception {
        // NO_RESPONSE keeps the call open, so it can only end through cancel or a timeout.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        serve();
        CountDownLatch checkEnded = new CountDownLatch(1);
        // Each task run through an Rx scheduler is wrapped so the latch drops when the first
        // wrapped task finishes.
        RxJavaPlugins.setScheduleHandler(task -> () -> {
            task.run();
            checkEnded.countDown();
        });
        List<Object> delivered = new CopyOnWriteArrayList<>();
        SingleObserver<String> observer = new SingleObserver<String>() {
            @Override
            public void onNext(String path) { delivered.add(path); }

            @Override
            public void onError(Throwable e) { delivered.add(e); }
        };
        CheckUpdateUsecase usecase = new CheckUpdateUsecase();
        usecase.execute(observer);
        // This waits up to 5 s for the request to reach the server, so cancel below hits a call in
        // progress.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        usecase.cancel();
        assertTrue(observer.isDisposed());
        // the HTTP call ends at once, well before OkHttp's 10 s read timeout would end it
        assertTrue(checkEnded.await(5, TimeUnit.SECONDS));
        // Running pending main-thread work ensures that anything posted through observeOn would
        // have reached the observer before the emptiness check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }

    /**
     * This registers a package named by the activity's private appName with the given versionCode,
     * and returns that name. Most tests call it before setup.
     */
    private String installCompanion(int versionCode) throws Exception {
        Field appName = MainActivity.class.getDeclaredField("appName");
        appName.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = (String) appName.get(activity);
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        return info.packageName;
    }

    /**
     * Pointing http.proxyHost and http.proxyPort at the mock server sends the app's requests for
     * REPO_RAW_URL there.
     */
    private void serve() throws IOException {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Taps the button and idles the main looper until the installer is started (returned) or a toast shows (null). */
    private Intent clickAndAwaitInstaller() throws InterruptedException {
        controller.setup();
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.open_button).performClick();
        // A one-element array lets the lambda store the intent it found.
        Intent[] started = new Intent[1];
        // This polls at most 100 rounds, about 10 s. A toast alone ends the wait with null
        // returned.
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                || ShadowToast.getLatestToast() != null, 100);
        return started[0];
    }

    /**
     * The condition is checked before each round, so a done state costs no sleep. When tries run
     * out it just returns, and callers see the outcome through their asserts.
     */
    private static void idleUntil(BooleanSupplier done, int tries) throws InterruptedException {
        // Each round sleeps to let background threads work, then idles the main looper to run what
        // they posted.
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertInstalledScreen() {
        assertEquals(progressTitle(100), text(R.id.textTitle));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.seekProgress_p)).getProgress());
        assertEquals(app.getString(R.string.descriptions_installed), text(R.id.textDescription));
        assertEquals(app.getString(R.string.open), text(R.id.open_button));
    }

    /**
     * The formatted title_progress text gets a "%" appended. For example, 50 formats the resource
     * with 50 and then adds "%".
     */
    private String progressTitle(int percent) {
        return String.format(app.getString(R.string.title_progress), percent) + "%";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
