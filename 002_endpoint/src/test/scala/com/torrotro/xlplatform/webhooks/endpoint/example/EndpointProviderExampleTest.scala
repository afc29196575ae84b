/*
 * One shared set of assertions runs against both example providers, so each must give the same
 * results from both lookup methods for known and unknown paths.
 */
package com.torrotro.xlplatform.webhooks.endpoint.example

import com.torrotro.xlplatform.webhooks.domain.Endpoint
import com.torrotro.xlplatform.webhooks.endpoint.EndpointProvider
import com.torrotro.xlplatform.webhooks.endpoint.example.EndpointProviderExample._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Success

class EndpointProviderExampleTest {

  private def check(provider: EndpointProvider): Unit = {
    assertEquals(Endpoint("build", "Build finished"), provider.readEndpointByPath("build"))
    assertEquals(Success(Endpoint("deploy", "Deployment done")), provider.findEndpointByPath("deploy"))
    // failed.get throws if the lookup succeeded, so a Success here errors the test instead of
    // passing it.
    assertTrue(provider.findEndpointByPath("unknown").failed.get.isInstanceOf[NoSuchElementException])
    // The lambda delays the call so that assertThrows itself runs it and catches the exception.
    assertThrows(classOf[NoSuchElementException], () => provider.readEndpointByPath("unknown"))
  }

  @Test def readingProvider(): Unit = check(ReadingProvider)

  @Test def findingProvider(): Unit = check(FindingProvider)
}
