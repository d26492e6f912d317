/*
 * Marker interface with no members, extended by the view contracts here.
 */
package io.talnelix.ui.base

interface BaseView
