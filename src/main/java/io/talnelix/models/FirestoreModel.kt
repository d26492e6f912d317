/*
 * Base that gives mapped records a document id set after mapping.
 */
package io.talnelix.models

open class FirestoreModel {
    /**
     * Reading it before withId runs throws.
     */
    lateinit var id: String

    fun <T : FirestoreModel> withId(id: String) : T {
        this.id = id
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
