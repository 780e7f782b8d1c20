/*
 * Connection and data-exchange states that are passed along with log messages to
 * receivedLogMessageForCode in the indoor-only listener.
 */
package com.dranotia.android;

public enum MSTCentralManagerStatusCode {
    MSTCentralManagerStatusCodeConnecting,
    MSTCentralManagerStatusCodeReconnecting,
    MSTCentralManagerStatusCodeConnected,
    MSTCentralManagerStatusCodeDownloadingMetaData,
    MSTCentralManagerStatusCodeUnreachable,
    MSTCentralManagerStatusCodeDisconnected,
    MSTCentralManagerStatusCodeSentJSON,
    MSTCentralManagerStatusCodeReceivedLE,
    MSTCentralManagerStatusCodeUploadingMetaData,
    MSTCentralManagerStatusCodeHealthCheck
};
