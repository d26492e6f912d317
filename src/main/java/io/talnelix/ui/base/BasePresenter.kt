/*
 * Presenter contract: attach a view of type T, later detach it.
 */
package io.talnelix.ui.base

interface BasePresenter<in T> {
  fun attach(view: T)
  fun detach()
}
