/*
 * Gives Gson an untyped target, so JSON parses into generic values.
 */
package com.renletor.vpn.network

import com.google.gson.reflect.TypeToken

internal class ExecResponseType : TypeToken<Any>()
