package io.talnelix.ui.main

import io.talnelix.models.Alert
import io.talnelix.ui.base.BasePresenter
import io.talnelix.ui.base.BaseView

/**
 * Main screen contract: the presenter may call the view from worker threads.
 */
interface MainContract {

    interface Presenter : BasePresenter<View> {
        fun monitorFeed()
        fun logout()
        fun changeDevice()
        fun disableInteractivity()
    }

    interface View : BaseView {
        fun showSetup()
        fun showClock()
        fun showAlert(alert: Alert)
        fun showErrorRSS()
        /**
         * [restart] adds that the device restarts if the writes stay stuck.
         */
        fun showFirestoreAlert(restart: Boolean = true)
        fun reboot()
        fun disableInteractivity()
        fun enableInteractivity()
    }
}
