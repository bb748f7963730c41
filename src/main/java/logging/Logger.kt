package logging

/**
 * The SDK's logger type: the SLF4J API (debug, info, warn with {} arguments and a Throwable last).
 */
typealias Logger = org.slf4j.Logger
