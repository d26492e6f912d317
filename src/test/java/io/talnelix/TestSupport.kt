package io.talnelix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import io.talnelix.models.Device
import io.talnelix.persist.Preferences
import io.talnelix.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

const val PASSWORD = "correct horse"

/** Runs what the main looper has due, frames included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))

/** Runs the main looper until [condition] holds; the app's pollers work on their own threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun org(uid: String): DocumentReference = FirebaseFirestore.getInstance().collection("orgs").document(uid)

fun device(uid: String, id: String) = org(uid).collection("devices").document(id)

fun alertDoc(uid: String) = org(uid).collection("campuses").document("main").collection("data").document("alert")

/** The fragment that the main screen shows. */
fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.main_container)!!

fun fields(ref: DocumentReference): Map<*, *>? = ref.get().result!!.toObject(Map::class.java)

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/**
 * A new account whose org has one campus with a library (two devices, one of them online) and a
 * gym (one device); returns the account's uid.
 */
fun seedOrg(email: String, vararg theme: Pair<String, String>): String {
    val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD).result!!.user.uid
    org(uid).set(mapOf("displayName" to "Northfield College", "name" to "northfield", "theme" to mapOf(*theme)))
    org(uid).collection("campuses").document("main")
        .set(mapOf("displayName" to "Main campus", "buildings" to mapOf("lib" to "Library", "gym" to "Gym")))
    alertDoc(uid).set(mapOf("broadcast" to false))
    device(uid, "lobby").set(mapOf("name" to "Library lobby", "campus" to "main", "building" to "lib", "status" to "offline"))
    device(uid, "desk").set(mapOf("name" to "Library desk", "campus" to "main", "building" to "lib", "status" to "online"))
    device(uid, "door").set(mapOf("name" to "Gym door", "campus" to "main", "building" to "gym", "status" to "offline"))
    return uid
}

/** Starts the manifest's launcher activity, as the launcher does. */
fun launch(): ActivityController<out Activity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    idle()
    return controller
}

/** Starts the activity that [from] last started, pausing [from] (and ending it if it finished) as Android does. */
fun <T : Activity> follow(from: ActivityController<out Activity>, type: Class<T>): ActivityController<T> {
    val intent: Intent = shadowOf(from.get()).nextStartedActivity!!
    check(intent.component!!.className == type.name) { "${from.get().javaClass.simpleName} started ${intent.component}" }
    from.pause().stop()
    if (from.get().isFinishing) from.destroy()
    return Robolectric.buildActivity(type, intent).setup().also { idle() }
}

/**
 * Signed in on [uid]'s account with the online library desk stored, as the device list leaves it,
 * the launcher leads to the main screen.
 */
fun startMain(uid: String, email: String): ActivityController<MainActivity> {
    FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD)
    Preferences.device = device(uid, "desk").get().result!!.toObject(Device::class.java)!!.withId<Device>("desk")
    return follow(launch(), MainActivity::class.java)
}
