/*
 * Lets the user pick a device through three chained dropdowns: campus, then building, then device.
 * The presenter hands over all campuses, buildings and devices at once. Selecting a campus filters
 * the buildings to those whose ids its map holds, and selecting a building filters the devices to
 * those carrying its id. The fragment attaches on resume, after its listeners are in place, and
 * detaches on pause. The show methods toggle which one of the progress bar, the picker or the
 * error text is visible.
 */
package io.talnelix.ui.devices

import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import io.talnelix.R
import io.talnelix.models.Building
import io.talnelix.models.Campus
import io.talnelix.models.Device

class DeviceListFragment : Fragment(), AdapterView.OnItemSelectedListener, DeviceListContract.View {
  private val TAG = DeviceListFragment::class.java.simpleName
  /**
   * Full lists from the presenter, kept unfiltered so that each new selection can filter them
   * again.
   */
  private var campuses: List<Campus> = mutableListOf()
  private var buildings: List<Building> = mutableListOf()
  private var devices: List<Device> = mutableListOf()

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater!!.inflate(R.layout.fragment_device_list, container, false)

  override fun onStart() {
    super.onStart()
    // Set the color to white
    view!!.findViewById<ProgressBar>(R.id.loading)
      .indeterminateDrawable.setColorFilter(
      ContextCompat.getColor(context!!, R.color.white),
      PorterDuff.Mode.SRC_IN)
  }

  override fun onResume() {
    super.onResume()
    // Listeners go in before attach, so the selections caused by the presenter's first update
    // cascade through the dropdowns.
    view!!.findViewById<Spinner>(R.id.campus).onItemSelectedListener = this
    view!!.findViewById<Spinner>(R.id.building).onItemSelectedListener = this
    view!!.findViewById<Spinner>(R.id.device).onItemSelectedListener = this
    view!!.findViewById<Button>(R.id.select_device_button).setOnClickListener {
      // An empty device list has no selection, and then there is nothing to select.
      val device = view!!.findViewById<Spinner>(R.id.device).selectedItem as? Device ?: return@setOnClickListener
      DeviceListPresenter.selectDevice(device)
    }
    DeviceListPresenter.attach(this)
  }

  override fun onPause() {
    super.onPause()
    DeviceListPresenter.detach()
  }

  override fun showErrorNoMoreDevices() {
    view!!.findViewById<ProgressBar>(R.id.loading)
      .visibility = View.GONE
    view!!.findViewById<android.widget.ScrollView>(R.id.spinner_layout)
      .visibility = View.GONE
    view!!.findViewById<TextView>(R.id.error_no_device)
      .visibility = View.VISIBLE
  }

  override fun showSpinner() {
    view!!.findViewById<TextView>(R.id.error_no_device)
      .visibility = View.GONE
    view!!.findViewById<ProgressBar>(R.id.loading)
      .visibility = View.GONE
    view!!.findViewById<android.widget.ScrollView>(R.id.spinner_layout)
      .visibility = View.VISIBLE
  }

  override fun showLoading() {
    view!!.findViewById<TextView>(R.id.error_no_device)
      .visibility = View.GONE
    view!!.findViewById<android.widget.ScrollView>(R.id.spinner_layout)
      .visibility = View.GONE
    view!!.findViewById<ProgressBar>(R.id.loading)
      .visibility = View.VISIBLE
  }

  override fun updateDeviceList(campuses: List<Campus>, buildings: List<Building>, devices: List<Device>) {
    this.campuses = campuses
    this.buildings = buildings
    this.devices = devices
    // Only the campus dropdown is rebuilt here; buildings and devices follow from the selection
    // callbacks in onItemSelected.
    updateCampuses()
  }

  private fun updateCampuses() {
    val spinner = view!!.findViewById<Spinner>(R.id.campus)
    buildDropdown(spinner, campuses)
  }

  private fun updateBuildings() {
    val spinner = view!!.findViewById<Spinner>(R.id.building)
    // Example: a campus whose buildings map has keys b1 and b3 keeps b1 and b3 out of buildings
    // b1, b2 and b3.
    val buildings = buildings.filter { building ->
      (view!!.findViewById<Spinner>(R.id.campus).selectedItem as Campus).buildings.containsKey(building.id)
    }
    buildDropdown(spinner, buildings)
    // An empty list selects nothing, so no building selection rebuilds the devices: empty them here.
    if (buildings.isEmpty()) buildDropdown(view!!.findViewById<Spinner>(R.id.device), emptyList<Device>())
  }

  private fun updateDevices() {
    val spinner = view!!.findViewById<Spinner>(R.id.device)
    // Example: with building b1 selected, only devices whose building field equals b1 remain. If
    // none match, the device dropdown is empty and the select button does nothing.
    val devices = devices.filter { it.building == (view!!.findViewById<Spinner>(R.id.building).selectedItem as Building).id }
    buildDropdown(spinner, devices)
  }

  private fun <T> buildDropdown(spinner: Spinner, objects: List<T>) {
    // ArrayAdapter labels each row with the item's toString, and a fresh adapter moves the
    // spinner's selection to the first item when there is one.
    spinner.adapter = ArrayAdapter(context!!, android.R.layout.simple_dropdown_item_1line, objects)
  }

  override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
    // Events from the device dropdown match neither branch and are ignored; the button reads its
    // selection instead.
    when(parent) {
      this.view!!.findViewById<Spinner>(R.id.building) -> updateDevices()
      this.view!!.findViewById<Spinner>(R.id.campus) -> updateBuildings()
    }
  }

  override fun onNothingSelected(parent: AdapterView<*>) {
    // Only logged; the filtered lists stay as they were.
    Log.d(TAG, "onNothingSelected")
  }

  /**
   * Delegates to the presenter, which handles the logout.
   */
  fun logout() {
    DeviceListPresenter.logout()
  }

  companion object {
    @JvmStatic
    fun newInstance() = DeviceListFragment()
  }
}
