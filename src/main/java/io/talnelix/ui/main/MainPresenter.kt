/*
 * Connects the device's screen to Firestore and an RSS feed. Snapshot listeners on the
 * organization, campus alert and device documents copy their data into Preferences. A Preferences
 * listener then turns device and alert changes into view calls and status writes on the device
 * document. attach needs a signed-in user and a stored device, because the document getters
 * dereference both. detach removes the listeners and stops the two executors: a 5-second feed
 * poller and a 10-second checker that escalates from a warning to a reboot when device writes stay
 * pending while the network is up.
 */
package io.talnelix.ui.main

import com.facebook.network.connectionclass.DeviceBandwidthSampler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import io.talnelix.models.Alert
import io.talnelix.models.AlertDoc
import io.talnelix.models.Device
import io.talnelix.models.Organization
import io.talnelix.persist.Preferences
import io.talnelix.readers.RssReader
import io.talnelix.util.DeviceStatus
import io.talnelix.util.NetworkUtils
import io.talnelix.util.TelemetryUtils
import io.talnelix.util.ThreadHelper
import org.mcsoxford.rss.RSSItem
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * As an object, its listeners, executors and view reference live for the whole process, so every
 * attach must be paired with a detach.
 */
object MainPresenter : MainContract.Presenter {

    private val reader = RssReader()
    private var deviceListener: ListenerRegistration? = null
    private var alertListener: ListenerRegistration? = null
    private var orgListener: ListenerRegistration? = null
    /**
     * Feed poller; null means not started, and handleAlertChange checks this before calling
     * monitorFeed.
     */
    private var pollingExecutor: ScheduledExecutorService? = null
    internal var view: MainContract.View? = null

    internal val auth: FirebaseAuth = FirebaseAuth.getInstance()

    // State for detecting device writes that stay pending while online.
    private var pendingWritesPollingExecutor: ScheduledExecutorService? = null
    /**
     * Set from the device snapshot metadata in handleDeviceChange and read from the checker thread
     * in checkPendingWrites.
     */
    private var pendingWrites: Boolean = false
    /**
     * Counts checker ticks while writes are pending and the network is up; reset only by a
     * snapshot without pending writes.
     */
    private var pendingWritesCounter: Int = 0

    private fun getFirestore() : FirebaseFirestore {
        return FirebaseFirestore.getInstance()
    }

    private fun getOrg() : DocumentReference {
        // Throws if no user is signed in; the org document id is the signed-in user's uid.
        return getFirestore().collection("orgs").document(auth.currentUser!!.uid)
    }

    internal fun getAlert() : DocumentReference {
        // Throws if no device is stored; the path depends on the stored device's campus, so a
        // campus change needs a new listener via changeAlertListener.
        return getOrg().collection("campuses").document(Preferences.device!!.campus).collection("data").document("alert")
    }

    internal fun getDevice() : DocumentReference {
        return getOrg().collection("devices").document(Preferences.device!!.id)
    }

    init {

        // Registered once, on first use of the object; it reacts to the DEVICE and ALERT values
        // that the snapshot handlers store.
        Preferences.registerListener { sharedPreferences, key ->
            when (key) {
                "DEVICE" -> {
                    Preferences.device.let {
                        if (it == null) {
                            // Reached after evaluateDeviceState clears the device on OFFLINE,
                            // which sends the screen back to setup.
                            view?.showSetup()
                        } else {
                            evaluateDevice(it)
                        }
                    }
                }
                "ALERT" -> {
                    // A missing or inactive alert writes ONLINE; an active one writes ALERT_NATIVE
                    // and shows it, falling back to an error message if it became null meanwhile.
                    if (Preferences.alert?.isActive() != true) {
                        getDevice().update("status", DeviceStatus.ONLINE.status)
                    } else {
                        getDevice().update("status", DeviceStatus.ALERT_NATIVE.status)
                        view?.showAlert(Preferences.alert ?: Alert("Talnelix Alert", "Error receiving alert!", Date()))
                    }
                }
            }
        }

    }

    override fun attach(view: MainContract.View) {

        this.view = view

        val device = Preferences.device

        // With either one missing, only setup is shown; no listeners or checker are started.
        if (auth.currentUser == null || device == null) {
            view.showSetup()
        } else {
            // Update telemetry in the background.
            val telemetryUpdateThread = Thread( TelemetryUtils::updateTelemetry )
            telemetryUpdateThread.start()

            // Listeners are attached before the first evaluation, so later device changes reach
            // evaluateDevice through Preferences.
            registerListeners()
            evaluateDevice(device)

            // Periodically check for Firestore writes stuck pending.
            pendingWritesPollingExecutor = Executors.newSingleThreadScheduledExecutor()
            // First check runs immediately, then every 10 seconds on its own thread.
            pendingWritesPollingExecutor?.scheduleAtFixedRate(this::checkPendingWrites, 0, 10, TimeUnit.SECONDS)
        }
    }

