/*
 * Lists the kinds of payload a PushNotification can carry.
 */
package com.tt

enum class PayloadType {
  DeepLink
}
