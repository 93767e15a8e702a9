/*
 * Pairs a payload type with its JSON payload, which may be null.
 */
package com.tt

import org.json.JSONObject

class PushNotification (
  val type: PayloadType,
  val payload: JSONObject?
)
