/*
 * Fakes the host's installed apps with Robolectric package-manager shadows and checks the module's
 * three functions against them. installLauncherApp, which Example also uses, registers a package
 * and its launcher activities. Before each test, a fresh Activity is handed to UTSAndroid; the
 * test then installs apps and calls the function under test.
 */
package uts.sdk.modules.getapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.util.Base64

// Puts a launcher app on the device, as the host's package manager would list it.
fun installLauncherApp(activity: Activity, packageName: String, label: String, versionName: String = "1.0",
                       longVersionCode: Long = 1, flags: Int = 0, launchers: Int = 1) {
    val app = ApplicationInfo()
    app.packageName = packageName
    app.nonLocalizedLabel = label
    app.flags = flags
    val info = PackageInfo()
    info.packageName = packageName
    info.versionName = versionName
    // Setting the long code also sets versionCode to its low 32 bits, so 0x1_0000_0005
    // (4294967301) reads back as versionCode 5.
    info.longVersionCode = longVersionCode
    info.applicationInfo = app
    val packageManager = shadowOf(activity.packageManager)
    packageManager.installPackage(info)
    val filter = IntentFilter(Intent.ACTION_MAIN)
    filter.addCategory(Intent.CATEGORY_LAUNCHER)
    // Main1 to MainN each answer MAIN with LAUNCHER, so launchers = 2 makes the package match
    // twice in a launcher query.
    for (n in 1..launchers) {
        val component = ComponentName(packageName, "$packageName.Main$n")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, filter)
    }
}

@RunWith(RobolectricTestRunner::class)
class GetAppTest {
    private lateinit var activity: Activity

    @Before
    fun handActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.activity = activity
    }

    @Test
    fun listsEachLauncherAppOnce() {
        // Two launcher activities for one package must still give a single list entry.
        installLauncherApp(activity, "com.example.notes", "Notes", launchers = 2)
        installLauncherApp(activity, "com.example.maps", "Maps")

        val apps = getInstalledAppsByJs().map { it.appName + "/" + it.packageName }.sorted()

        assertEquals(listOf("Maps/com.example.maps", "Notes/com.example.notes"), apps)
    }

    @Test
    fun appInfoGivesVersionsAndSystemFlag() {
        installLauncherApp(activity, "com.example.sys", "Sys", "2.1", 0x1_0000_0005, ApplicationInfo.FLAG_SYSTEM)
        // FLAG_INSTALLED without FLAG_SYSTEM must give isSystemApp false.
        installLauncherApp(activity, "com.example.user", "User", flags = ApplicationInfo.FLAG_INSTALLED)

        assertEquals("""{"versionName":"2.1","versionCode":5,"longVersionCode":4294967301,"isSystemApp":true}""",
            getAppInfoByJs("com.example.sys"))
        assertEquals("""{"versionName":"1.0","versionCode":1,"longVersionCode":1,"isSystemApp":false}""",
            getAppInfoByJs("com.example.user"))
        // An unknown package gives empty and zero fields rather than failing.
        assertEquals("""{"versionName":"","versionCode":0,"longVersionCode":0,"isSystemApp":false}""",
            getAppInfoByJs("com.example.missing"))
    }

    @Test
    fun iconIsOneLinePngAndOnlySuccessIsCached() {
        installLauncherApp(activity, "com.example.icon", "Icon")
        val icon = getAppIconByJs("com.example.icon")
        // Java's basic Base64 decoder rejects line breaks, so this decode only succeeds if the
        // icon is one unwrapped line.
        val png = ByteBuffer.wrap(Base64.getDecoder().decode(icon))
        assertEquals(0x89504E47.toInt(), png.getInt(0))
        // ByteBuffer reads big-endian, as PNG stores its numbers, and the IHDR width and height
        // sit at byte offsets 16 and 20, so the icon must be 96 by 96.
        assertEquals(listOf(96, 96), listOf(png.getInt(16), png.getInt(20)))

        shadowOf(activity.packageManager).removePackage("com.example.icon")
        // The same string still comes back after the package is removed, so the first result was
        // cached.
        assertEquals(icon, getAppIconByJs("com.example.icon"))

        assertEquals("", getAppIconByJs("com.example.later"))
        installLauncherApp(activity, "com.example.later", "Later")
        // The earlier empty result for the missing package was not cached, so installing the
        // package later yields an icon.
        assertNotEquals("", getAppIconByJs("com.example.later"))
    }
}
