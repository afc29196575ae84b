/*
 * Two EndpointProvider objects share one in-memory map, and each overrides a different lookup
 * method; main calls both methods on each, with known and unknown paths.
 */
package com.torrotro.xlplatform.webhooks.endpoint.example

import com.torrotro.xlplatform.webhooks.domain.Endpoint
import com.torrotro.xlplatform.webhooks.endpoint.EndpointProvider

import scala.util.{Failure, Success, Try}

object EndpointProviderExample {

  /**
   * Keyed by each endpoint's path, so "build" maps to Endpoint("build", "Build finished"); a
   * duplicate path would keep the later entry.
   */
  val endpoints: Map[String, Endpoint] =
    Seq(Endpoint("build", "Build finished"), Endpoint("deploy", "Deployment done"))
      .map(e => e.path -> e).toMap

  // Overrides only readEndpointByPath; findEndpointByPath comes from the trait.
  object ReadingProvider extends EndpointProvider {
    override def readEndpointByPath(path: String): Endpoint =
      // getOrElse evaluates its default only on a miss, so the exception is thrown just for
      // unknown paths.
      endpoints.getOrElse(path, throw new NoSuchElementException(s"No endpoint for path '$path'"))
  }

  // Overrides only findEndpointByPath; readEndpointByPath comes from the trait.
  object FindingProvider extends EndpointProvider {
    override def findEndpointByPath(path: String): Try[Endpoint] =
      // A hit becomes Success; a miss such as "unknown" becomes a Failure wrapping
      // NoSuchElementException.
      endpoints.get(path).map(Success(_))
        .getOrElse(Failure(new NoSuchElementException(s"No endpoint for path '$path'")))
  }

  def main(args: Array[String]): Unit =
    for ((name, provider) <- Seq("ReadingProvider" -> ReadingProvider, "FindingProvider" -> FindingProvider)) {
      println(s"$name.readEndpointByPath(build): ${provider.readEndpointByPath("build")}")
      println(s"$name.findEndpointByPath(deploy): ${provider.findEndpointByPath("deploy")}")
      println(s"$name.findEndpointByPath(unknown): ${provider.findEndpointByPath("unknown")}")
      // Only NoSuchElementException is caught here; any other exception ends main.
      try provider.readEndpointByPath("unknown")
      catch { case e: NoSuchElementException => println(s"$name.readEndpointByPath(unknown) threw: $e") }
    }
}
