/*
 * Immutable value pairing a path key with a display title.
 */
package com.torrotro.xlplatform.webhooks.domain

case class Endpoint(path: String, title: String)
