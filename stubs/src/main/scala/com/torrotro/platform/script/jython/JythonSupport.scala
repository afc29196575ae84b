// Stand-in for the platform's Jython support: holds the one output writer that every script writes to.
package com.torrotro.platform.script.jython

object JythonSupport {

  private val decorator = new ThreadLocalWriterDecorator

  def outWriterDecorator(): ThreadLocalWriterDecorator = decorator
}
