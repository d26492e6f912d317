/*
 * Shows the RSS error on the presenter's attached view, if any.
 */
package io.talnelix.ui.main

internal object ShowErrorRss : () -> Unit {
    override fun invoke() {
        MainPresenter.view?.showErrorRSS()
    }
}
