/*
 * Holds a log tail request's engine and port and derives the appender name; for example, engine
 * "engineA" with port 4000 gives "logtail-engineA:4000".
 */
package com.tibco.ep.dtm.administration.logging;

class AddLogTailAppenderParameter extends LoggingParameter {
    final String engineName;
    final String appenderName;
    final int listenerPort;

    AddLogTailAppenderParameter(String engineName, int listenerPort) {
        this.engineName = engineName;
        this.listenerPort = listenerPort;
        appenderName = "logtail-" + engineName + ":" + listenerPort;
    }
}
