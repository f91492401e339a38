/*
 * Shows a bottom sheet with one tappable row per entry in typeList, and passes the chosen pair to
 * listener before closing. The list and listener arrive only through the secondary constructor, so
 * an instance built with the no-argument constructor shows no rows. onCreateDialog installs
 * back-key handling and forces the expanded state. setupDialog then inflates the content and adds
 * the rows. The Moxy presenter, obtained from Koin, delivers the profile through showProfile.
 */
package com.cytetec.pro.ui.dialog.call

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import moxy.MvpBottomSheetDialogFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class CallDialog() : MvpBottomSheetDialogFragment(), CallView {
    val presenter by moxyPresenter { get<CallPresenter>() }

    /**
     * Assigned only by showProfile, so reading it before the presenter delivers a profile throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    private lateinit var root: View

    private var typeList: List<Pair<String, String>> = emptyList()

    constructor(typeList: List<Pair<String, String>>, listener: OnCallReceiverSelected?) : this() {
        this.typeList = typeList
        this.listener = listener
    }

    var listener: OnCallReceiverSelected? = null

    @SuppressLint("InflateParams")
    override fun setupDialog(dialog: Dialog, style: Int) {
        // Inflated without a parent, so setContentView decides the container and its layout
        // params.
        root = View.inflate(requireContext(), R.layout.dialog_call, null)
        dialog.setContentView(root)

        // This is the sheet container that setContentView wrapped around root; setting it
        // transparent leaves only the inflated layout's own drawing visible.
        val parent = root.parent as View
        parent.setBackgroundColor(
            ResourcesCompat.getColor(
                resources, android.R.color.transparent,
                requireActivity().theme
            )
        )

        typeList.forEach {
            val typeView =
                LayoutInflater.from(requireActivity()).inflate(R.layout.item_call_type, null)
            // The label depends only on the first element: "CALL_DRIVER" shows driver,
            // "CALL_OFFICE" shows dispatcher, and any other key shows request_call; the second
            // element is not displayed.
            typeView.findViewById<TextView>(R.id.tv_text).text = when (it.first) {
                "CALL_DRIVER" -> requireActivity().getString(R.string.driver)
                "CALL_OFFICE" -> requireActivity().getString(R.string.dispatcher)
                else -> requireActivity().getString(R.string.request_call)
            }
            // it is the forEach pair, not the clicked view, so the whole pair reaches the
            // listener; with a null listener the tap only dismisses.
            typeView.setOnClickListener { _ ->
                listener?.onSelected(it)
                dismiss()
            }
            // Rows are appended in typeList order.
            val llTypeList = root.findViewById<LinearLayout>(R.id.ll_type_list)
            llTypeList.addView(typeView)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Only the ACTION_UP of the back key is consumed and dismisses; every other event returns
        // false and keeps its default handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // Sets the sheet's behavior to STATE_EXPANDED once it is shown, so it opens fully instead
        // of at peek height; the !! throws if design_bottom_sheet is absent.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheetInternal = bottomSheetDialog
                .findViewById<FrameLayout>(
                    R.id.design_bottom_sheet
                )!!
            BottomSheetBehavior
                .from<View>(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    /**
     * Only stores the value; this class does not read it again.
     */
    override fun showProfile(profile: Profile) {
        this.profile = profile
    }

    interface OnCallReceiverSelected {
        fun onSelected(selectedType: Pair<String, String>)
    }
}
