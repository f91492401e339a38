/*
 * When a group is chosen, it rebuilds the group list with a flag that is true only for entries
 * equal to that group. It notifies the presenter for each match and hands the list to the adapter
 * with the profile, which must be non-null. Finally it reloads tariffs for the group's id.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.ui.main.taxi.list.TariffGroupAdapter

internal class TariffGroupSelectedListener(
    val mainFragment: MainFragment
): TariffGroupAdapter.GroupSelectedListener {

    override fun onGroupSelected(tariffGroup: TariffGroup, position: Int) {
        val tariffGroupList: MutableList<Pair<Boolean, TariffGroup>> = mutableListOf()
        mainFragment.tariffGroupList.forEach { groupPair ->
            if (tariffGroup == groupPair.second) {
                mainFragment.presenter.onTariffGroupSelected(groupPair.second)
            }
            // The first value of each Pair marks selection, so every non-matching group is stored
            // as false.
            tariffGroupList.add(Pair(tariffGroup == groupPair.second, groupPair.second))
        }
        mainFragment.tariffGroupAdapter.setItems(tariffGroupList, mainFragment.profile!!)
        mainFragment.presenter.refreshTariffList(tariffGroup.groupId)
    }

}
