package com.torrotro.xlplatform.webhooks.endpoint

import com.torrotro.xlplatform.webhooks.domain.Endpoint

import scala.util.Try

// The two lookups are defined in terms of each other; implementations override at least one.
trait EndpointProvider {

  /**
   * Find endpoint by path.
   *
   * @param path webhook path component
   * @return endpoint instance
   */
  def readEndpointByPath(path: String): Endpoint = findEndpointByPath(path).get

  /**
   * Any non-fatal exception thrown by readEndpointByPath is returned as a Failure instead of
   * propagating to the caller.
   */
  def findEndpointByPath(path: String): Try[Endpoint] = Try(readEndpointByPath(path))
}
