package com.cytetec.pro.util

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A dialog counts as showing once it is added, so a second tap before its window appears does
 * not stack another copy.
 */
fun DialogFragment?.isNotShowing(): Boolean =
    this == null || (!isAdded && dialog?.isShowing != true)

// Both call forms are in use, so the plain one gets its own JVM name.
@JvmName("isDialogNotShowing")
fun isNotShowing(dialog: DialogFragment?): Boolean = dialog.isNotShowing()

/**
 * The class name is the tag, so a shown dialog can be found in the manager by its type.
 */
fun DialogFragment.show(fm: FragmentManager) = show(fm, javaClass.simpleName)

@JvmName("showDialog")
fun show(dialog: DialogFragment, fm: FragmentManager) = dialog.show(fm)

/**
 * The block runs with the Runnable as receiver, so it can post itself again.
 */
fun runnable(block: Runnable.() -> Unit): Runnable = object : Runnable {
    override fun run() = block()
}
