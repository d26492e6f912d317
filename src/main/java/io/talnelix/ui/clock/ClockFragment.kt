/*
 * Shows the clock screen and applies what ClockPresenter pushes into it: device and organisation
 * names and a colour theme. The fragment attaches itself on resume and detaches on pause, so the
 * setters are called only between those two points, while its view exists. Each theme colour is
 * parsed from a string with a colour resource as the fallback, and the logo is loaded from
 * Firebase Storage through Glide.
 */
package io.talnelix.ui.clock

import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.FirebaseStorage

import io.talnelix.R
import io.talnelix.models.Theme

class ClockFragment : Fragment(), ClockContract.View {

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater?.inflate(R.layout.fragment_clock, container, false)

  override fun onResume() {
    super.onResume()
    // Attaching at once pushes the current preferences into the view, so the screen is filled
    // before any change arrives.
    ClockPresenter.attach(this)
  }

  override fun onPause() {
    super.onPause()
    // After this, preference changes are no longer forwarded to this fragment.
    ClockPresenter.detach()
  }

  override fun setDeviceName(name: String?) {
    // A null name clears the field instead of leaving the previous text in place.
    view!!.findViewById<AppCompatTextView>(R.id.device_name).text = name ?: ""
  }

  override fun setOrgName(name: String?) {
    view!!.findViewById<AppCompatTextView>(R.id.org_name).text = name ?: ""
  }

  /**
   * Parsing accepts hex forms such as "#1E88E5" or "#FF1E88E5"; with a null theme, each of the
   * four colours below takes its resource value.
   */
  override fun setTheme(theme: Theme?) {
    // A null colour, or one that Color.parseColor can't read (such as "blue2"), falls back to the
    // resource.
    val background = theme?.clockColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?:
      ContextCompat.getColor(context!!, R.color.clock)
    view!!.findViewById<ConstraintLayout>(R.id.clock_container).setBackgroundColor(background)

    val text = theme?.clockTextColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?:
      ContextCompat.getColor(context!!, R.color.clock_text)
    view!!.findViewById<TextView>(R.id.time).setTextColor(text)
    view!!.findViewById<TextView>(R.id.date).setTextColor(text)

    val statusBackground = theme?.statusColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?:
      ContextCompat.getColor(context!!, R.color.status)
    view!!.findViewById<ConstraintLayout>(R.id.status_container).setBackgroundColor(statusBackground)

    val statusText = theme?.statusTextColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?:
      ContextCompat.getColor(context!!, R.color.status_text)
    view!!.findViewById<AppCompatTextView>(R.id.device_name).setTextColor(statusText)
    view!!.findViewById<AppCompatTextView>(R.id.org_name).setTextColor(statusText)

    // The logo is a path under the default Firebase Storage root; with no logo, the ImageView is
    // cleared.
    theme?.logo?.let {
      // Glide.with(this) ties the load to this fragment's lifecycle, and FirebaseImageLoader lets
      // Glide fetch from a StorageReference.
      Glide.with(this)
        .using(FirebaseImageLoader())
        .load(FirebaseStorage.getInstance().reference.child(it))
        .into(view!!.findViewById<ImageView>(R.id.logo))
    } ?: Glide.clear(view!!.findViewById<ImageView>(R.id.logo))
  }

  /**
   * Factory with no arguments, so no Bundle is set on the fragment.
   */
  companion object {
    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment ClockFragment.
     */
    @JvmStatic
    fun newInstance() = ClockFragment()
  }
}
