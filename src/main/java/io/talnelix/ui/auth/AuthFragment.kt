/*
 * Shows an e-mail and password form, checks that both are filled, and hands them to Firebase
 * sign-in. Only failures come back here, as messages passed to the hosting activity when it is a
 * SetupContract.View. The sign-in button is wired and the fade-in applied in onResume, so both
 * happen again each time the fragment returns to the foreground.
 */
package io.talnelix.ui.auth

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.google.firebase.auth.FirebaseAuth

import io.talnelix.R
import io.talnelix.ui.setup.SetupContract

/**
 * Sign-in form. SetupPresenter's auth listener routes on after a good sign-in.
 */
class AuthFragment : Fragment() {

    /**
     * True: the form fades in on resume; false: it shows at once.
     */
    var animate = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater!!.inflate(R.layout.fragment_auth, container, false)

    override fun onResume() {
        super.onResume()
        view!!.findViewById<Button>(R.id.sign_in_button).setOnClickListener { signIn() }
        if (animate) {
            view!!.alpha = 0f
            view!!.animate().alpha(1f)
        } else {
            view!!.alpha = 1f
        }
    }

    private fun signIn() {
        val email = view!!.findViewById<EditText>(R.id.email).text.toString().trim()
        val password = view!!.findViewById<EditText>(R.id.password).text.toString()
        // The email is trimmed first, so one made only of spaces counts as empty; the password is
        // taken as typed.
        if (email.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.error_empty_field))
            return
        }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (!task.isSuccessful) showError(task.exception?.message ?: getString(R.string.error_sign_in))
        }
    }

    /**
     * Under any other host activity the message is dropped.
     */
    private fun showError(msg: String) {
        (activity as? SetupContract.View)?.showError(msg)
    }

    companion object {
        @JvmStatic
        fun newInstance() = AuthFragment()
    }
}
