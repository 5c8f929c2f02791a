package io.github.quatetix.passwords.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Example of the browser's part (io.github.quatetix.browser, a host program not rebuilt here): it
 * is installed with the app's signature, starts the credential picker for result with an origin
 * and a nonce, and reads the result.
 */
object BrowserExample {
    const val BROWSER = "io.github.quatetix.browser"
    private val signature = Signature("0a1b2c3d4e5f")

    fun install(name: String = BROWSER, signedAs: Signature = signature) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(signature)
        packages.installPackage(PackageInfo().apply { packageName = name; signatures = arrayOf(signedAs) })
    }

    fun startPicker(origin: String, nonce: String, caller: String = BROWSER): ActivityController<CredentialPickerActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), CredentialPickerActivity::class.java)
            .putExtra("origin", origin)
            .putExtra("nonce", nonce)
        val controller = Robolectric.buildActivity(CredentialPickerActivity::class.java, intent)
        shadowOf(controller.get()).setCallingActivity(ComponentName(caller, "$caller.BrowserActivity"))
        return controller.setup()
    }

    fun result(picker: CredentialPickerActivity): Pair<Int, Intent?> = shadowOf(picker).resultCode to shadowOf(picker).resultIntent
}
