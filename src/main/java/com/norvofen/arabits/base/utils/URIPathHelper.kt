/*
 * Turns a picker Uri into a filesystem path string, or null. Document Uris are handled by
 * authority: primary external storage maps to a path under the storage root, and downloads map to
 * the Download folder plus the given name. Media documents are looked up in MediaStore by id.
 * Other content Uris are queried directly, file Uris return their path, and anything else yields
 * null. getDataColumn performs every lookup by reading the "_data" column of the first row.
 */
package com.norvofen.arabits.base.utils

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

class URIPathHelper {
   fun getPath(context: Context, uri: Uri, name: String): String? {
      // check here to KITKAT or new version
      val isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

      // DocumentProvider
      if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
         // ExternalStorageProvider
         if (isExternalStorageDocument(uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            // A document id such as "primary:DCIM/a.jpg" splits into ["primary", "DCIM/a.jpg"],
            // giving <root>/DCIM/a.jpg; non-primary volumes fall through to return null.
            val split = docId.split(":".toRegex()).toTypedArray()
            val type = split[0]
            if ("primary".equals(type, ignoreCase = true)) {
               // The path in the id is relative to the root of primary external storage.
               return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
            }
         } else if (isDownloadsDocument(uri)) {
            // The id is not used here; the path is built only from the caller's name, so it is
            // right only if the file sits directly in Download.
            return Environment.getExternalStorageDirectory().toString() + "/Download/" + name
         }
         // MediaProvider
         else if (isMediaDocument(uri)) {
            val docId: String = DocumentsContract.getDocumentId(uri)
            // An id such as "image:42" gives type "image" and row id "42"; an unrecognised type
            // keeps the Images table.
            val split = docId.split(":".toRegex()).toTypedArray()
            val type = split[0]
            var contentUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            if ("image" == type) {
               contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if ("video" == type) {
               contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if ("audio" == type) {
               contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
            val selection = "_id=?"
            val selectionArgs = arrayOf(split[1])
            return getDataColumn(context, contentUri, selection, selectionArgs)
         }
      } else if ("content".equals(uri.scheme, ignoreCase = true)) {
         return getDataColumn(context, uri, null, null)
      } else if ("file".equals(uri.scheme, ignoreCase = true)) {
         return uri.path
      }
      return null
   }

   fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
      var cursor: Cursor? = null
      val column = "_data"
      val projection = arrayOf(column)
      try {
         // Queries only the "_data" column; a null cursor, an empty result or any exception leads
         // to returning null, and the finally block closes the cursor on every path.
         cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)
         if (cursor != null && cursor.moveToFirst()) {
            val index: Int = cursor.getColumnIndexOrThrow(column)
            return cursor.getString(index)
         }
      } catch (e: Exception) {
      } finally {
         if (cursor != null)
            cursor.close()
      }
      return null
   }

   /**
    * @param uri The Uri to check.
    * @return Whether the Uri authority is ExternalStorageProvider.
    */
   fun isExternalStorageDocument(uri: Uri): Boolean {
      // Exact, case-sensitive comparison of the authority string.
      return "com.android.externalstorage.documents" == uri.authority
   }

   /**
    * @param uri The Uri to check.
    * @return Whether the Uri authority is DownloadsProvider.
    */
   fun isDownloadsDocument(uri: Uri): Boolean {
      return "com.android.providers.downloads.documents" == uri.authority
   }

   /**
    * @param uri The Uri to check.
    * @return Whether the Uri authority is MediaProvider.
    */
   fun isMediaDocument(uri: Uri): Boolean {
      return "com.android.providers.media.documents" == uri.authority
   }
}
