/*
 * Maps a file extension to a drawable icon; the match is exact and case-sensitive, so "PDF" or
 * "jpeg" get the generic image icon.
 */
package com.norvofen.arabits.base.utils

import com.norvofen.arabits.R

class AttachmentFileHelper {

    companion object {

        val PICKFILE_RESULT_CODE = 1001

        fun getExtResources(ext: String): Int {
            return when (ext) {
                "pdf" -> R.drawable.ic_pdf
                "png" -> R.drawable.ic_png
                "doc" -> R.drawable.ic_doc
                "jpg" -> R.drawable.ic_jpg
                else -> R.drawable.ic_image
            }
        }
    }

}
