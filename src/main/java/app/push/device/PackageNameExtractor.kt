/*
 * A function object that returns a PackageInfo's package name, usable wherever a (PackageInfo) ->
 * String? is expected.
 */
package app.push.device

import android.content.pm.PackageInfo

internal object PackageNameExtractor : (PackageInfo) -> String? {
    override fun invoke(packageInfo: PackageInfo): String? {
        return packageInfo.packageName
    }
}
