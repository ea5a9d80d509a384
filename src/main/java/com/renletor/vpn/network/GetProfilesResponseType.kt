/*
 * Carries the generic type ApiResponse<List<VpnProfile>> to Gson for profile list replies.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.VpnProfile

internal class GetProfilesResponseType : TypeToken<ApiResponse<List<VpnProfile>>>()
