package com.cytetec.pro.ui.dialog.news_read

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.cytetec.pro.R
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.util.ui.setVisibility
import org.koin.android.ext.android.inject

/**
 * Shows one stored news item, named by the "news_id" argument, in full.
 */
class NewsReaderDialog : DialogFragment() {

    private val tenantRepository: TenantRepository by inject()

    /**
     * Finds the news item by id in the news list held by TenantRepository and fills a provider
     * card with its image, title, and text. A missing item falls back to the generic news title
     * and the empty-list text. The dialog closes only through its OK button.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument gives null, so the lookup matches only an item whose newsId is null.
        val newsId = arguments?.getString("news_id")
        val news = tenantRepository.getNewsList().firstOrNull { it.newsId == newsId }
        val view = layoutInflater.inflate(R.layout.item_provider_card, null)
        val img = view.findViewById<ImageView>(R.id.img)
        // The image view is hidden when there is no image, but Glide is still handed the image
        // value, which may be null.
        img.setVisibility(!news?.image.isNullOrEmpty())
        Glide.with(this).load(news?.image).centerCrop().into(img)
        view.findViewById<TextView>(R.id.tv_title).text = news?.title ?: getString(R.string.news)
        // trim removes the blank lines left by an empty part. For example, an empty content with a
        // date shows only the date.
        view.findViewById<TextView>(R.id.tv_subtitle).text = news?.let { "${it.content}\n\n${it.date}".trim() }
            ?: getString(R.string.empty_list)
        // A null click listener on the positive button means it only closes the dialog.
        return AlertDialog.Builder(requireContext())
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)
            .create()
    }
}
