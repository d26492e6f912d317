/*
 * Pairs the clock presenter with a view taking a device name, organisation name and theme, each
 * nullable.
 */
package io.talnelix.ui.clock

import io.talnelix.models.Theme
import io.talnelix.ui.base.BasePresenter
import io.talnelix.ui.base.BaseView

interface ClockContract {
  interface Presenter : BasePresenter<View>
  interface View : BaseView {
    fun setDeviceName(name: String?)
    fun setOrgName(name: String?)
    fun setTheme(theme: Theme?)
  }
}
