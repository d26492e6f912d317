// Stand-in for FirebaseUI's FirebaseImageLoader (com.firebase.ui.storage.images), which no
// reachable registry serves: a Glide 3 model loader that hands Glide the bytes that the storage
// stand-in holds at a reference's path, and fails for a path that holds nothing.
package com.firebase.ui.storage.images

import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.stream.StreamModelLoader
import com.google.firebase.storage.StorageReference
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class FirebaseImageLoader : StreamModelLoader<StorageReference> {

    override fun getResourceFetcher(model: StorageReference, width: Int, height: Int): DataFetcher<InputStream> =
            object : DataFetcher<InputStream> {
                override fun loadData(priority: Priority): InputStream =
                        ByteArrayInputStream(model.bytes ?: throw FileNotFoundException(model.path))

                override fun cleanup() {}

                override fun getId(): String = model.path

                override fun cancel() {}
            }
}
