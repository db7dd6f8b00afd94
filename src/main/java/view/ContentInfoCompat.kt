package view

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

/** Builds a ContentInfo: androidx.core's ContentInfoCompat.BuilderCompat. */
interface ContentBuilder {
    fun setFlags(flags: Int)
    fun setExtras(extras: Bundle?)
    fun setLinkUri(uri: Uri?)
    fun build(): ContentData
}

/** The parts of a ContentInfo: androidx.core's ContentInfoCompat.Compat. */
interface ContentCompat {
    fun getClip(): ClipData
    fun getLinkUri(): Uri?
    fun getSource(): Int
    fun getExtras(): Bundle?
    fun getContentInfo(): ContentInfo
    fun getFlags(): Int
}

/** A received piece of content (ContentInfoCompat), read through its compat. */
class ContentData(val compat: ContentCompat)
