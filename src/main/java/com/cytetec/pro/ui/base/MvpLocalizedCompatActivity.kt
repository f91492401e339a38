package com.cytetec.pro.ui.base

import android.os.Bundle
import moxy.MvpDelegate
import moxy.MvpDelegateHolder

/**
 * A localized activity that hosts Moxy presenters. The lifecycle reaches the delegate at the same
 * points as in moxy.MvpAppCompatActivity, so presenters attach, detach and survive recreation alike.
 */
abstract class MvpLocalizedCompatActivity : LocalizationActivity(), MvpDelegateHolder {

    private val delegate: MvpDelegate<MvpLocalizedCompatActivity> by lazy { MvpDelegate(this) }

    override fun getMvpDelegate(): MvpDelegate<*> = delegate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        delegate.onAttach()
    }

    override fun onResume() {
        super.onResume()
        delegate.onAttach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        delegate.onSaveInstanceState(outState)
        delegate.onDetach()
    }

    override fun onStop() {
        super.onStop()
        delegate.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroyView()
        // Presenters outlive a configuration change and are released only when the screen ends.
        if (isFinishing) delegate.onDestroy()
    }
}
