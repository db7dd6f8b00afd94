/*
 * Thin wrappers over the platform ContentInfo.Builder: a builder is made from clip data and a
 * source or copied from a ContentInfo, and three setters pass flags, extras and a link URI
 * straight through.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo

/** ContentInfo.Builder helpers (API 31 and up) behind TaggedHolder's content kinds. */
object ClipHelper {
    fun wrap(data: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(data, source)

    /**
     * check throws IllegalStateException with this message when SDK_INT is under 31.
     */
    fun verifyApi() = check(Build.VERSION.SDK_INT >= 31) { "ContentInfo needs API 31" }

    fun builderFrom(info: ContentInfo): ContentInfo.Builder = ContentInfo.Builder(info)

    fun setFlags(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    fun setExtras(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }

    fun setLinkUri(builder: ContentInfo.Builder, uri: Uri?) {
        builder.setLinkUri(uri)
    }
}