    override fun detach() {
        removeListeners()
        this.view = null
        // shutdown stops further runs but lets a poll already in progress finish.
        if( this.pollingExecutor != null ) pollingExecutor?.shutdown()
        pollingExecutor = null

        if( pendingWritesPollingExecutor != null ) pendingWritesPollingExecutor?.shutdown()
        pendingWritesPollingExecutor = null
    }

    override fun monitorFeed() {
        pollingExecutor = Executors.newSingleThreadScheduledExecutor()
        // Polls immediately, then every 5 seconds.
        pollingExecutor?.scheduleAtFixedRate(this::poll, 0, 5, TimeUnit.SECONDS)
    }

    override fun logout() {
        // Sign-out waits for the OFFLINE write to succeed; if it fails the user stays signed in.
        getDevice().update("status", DeviceStatus.OFFLINE.status).addOnSuccessListener {
            auth.signOut()
        }
    }

    override fun changeDevice() {
        // The OFFLINE status returns through the device snapshot, and evaluateDeviceState then
        // drops the listeners and clears the stored device.
        getDevice().update("status", DeviceStatus.OFFLINE.status)
    }

    private fun registerListeners() {
        orgListener = getOrg().addSnapshotListener(this::handleOrgChange)
        alertListener = getAlert().addSnapshotListener(this::handleAlertChange)
        // INCLUDE makes snapshots fire when only the pending-write state changes, which keeps the
        // pendingWrites flag current.
        deviceListener = getDevice().addSnapshotListener(MetadataChanges.INCLUDE, this::handleDeviceChange)
    }

    private fun removeListeners() {
        orgListener?.remove()
        orgListener = null
        alertListener?.remove()
        alertListener = null
        deviceListener?.remove()
        deviceListener = null
    }

    private fun handleOrgChange(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        if (error != null) {
            error.printStackTrace()
        } else if (value != null) {
            val org = value.toObject(Organization::class.java)
            // A missing document gives null, which is stored as is.
            Preferences.organization = org
        }
    }

    /**
     * The order matters: the new device is stored before reattaching, because getAlert reads the
     * campus from Preferences.device.
     */
    private fun changeAlertListener(device: Device) {
        alertListener?.remove()
        alertListener = null
        Preferences.device = device
        alertListener = getAlert().addSnapshotListener(this::handleAlertChange)
    }

    private fun handleAlertChange(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        if (error != null) {
            error.printStackTrace()
        } else if (value != null) {
            // A missing document yields a default AlertDoc instead of skipping the update.
            val alertDoc = value.toObject(AlertDoc::class.java) ?: AlertDoc()
            reader.url = alertDoc.url
            Preferences.alert = alertDoc.alert

            // If the alert is broadcast but the device isn't showing the feed alert, or the alert isn't broadcast but the device still shows the feed alert, poll the feed right away.
            if ((alertDoc.broadcast && Preferences.device?.status != DeviceStatus.ALERT_FEED.status) || (!alertDoc.broadcast && Preferences.device?.status == DeviceStatus.ALERT_FEED.status)) {
                // poll loads the feed over the network, so it runs off the listener's thread.
                val pollThread = Thread (this::poll)
                pollThread.start()
            }

            if (pollingExecutor == null) {
                monitorFeed()
            }
        }
    }

    private fun handleDeviceChange(value: DocumentSnapshot?, error: FirebaseFirestoreException?) {
        if (error != null) {
            error.printStackTrace()
        } else if (value != null) {
            val device = value.toObject(Device::class.java)?.withId<Device>(value.id)
            // Example: stored campus "A" and snapshot campus "B" rebinds the alert listener; an
            // empty or null snapshot campus only stores the device, leaving the listener on "A".
            if (device?.campus != Preferences.device?.campus && (device?.campus?.length ?: 0) > 0) {
                changeAlertListener(device!!)
            } else {
                Preferences.device = device
            }
            // handleDeviceAction clears the action field, so the next snapshot carries an empty
            // action and is not handled again.
            if ((device?.action?.length ?: 0) > 0) handleDeviceAction(device?.action!!)

            if( value.metadata.hasPendingWrites() ) {
                this.pendingWrites = true
            } else {
                this.pendingWrites = false
                this.pendingWritesCounter = 0
            }

        }
    }

    /**
     * Runs on the executor thread, but the counter is changed on the UI thread. Example: while
     * writes stay pending and the network is up, ticks 1–3 call showFirestoreAlert(false), ticks
     * 4–29 call showFirestoreAlert(), and from tick 30 (about 300 seconds) it calls reboot.
     */
    private fun checkPendingWrites() {
        try {
            if( this.pendingWrites && NetworkUtils.connectedToGoogle() ) {
                ThreadHelper.runOnUIThread {
                    this@MainPresenter.pendingWritesCounter++
                    if( this@MainPresenter.pendingWritesCounter <= 3 ) this@MainPresenter.view?.showFirestoreAlert(false)
                    else if( this@MainPresenter.pendingWritesCounter >= 30 ) this@MainPresenter.view?.reboot()
                    else this@MainPresenter.view?.showFirestoreAlert() }
            }
        } catch( e: Exception ) { e.printStackTrace() }
    }

