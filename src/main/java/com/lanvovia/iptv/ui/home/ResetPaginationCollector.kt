/*
 * Flow collector that calls the view model's resetPagination on every Unit it receives.
 */
package com.lanvovia.iptv.ui.home

import kotlinx.coroutines.flow.FlowCollector

class ResetPaginationCollector(
    private val viewModel: HomeViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.resetPagination()
    }
}
