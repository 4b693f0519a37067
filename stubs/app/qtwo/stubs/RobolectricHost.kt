/*
 * Test host, not part of the app: a Robolectric runner that starts the real QtwoApp the way a
 * device starts a fresh process. Robolectric 4.18.1 does not, by default, create the manifest's
 * content providers before Application.onCreate; Android does, and the app relies on three of them
 * (androidx.startup for ProcessLifecycleOwner, the compose resources' context provider, Firebase's
 * init provider). Robolectric has that step built in behind AndroidTestEnvironment's
 * setInstallContentProviders; this runner turns it on. Before each application starts it also
 * installs the Keystore stand-in and drops what the previous test's application left in
 * process-wide singletons (FirebaseApp instances, androidx.startup's record of what it ran,
 * ProcessLifecycleOwner's state), since Robolectric builds a new Application for every test in
 * the same JVM, where a device would start a new process.
 * Use: @RunWith(RobolectricHost::class) on a test class, in place of RobolectricTestRunner.
 */
package app.qtwo.stubs

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.google.firebase.FirebaseApp
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

class RobolectricHost(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        // The environment lives in the sandbox's class loader: reach its switch by reflection.
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        // Android classes must be the sandbox's own, so the fresh-process step runs there.
        sandbox.bootstrappedClass<Any>(FreshProcess::class.java).getMethod("prepare").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** Runs inside the sandbox just before the test's application is created. */
object FreshProcess {
    @JvmStatic
    fun prepare() {
        AndroidKeyStoreStandIn.install()
        FirebaseApp.clearInstancesForTest()
        // Forget the initializers run for the previous application, so androidx.startup runs
        // them again for this one, and give the process lifecycle its first-start state again
        // (a new registry without the old application's observers, counters at zero), so
        // ProcessLifecycleOwner follows this application as it would in a new process.
        field(AppInitializer::class.java, "sInstance").set(null, null)
        val owner = ProcessLifecycleOwner.get() as ProcessLifecycleOwner
        field(ProcessLifecycleOwner::class.java, "registry").set(owner, LifecycleRegistry(owner))
        for (name in listOf("startedCounter", "resumedCounter")) field(ProcessLifecycleOwner::class.java, name).setInt(owner, 0)
        for (name in listOf("pauseSent", "stopSent")) field(ProcessLifecycleOwner::class.java, name).setBoolean(owner, true)
    }

    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }
}