    private fun handleDeviceAction(action: String) {
        // Matching ignores case; unrecognized actions do nothing here but are still cleared below.
        when (action.toLowerCase()) {
            "lock" -> {
                // Writes only when the policy differs, avoiding a redundant snapshot round trip.
                if (Preferences.device?.policy != "locked") getDevice().update("policy", "locked")
            }
            "unlock" -> {
                if (Preferences.device?.policy != "unlocked") getDevice().update("policy", "unlocked")
            }
            "test" -> {
                // A test starts only from ONLINE and stops only from ALERT_TEST, so an active feed
                // or native alert is never overwritten.
                if (Preferences.device?.status == DeviceStatus.ONLINE.status) getDevice().update("status", DeviceStatus.ALERT_TEST.status)
            }
            "stoptest" -> {
                if (Preferences.device?.status == DeviceStatus.ALERT_TEST.status) getDevice().update("status", DeviceStatus.ONLINE.status)
            }
            "telemetry" -> {
                val thread = Thread( TelemetryUtils::updateTelemetry )
                thread.start()
            }
        }
        // Cleared for every action, so the same action is not handled again on later snapshots.
        getDevice().update("action", "")
    }

    internal fun poll() {
        try {
            DeviceBandwidthSampler.getInstance().startSampling()
            reader.load()
            DeviceBandwidthSampler.getInstance().stopSampling()
            // Read after the load, so the decision uses the status stored at that moment.
            val lastStatus = Preferences.device?.status
            val newAlert = reader.getFirstAlert()?.toAlert()
            if (newAlert != null) {
                // A native alert takes precedence. Otherwise the first feed hit writes ALERT_FEED
                // and is shown through the snapshot and Preferences path; later hits while already
                // ALERT_FEED show the fresh item directly.
                if (lastStatus != DeviceStatus.ALERT_NATIVE.status) {
                    if (lastStatus != DeviceStatus.ALERT_FEED.status) getDevice().update("status", DeviceStatus.ALERT_FEED.status)
                    else view?.showAlert(newAlert)
                }
                // If the alert is not set to broadcast, set it to broadcast.
                getAlert().get().addOnSuccessListener {
                    val doc = it.toObject(AlertDoc::class.java)
                    // Read before writing, so the broadcast flag is written only when it would
                    // change.
                    if (doc != null && !doc.broadcast) getAlert().update("broadcast", true)
                }
            } else {
                // An empty feed returns only ALERT_FEED to ONLINE; test and native statuses are
                // left alone.
                if (lastStatus == DeviceStatus.ALERT_FEED.status) getDevice().update("status", DeviceStatus.ONLINE.status)
                // If the alert is set to broadcast, set it to not broadcast.
                getAlert().get().addOnSuccessListener {
                    val doc = it.toObject(AlertDoc::class.java)
                    if (doc != null && doc.broadcast) getAlert().update("broadcast", false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including a getter throwing for a missing user or device, shows the RSS
            // error on the UI thread.
            ThreadHelper.runOnUIThread(ShowErrorRss)
        }
    }

    override fun disableInteractivity() {
        // Guards the getter, which would throw without a user or a stored device.
        if (auth.currentUser != null && Preferences.device != null) {
            getDevice().update("policy", "locked")
        }
    }

    internal fun evaluateDevice(device: Device) {
        // Policy is applied first, then the status decides which screen is shown.
        evaluateDevicePolicy(device.policy)
        evaluateDeviceState(DeviceStatus.fromString(device.status))
    }

    private fun evaluateDevicePolicy(policy: String) {
        when (policy) {
            "locked" -> view?.disableInteractivity()
            "unlocked" -> view?.enableInteractivity()
        }
    }

    private fun evaluateDeviceState(state: DeviceStatus) {
        when (state) {
            DeviceStatus.OFFLINE -> {
                // The device is given up: its later snapshots (such as the telemetry clearing
                // below) must not store it again.
                removeListeners()
                // Clear persisted telemetry on logout
                TelemetryUtils.clearTelemetry()
                // Storing null fires the Preferences listener, which shows setup.
                Preferences.device = null
            }
            DeviceStatus.ONLINE -> view?.showClock()
            DeviceStatus.ALERT_TEST -> view?.showAlert(Alert("Test Alert", "This device has been issued a talnelix test alert.", Date()))
            // Falls back to a fixed message when the last loaded feed has no item.
            DeviceStatus.ALERT_FEED -> view?.showAlert(reader.getFirstAlert()?.toAlert() ?: Alert("Feed Alert", "Error receiving alert!", Date()))
            DeviceStatus.ALERT_NATIVE -> view?.showAlert(Preferences.alert ?: Alert("Talnelix Alert", "Error receiving alert!", Date()))
        }
    }

    /**
     * Copies the item's title, description and publication date into an Alert.
     */
    private fun RSSItem.toAlert() : Alert {
        return Alert(title, description, pubDate)
    }
}
