/*
 * setup shows a loading message and requests the models. On success, showModels replaces the
 * message, adds a check box for each model, pre-checked from the stored choice, and only then
 * wires OK. The request is kept in request and disposed in onDestroy.
 */
package com.cytetec.pro.ui.dialog.carfilter

import android.widget.CheckBox
import com.cytetec.pro.R
import com.cytetec.pro.data.model.CarModel
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.util.ErrorUtils
import com.cytetec.pro.ui.dialog.TaxiDialog
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject

/**
 * The tariff's car models in the profile's city; checked ones are excluded from the order. The
 * choice is stored with the temp order and reported on OK.
 */
class CarFilterDialog() : TaxiDialog() {
    private val tenantRepository: TenantRepository by inject()
    private val orderRepository: OrderRepository by inject()
    private var profile: Profile? = null
    /**
     * Stays empty when the system rebuilds the dialog through the no-argument constructor.
     */
    private var tariffId = ""
    private var listener: OnCarFilterUpdatedListener? = null
    private var request: Disposable? = null

    constructor(profile: Profile, tariffId: String, listener: OnCarFilterUpdatedListener) : this() {
        this.profile = profile
        this.tariffId = tariffId
        this.listener = listener
    }

    override fun setup() {
        title(getString(R.string.filter_by_car_model))
        message(getString(R.string.loading))
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        // Without a profile, the request is sent with an empty city id.
        tenantRepository.requestCarModels(profile?.cityId.orEmpty(), tariffId, object : RequestCallbackListener<List<CarModel>> {
            override fun onPreExecute(disposable: Disposable) {
                request = disposable
            }

            override fun onSuccess(result: List<CarModel>) {
                // Results that arrive after the dialog is gone are ignored.
                if (isAdded) showModels(result)
            }

            override fun onError(throwable: Throwable) {
                // On error, a description replaces the loading text, and only the cancel button is
                // ever shown.
                if (isAdded) message(getString(ErrorUtils.getErrorDescription(throwable)))
            }

            override fun onPostExecute() {}
        })
    }

    private fun showModels(models: List<CarModel>) {
        // The stored choice is keyed by the temp order's id, which is empty when there is no temp
        // order.
        val orderId = orderRepository.getTempOrder()?.id.orEmpty()
        val checkedIds = orderRepository.getCheckedCarModels(orderId).map { it.modelId }
        message(if (models.isEmpty()) getString(R.string.empty_list) else getString(R.string.except))
        // addRow with a non-null checked value returns a CheckBox, so this cast holds, and boxes
        // line up index for index with models.
        val boxes = models.map { addRow(it.name, checkedIds.contains(it.modelId)) as CheckBox }
        button(R.id.btn_right, getString(R.string.button_ok)) {
            // For example, models [A, B, C] with boxes 0 and 2 checked give [A, C] and a count of
            // 2.
            val checked = models.filterIndexed { i, _ -> boxes[i].isChecked }
            // The choice is saved before the listener is told about it.
            orderRepository.setCheckedCarModels(orderId, checked)
            listener?.onCarFilterUpdated(checked, checked.size)
            dismiss()
        }
    }

    override fun onDestroy() {
        // Cancels a model request that is still running when the dialog is destroyed.
        request?.dispose()
        super.onDestroy()
    }

    interface OnCarFilterUpdatedListener {
        fun onCarFilterUpdated(carList: List<CarModel>, checkedCount: Int)
    }
}
