package com.gartavex.gartavex.testing;

import android.Manifest;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.test.platform.app.InstrumentationRegistry;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.activity.BaseActivity;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.utils.ActivityResultRegistry;
import com.google.firebase.FirebaseApp;
import com.twilio.conversations.ConversationsService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * RobolectricTestRunner that brings the app up as Android installs and starts it:
 * <ul>
 * <li>the install-time (normal) permissions the manifest asks for are granted (Segment's
 * Analytics.Builder in MainApplication.onCreate requires INTERNET); Robolectric grants none;</li>
 * <li>the manifest's ContentProviders (ExceptionProvider, FirebaseInitProvider, androidx.startup
 * InitializationProvider) are installed before Application.onCreate. Robolectric 4.18.1 has the
 * code (AndroidTestEnvironment.installContentProviders) but the flag is off and nothing public
 * turns it on (robolectric issue #8461).</li>
 * <li>bindService to one of the app's declared services binds the real service.</li>
 * </ul>
 * To grant before onCreate, the application is created lazily, then created here. The stand-in
 * server (com.gartavex.standin) is loaded outside the sandboxes, so one server serves the JVM.
 */
public class ProvidersTestRunner extends RobolectricTestRunner {
    /**
     * Granted in Install.run before the application is created. Any permission not listed here
     * stays ungranted.
     */
    static final String[] INSTALL_TIME_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.VIBRATE};

    public ProvidersTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        // The system binds the app's own services (firebase-sessions binds SessionLifecycleService).
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /**
     * Called by name because the environment's setter is not reachable through Robolectric's
     * public API.
     */
    private static void setFlag(Sandbox sandbox, boolean on) throws Exception {
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, on);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.gartavex.standin").build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ((RobolectricFrameworkMethod) method).getConfiguration().map()
                .put(LazyApplication.LazyLoad.class, LazyApplication.LazyLoad.ON);
        // The finally turns the flag off, so other test classes using this sandbox do not install
        // providers.
        setFlag(sandbox, true); // the sandbox (and its environment) is shared with other test classes
        try {
            super.beforeTest(sandbox, method, bootstrappedMethod);
            // Loaded through the sandbox's loader, so Install acts on the sandbox's copies of the
            // app's statics.
            sandbox.getRobolectricClassLoader().loadClass(Install.class.getName())
                    .getMethod("run").invoke(null);
        } finally {
            setFlag(sandbox, false);
        }
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            // Resolved in the test method's loader, the sandbox's one. Screens close before
            // super.afterTest. The finally makes it run even when closing throws.
            bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(AppHarness.class.getName())
                    .getMethod("closeScreens").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    /**
     * Runs in the sandbox: lets go of the previous test's process-wide clients (the sandbox keeps
     * static state), grants the permissions, then creates the application in a process with
     * nothing started, as Android does (else the application's foreground observer would refresh
     * the previous test's work order while this test runs).
     */
    public static class Install {
        public static void run() {
            // Must come before getApplication, so the new application's foreground observer sees a
            // process with nothing started.
            nothingStarted();
            FirebaseApp.clearInstancesForTest();
            // Twilio's service starts empty and is the one the stand-in server (one per JVM) calls.
            ConversationsService.reset();
            // A new process's network monitor: no networks counted, nothing waiting, its own manager.
            ReflectionHelpers.setField(NetworkConnectivity.shared, "connectivityManager", null);
            ReflectionHelpers.setField(NetworkConnectivity.shared, "networkCount", 0);
            ReflectionHelpers.setField(NetworkConnectivity.shared, "waitingToConnect", new ArrayList<>());
            // A new process has no result listeners; the last test's screens registered theirs.
            ReflectionHelpers.setField(ActivityResultRegistry.shared, "listeners", new ArrayList<>());
            ReflectionHelpers.setField(ActivityResultRegistry.shared, "permListeners", new ArrayList<>());
            if (MainApplication.getApplication() != null && MainApplication.getAnalytics() != null) {
                // Shut down before the new application is created, because that application builds
                // a client with the same write key.
                MainApplication.getAnalytics().shutdown(); // its write key may be used once at a time
            }
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            ReflectionHelpers.callInstanceMethod(instrumentation, "grantPermissions",
                    ClassParameter.from(String[].class, INSTALL_TIME_PERMISSIONS));
            // With lazy load on, this call creates the application, after the grants.
            RuntimeEnvironment.getApplication();
        }

        /**
         * Android's process-wide counts with nothing started: earlier tests' activities (other
         * Applications of this sandbox) were never stopped, and the harness stops a screen below a
         * new one again when it finishes.
         */
        public static void nothingStarted() {
            Object owner = ProcessLifecycleOwner.get();
            LifecycleRegistry registry = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
            // Both counters at zero make the next activity start count as the first, which sends
            // ON_START again.
            ReflectionHelpers.setField(owner, "startedCounter", 0);
            ReflectionHelpers.setField(owner, "resumedCounter", 0);
            android.os.Handler handler = ReflectionHelpers.getField(owner, "handler");
            if (handler != null) {
                // A pause still queued from an earlier test would otherwise fire during this one.
                handler.removeCallbacks(ReflectionHelpers.<Runnable>getField(owner, "delayedPauseRunnable"));
            }
            if (registry.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            }
            // These flags match the state after ON_STOP, so the next start is not treated as a
            // return from pause.
            ReflectionHelpers.setField(owner, "pauseSent", true);
            ReflectionHelpers.setField(owner, "stopSent", true);
            // BaseActivity's static count and stack would otherwise carry the previous test's
            // screens.
            ReflectionHelpers.setStaticField(BaseActivity.class, "activityActiveCount", 0);
            ReflectionHelpers.<List<?>>getStaticField(BaseActivity.class, "appActivityStack").clear();
        }
    }
}
