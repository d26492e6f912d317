/*
 * Declares the screens the setup presenter can route its view to, plus an error message.
 */
package io.talnelix.ui.setup

import io.talnelix.ui.base.BasePresenter
import io.talnelix.ui.base.BaseView

/**
 * Login screen contract
 *
 */

interface SetupContract {

    interface View : BaseView {
        fun showLogin()
        fun showDeviceList()
        fun showMain()
        fun showError(msg: String)
    }

    interface Presenter : BasePresenter<View>

}
