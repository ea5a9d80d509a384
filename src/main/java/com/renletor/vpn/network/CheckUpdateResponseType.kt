/*
 * Carries the generic type ApiResponse<AppUpdate> to Gson when parsing update replies.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.AppUpdate

internal class CheckUpdateResponseType : TypeToken<ApiResponse<AppUpdate>>()
