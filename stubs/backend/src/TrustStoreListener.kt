/*
 * Backend stand-in (not the real backend): a JUnit run listener, set in surefire's configuration,
 * that writes the stand-in's trust store before the first test builds an HTTP client.
 */
package stubs.backend

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class TrustStoreListener : RunListener() {
    override fun testRunStarted(description: Description?) = Backend.writeTrustStore()
}
