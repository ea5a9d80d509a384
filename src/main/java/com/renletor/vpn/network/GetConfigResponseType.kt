/*
 * Carries the generic type ApiResponse<AppConfig> to Gson when parsing config replies.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.AppConfig

internal class GetConfigResponseType : TypeToken<ApiResponse<AppConfig>>()
