/*
 * Keeps the generic type ApiResponse<AuthData> for Gson at runtime.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken
import com.renletor.vpn.models.ApiResponse
import com.renletor.vpn.models.AuthData

class RedeemCodeTypeToken : TypeToken<ApiResponse<AuthData>>()
