/*
 * Single shared presenter that keeps the clock view in step with stored preferences. A listener
 * registered once, on first use of the object, re-pushes the device name on a DEVICE change, and
 * the organisation name and theme on an ORGANIZATION change.
 */
package io.talnelix.ui.clock

import io.talnelix.persist.Preferences

object ClockPresenter : ClockContract.Presenter {
  private var view: ClockContract.View? = null

  init {
    Preferences.registerListener { _, key ->
      when(key) {
        "DEVICE" -> {
          view?.setDeviceName(Preferences.device?.name)
        }
        "ORGANIZATION" -> {
          view?.setOrgName(Preferences.organization?.displayName)
          view?.setTheme(Preferences.organization?.theme)
        }
      }
    }
  }

  override fun attach(view: ClockContract.View) {
    this.view = view
    view.setDeviceName(Preferences.device?.name)
    view.setOrgName(Preferences.organization?.displayName)
    view.setTheme(Preferences.organization?.theme)
  }

  override fun detach() {
    // The listener stays registered; with no view attached, its updates are dropped.
    view = null
  }
}
