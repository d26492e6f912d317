/*
 * Keeps a device-picking view supplied with an organisation's campuses and its offline devices,
 * read live from Firestore. attach stores the view and starts two snapshot listeners. Each
 * listener replaces its cached list and calls buildViewData, which sends data to the view only
 * once both lists have arrived. Selecting a device stops listening, marks the device online, reads
 * it back and stores it in Preferences. detach and logout remove the listeners, but the cached
 * lists stay in this singleton between attaches.
 */
package io.talnelix.ui.devices

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot

import io.talnelix.models.Building
import io.talnelix.models.Campus
import io.talnelix.models.Device
import io.talnelix.models.FirestoreModel
import io.talnelix.persist.Preferences
import io.talnelix.util.DeviceStatus

object DeviceListPresenter : DeviceListContract.Presenter {
  
  private val auth = FirebaseAuth.getInstance()
  private val database: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
  
  // Firestore Listeners
  private var campusesListenerRegistration: ListenerRegistration? = null
  private var devicesListenerRegistration: ListenerRegistration? = null
  
  // Model
  private var campuses: List<Campus>? = null
  private var devices: List<Device>? = null
  
  private var view: DeviceListContract.View? = null
  
  /**
   * Built again on each access from the current user's uid; the !! throws if this is read while
   * nobody is signed in.
   */
  internal val orgDataRef: DocumentReference
    get() = database.collection("orgs").document(auth.currentUser!!.uid)
  
  override fun attach(view: DeviceListContract.View) {
    this.view = view
    addListeners()
  }
  
  private fun addListeners () {
    campusesListenerRegistration = orgDataRef
      .collection("campuses")
      .addSnapshotListener { snapshot, e -> handleCampusesChange(snapshot, e)}
    
    // The query matches only devices whose status is "offline", so a device set online drops out
    // of the next snapshot.
    devicesListenerRegistration = orgDataRef
      .collection("devices")
      .whereEqualTo("status", "offline")
      .addSnapshotListener { snapshot, e -> handleDevicesChange(snapshot, e)}
  }
  
  private fun removeListeners() {
    campusesListenerRegistration?.remove()
    campusesListenerRegistration = null
    
    devicesListenerRegistration?.remove()
    devicesListenerRegistration = null
  }
  
  override fun detach() {
    view = null
    // attach adds them again.
    removeListeners()
  }
  
  override fun logout() {
    removeListeners()
    auth.signOut()
  }
  
  /**
   * On error the trace is printed, the cached list keeps its previous value and the view is not
   * updated.
   */
  private fun handleCampusesChange(snapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
    if (exception != null) {
      exception.printStackTrace()
    } else if (snapshot != null) {
      campuses = with(snapshot) {
        map { it.toObject(Campus::class.java).withId(it.id) }
      }
      buildViewData()
    }
  }
  
  private fun handleDevicesChange(snapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
    if (exception != null) {
      exception.printStackTrace()
    } else if (snapshot != null) {
      devices = with(snapshot) {
        map { it.toObject(Device::class.java).withId(it.id) }
      }
      buildViewData()
    }
  }
  
  override fun selectDevice(device: Device) {
    view?.showLoading()
    // With the listeners gone, no snapshot can rebuild the list while the update and read-back are
    // in flight.
    removeListeners()
    orgDataRef
      .collection("devices")
      .document(device.id)
      .update("status", DeviceStatus.ONLINE.status)
      .addOnCompleteListener {
        // Runs once the update completes, whether or not it succeeded, and stores the document as
        // read back; when nothing is read back, the list is shown again.
        orgDataRef
          .collection("devices")
          .document(device.id)
          .get()
          .addOnCompleteListener { task ->
            val result = if (task.isSuccessful) task.result else null
            // Null when the read failed or the document does not exist, because Firestore's
            // toObject gives null for a missing document.
            val selectedDevice = result?.toObject(Device::class.java)?.withId<Device>(result.id)
            Preferences.device = selectedDevice
            // On success no listeners are added here, and they are not re-added if detach already
            // cleared the view.
            if (selectedDevice == null && view != null) addListeners()
          }
      }
  }
  
  private fun buildViewData(
    campuses: List<Campus>? = this.campuses,
    devices: List<Device>? = this.devices
  ) {
    // Until both snapshots have arrived at least once, nothing reaches the view.
    if (campuses != null && devices != null) {
      val unnamedBuilding = "Building not found"
      val campusesSet = HashSet<Campus?>()
      val buildingsSet = HashSet<Building>()
      val devicesSet = HashSet<Device>()
      devices.forEach { device ->
        // resolve campus
        val campusesMap = campuses.toMap()
        // Null when the device's campus id is not in the campus snapshot; that null enters
        // campusesSet and is filtered out before the view gets it.
        val deviceCampus = campusesMap[device.campus]
        
        // resolve building name
        val buildings = deviceCampus?.buildings
        // For example, a device with building "b2" whose campus has no "b2" entry becomes
        // Building("b2", "Building not found").
        val buildingName = buildings?.get(device.building) ?: unnamedBuilding
        val deviceBuilding = Building(id = device.building, name = buildingName)
        
        // add unique objects to collections
        campusesSet.add(deviceCampus) // add unique campus
        buildingsSet.add(deviceBuilding) // add unique building
        devicesSet.add(device) // add unique device
      }
      
      // Empty only when the snapshot holds no offline devices.
      if (devicesSet.isNotEmpty()) {
        view?.showSpinner()
        view?.updateDeviceList(ArrayList(campusesSet.filterNotNull()), ArrayList(buildingsSet), ArrayList(devicesSet))
      } else {
        view?.showErrorNoMoreDevices()
      }
    }
  }
  
  private inline fun <reified T : FirestoreModel> QuerySnapshot.toModels(): List<T> =
    map { it.toObject(T::class.java).withId(it.id) }
  
  /**
   * Keys each model by its id; if two models share an id, the later one wins.
   */
  private inline fun <T : FirestoreModel> List<T>.toMap(): Map<String, T> =
    map { it.id to it }.toMap()
}
