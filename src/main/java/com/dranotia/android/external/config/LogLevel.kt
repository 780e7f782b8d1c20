package com.dranotia.android.external.config

/*
* Logging verbosity levels; a higher level value logs more.
* */
enum class LogLevel(val level: Int) {
    /**
     * Values run from 4 down to 0, so comparing level values orders verbosity.
     */
    VERBOSE(4),
    DEBUG(3),
    INFO(2),
    WARNING(1),
    ERROR(0)
}
