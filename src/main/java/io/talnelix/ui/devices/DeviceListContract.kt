/*
 * Lets the presenter fill the campus, building and device lists or switch the view between
 * loading, picker and no-device states, and lets the view report a chosen device or a logout.
 */
package io.talnelix.ui.devices

import io.talnelix.models.Building
import io.talnelix.models.Campus
import io.talnelix.models.Device
import io.talnelix.ui.base.BasePresenter
import io.talnelix.ui.base.BaseView

interface DeviceListContract {
  interface Presenter : BasePresenter<View> {
    fun selectDevice(device: Device)
    fun logout()
  }
  interface View : BaseView {
    fun updateDeviceList(campuses: List<Campus>, buildings: List<Building>, devices: List<Device>)
    fun showErrorNoMoreDevices()
    fun showSpinner()
    fun showLoading()
  }
}
