/*
 * Installs one launcher app for each package named in the apps system property into a Robolectric
 * package manager. It then prints what the three module functions return: the app list, each
 * package's info, and the length and start of each icon string.
 */
package uts.sdk.modules.getapp

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The host's part: hands the module an Activity, puts the apps named by -Dapps on the device and calls the three functions.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.activity = activity
        val packageNames = System.getProperty("apps", "com.example.notes").split(",")
        // The label is the package's last segment with its first letter capitalized, and the index
        // n sets the versions, so com.example.notes at n=0 gets Notes, 1.0 and code 1.
        packageNames.forEachIndexed { n, packageName ->
            installLauncherApp(activity, packageName, packageName.substringAfterLast('.').replaceFirstChar { it.uppercase() },
                "1.$n", n + 1L)
        }
        for (app in getInstalledAppsByJs()) println("app: " + app.appName + " " + app.packageName)
        for (packageName in packageNames) {
            println("info: " + packageName + " " + getAppInfoByJs(packageName))
            val icon = getAppIconByJs(packageName)
            println("icon: " + packageName + " " + icon.length + " chars, " + icon.take(24) + "...")
        }
    }
}
