package unnamed

/** Kotlin name of the app's Logger. */
typealias AppLogger = Logger
