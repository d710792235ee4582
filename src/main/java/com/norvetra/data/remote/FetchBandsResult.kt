/*
 * Holds the result of fetchBands: either the fetched bands or an error message.
 */
package com.norvetra.data.remote

import com.norvetra.data.remote.api.BandDto

sealed class FetchBandsResult {
    data class Success(val bands: List<BandDto>) : FetchBandsResult()
    data class Error(val message: String) : FetchBandsResult()
}
