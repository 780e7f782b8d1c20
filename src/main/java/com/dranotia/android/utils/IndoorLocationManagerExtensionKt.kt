/*
 * Builds the SDK's service graph and runs its start, stop and client-name flows as extensions on
 * IndoorLocationManager. startSDK must come first: it sets config and environment, which every
 * service factory reads with !!, then calls bootstrap to create the client, session and central
 * services. centralService in turn assembles the BLE, sensor, DR and websocket services around one
 * shared EPDataFlow. After the callbacks are copied into the central callback manager, an
 * enrollment coroutine fetches the client and, on success, starts the central service and marks
 * the SDK started, while stopSDK cancels that coroutine and stops central.
 */
package com.dranotia.android.utils

import com.dranotia.android.Client
import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.MistEvent
import com.dranotia.android.message
import com.dranotia.android.data.model.MutualChallengeResponse
import com.dranotia.android.data.model.response.BaseResponse
import com.dranotia.android.data.repositories.RealBLECacheRepository
import com.dranotia.android.data.repositories.RealCacheRepository
import com.dranotia.android.data.repositories.RealEnrollmentRepository
import com.dranotia.android.data.source.local.SDKSharedPreference
import com.dranotia.android.data.source.remote.rest.RESTDataSource
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocket
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketClient
import com.dranotia.android.data.source.remote.websocket.external.OkhttpWebsocketListener
import com.dranotia.android.domain.model.dr.DRGeoRefCache
import com.dranotia.android.domain.usecase.CentralCallbackManager
import com.dranotia.android.domain.usecase.ServicesContainer
import com.dranotia.android.domain.usecase.logging.MistLogger
import com.dranotia.android.domain.usecase.service.BLEService
import com.dranotia.android.domain.usecase.service.CentralService
import com.dranotia.android.domain.usecase.service.DRService
import com.dranotia.android.domain.usecase.service.EPService
import com.dranotia.android.domain.usecase.service.MistClientService
import com.dranotia.android.domain.usecase.service.RealBLEService
import com.dranotia.android.domain.usecase.service.RealCentralService
import com.dranotia.android.domain.usecase.service.RealDRService
import com.dranotia.android.domain.usecase.service.RealEPService
import com.dranotia.android.domain.usecase.service.RealMistClientService
import com.dranotia.android.domain.usecase.service.RealSensorService
import com.dranotia.android.domain.usecase.service.RealSessionService
import com.dranotia.android.domain.usecase.service.SensorService
import com.dranotia.android.domain.usecase.service.SessionService
import com.dranotia.android.domain.usecase.websocket.EPDataFlow
import com.dranotia.android.domain.usecase.websocket.EPServiceContainer
import com.dranotia.android.domain.usecase.websocket.EPTelemetryService
import com.dranotia.android.domain.usecase.websocket.RealEPAuthorizationService
import com.dranotia.android.domain.usecase.websocket.RealEPLocationService
import com.dranotia.android.domain.usecase.websocket.RealEPRestService
import com.dranotia.android.external.config.MistConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * File-level slot for the enrollment coroutine launched by startSDK; it holds only the latest one,
 * since each startSDK call assigns over it.
 */
private var enrollmentJob: Job? = null

/**
 * Every factory called here reads config or environment with !!, so calling this before startSDK
 * has set both throws; startSDK reaches it only after the token has yielded an environment. Each
 * call builds a fresh set of services.
 */
fun bootstrap(): ServicesContainer {
    // Client - first service since clientId is mandatory
    val mistClient = IndoorLocationManager.clientService()
    // session - mistConfig is mandatory, so config needs to exist before sessionService is instantiated
    val sessionService = IndoorLocationManager.sessionService()
    // central - gateway to accessing SDK features
    val centralService = IndoorLocationManager.centralService(sessionService)
    return ServicesContainer(
        mistClient = mistClient,
        sessionService = sessionService,
        centralService = centralService
    )
}

fun IndoorLocationManager.sensorService(): SensorService {
    // Each sensor gets its own cache repository, and each call builds new ones, so two
    // RealSensorService instances share no sensor cache.
    return RealSensorService(
        config = config!!,
        accelerometerCache = RealCacheRepository(),
        altimeterCache = RealCacheRepository(),
        gyroscopeCache = RealCacheRepository(),
        magnetometerCache = RealCacheRepository()
    )
}

fun IndoorLocationManager.bleService(): BLEService {
    // The local beacon cache created here is a separate object from the remote beacon cache that
    // centralService hands to RealCentralService.
    return RealBLEService(
        config = this.config!!,
        localBeaconCacheRepository = RealBLECacheRepository()
    )
}

fun IndoorLocationManager.clientService(): MistClientService {
    // sessionService() here builds a second RealSessionService for the shared-preference source,
    // separate from the one bootstrap passes to centralService; both are built from the same
    // config.
    return RealMistClientService(
        enrollmentRepository = RealEnrollmentRepository(
            localDataSource = SDKSharedPreference(sessionService()),
            remoteDataSource = RESTDataSource(environment = this.environment!!)
        )
    )
}

fun IndoorLocationManager.sessionService(): SessionService {
    return RealSessionService(
        config = this.config!!
    )
}

fun IndoorLocationManager.drService(): DRService {
    val cache = DRGeoRefCache.getInstance()
    // If getInstance returns null, the !! below throws NullPointerException, so centralService and
    // therefore bootstrap fail.
    return RealDRService(
        geoRefCache = cache!!,
    )
}

fun IndoorLocationManager.websocketService(
    drService: DRService,
    sessionService: SessionService,
    epDataFlow: EPDataFlow
): EPService {
    // Both values are read up front, so a missing config or environment throws here before any
    // websocket object is built.
    val config = this.config!!
    val environment = this.environment!!
    val okhttpClient = OkhttpWebsocketClient(
        config = config,
        environment = environment
    )
    // The listener receives the same epDataFlow that centralService also hands to the callback
    // manager and to RealCentralService.
    val websocketListener = OkhttpWebsocketListener(epDataFlow)
    // One socket and one listener are shared by the authorization, REST and location services
    // below; the request is created once, at construction.
    val websocket = OkhttpWebsocket(
        websocketClient = okhttpClient,
        okhttpWebsocketListener = websocketListener,
        request = okhttpClient.createRequest()
    )
    // Only the authorization service receives this challenge-response object.
    val mutualResponse = MutualChallengeResponse()

    // The container gathers the EP sub-services together with the same drService and listener;
    // RealEPService then gets it along with the shared epDataFlow.
    val epServiceContainer = EPServiceContainer(
        epAuthorizationService = RealEPAuthorizationService(
            mistWebsocket = websocket,
            mrc = mutualResponse,
            websocketListener = websocketListener,
            sessionService = sessionService,
            epDataFlow = epDataFlow
        ),
        epRestService = RealEPRestService(
            websocket = websocket,
            websocketListener = websocketListener,
            drService = drService,
            epDataFlow = epDataFlow
        ),
        epLocationService = RealEPLocationService(
            websocket = websocket,
            websocketListener = websocketListener,
            drService = drService,
            epDataFlow = epDataFlow
        ),
        epTelemetryService = EPTelemetryService(),
        drService = drService,
        mistWebsocketListener = websocketListener
    )

    return RealEPService(
        epServiceContainer = epServiceContainer,
        epDataFlow = epDataFlow
    )
}

/**
 * Error text passed to onError when enrollment returns BaseResponse.Empty.
 */
const val EMPTY_ENROLLMENT_RESPONSE = "EMPTY response in enrollment"

fun IndoorLocationManager.centralService(
    sessionService: SessionService
): CentralService {
    // This remote beacon cache is a separate object from the local one inside bleService.
    val bleCacheRepository = RealBLECacheRepository()
    // One EPDataFlow is created per central service and given to the websocket services, the
    // callback manager and RealCentralService, so all of them hold the same flow.
    val epDataFlow = EPDataFlow()
    val ble = IndoorLocationManager.bleService()
    val sensor = IndoorLocationManager.sensorService()
    val dr = IndoorLocationManager.drService()
    // dr goes both to the websocket services and to RealCentralService, so both work with one DR
    // service instance.
    val ws = IndoorLocationManager.websocketService(dr, sessionService, epDataFlow)
    return RealCentralService(
        bleService = ble,
        sensorService = sensor,
        epService = ws,
        drService = dr,
        remoteBeaconCacheRepository = bleCacheRepository,
        offlineRequestCache = RealCacheRepository(),
        callbackManager = CentralCallbackManager(
            epDataFlow = epDataFlow
        ),
        environment = this.environment!!,
        config = this.config!!,
        epDataFlow = epDataFlow
    )
}

fun IndoorLocationManager.setCallbacks() {
    // Copies the current mistCallbacks into the central callback manager; this does nothing while
    // services is null, and reassigning mistCallbacks afterwards does not reach the manager until
    // this runs again.
    services?.centralService?.getCentralCallbackManager()?.mistCallbacks = mistCallbacks
}

/**
 * Does nothing when services or its central service is null.
 */
fun IndoorLocationManager.startServices(client: Client) {
    // start central - this ensure all service start that needs to be started
    services?.centralService?.start(client = client)
}

fun IndoorLocationManager.startSDK(config: MistConfiguration) {
    // Validate and set log
    this.log.loggable = config.enableLog
    this.log.logLevel = config.logLevel
    MistLogger.info("MistSDK Version ${DeviceInfo.getSDKVersion(config.context.get())}")
    // A batteryUsage set on the manager overrides the value in the passed config before that
    // config is stored.
    if (this.batteryUsage != null) config.batteryUsage = this.batteryUsage!!

    // Set configuration
    this.config = config

    // Validate token and get environment
    this.environment = Utility.getEnvironment(config.token)
    // On a token that yields no environment the function returns before bootstrap, so services is
    // left as it was and no enrollment starts; the error goes out both as onError and as an
    // OnError event.
    if (environment == null) {
        MistLogger.error("Invalid MistSDK Token")
        mistCallbacks?.indoorLocationCallback?.onError(ErrorType.invalidToken, ErrorType.invalidToken.message())
        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.invalidToken))
        return
    }

    // Start SharedPrefUtils with the provided context
    SharedPrefUtils.init(config.context.get()!!)

    // Bootstrap services
    services = bootstrap()
    // set callbacks for event reporting
    setCallbacks()

    // Runs on a new scope; the job is kept so stopSDK can cancel an enrollment still in flight.
    enrollmentJob = CoroutineScope(Dispatchers.Default).launch {
        // If services or mistClient is null the chain yields null and the coroutine ends without
        // any callback; startServices inside reads services again at the time a response arrives.
        services?.mistClient
            ?.getClient(config.token, "")
            ?.collect { response: BaseResponse<Client?>? ->
                when (response) {
                    is BaseResponse.Success -> {
                        // A Success whose data is null does nothing: no callback fires and
                        // isSDKStarted stays false.
                        response.data?.let { client ->
                            mistCallbacks?.indoorLocationCallback?.onReceivedOrgInfo(client.name, client.orgId)
                            mistCallbacks?.indoorLocationCallback?.onReceiveEvent(
                                MistEvent.onReceivedOrgInfo(client.name, client.orgId)
                            )
                            MistLogger.info("Client Session: OrgId => ${client.orgId} UUID => ${client.deviceId}")
                            // isSDKStarted is set only after startServices returns, so it stays
                            // false if starting central throws.
                            startServices(client = client)
                            // SDK started
                            isSDKStarted = true
                        }
                    }

                    is BaseResponse.Empty -> {
                        MistLogger.error("Client Session - failed to retrieve client session")
                        mistCallbacks?.indoorLocationCallback?.onError(ErrorType.failedToEnroll, EMPTY_ENROLLMENT_RESPONSE)
                        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.failedToEnroll))
                    }

                    is BaseResponse.Error -> {
                        // Kotlin's toString on a nullable value turns a null errorMessage into the
                        // text "null" for onError.
                        MistLogger.error("Mist Client Enrollment Failed with error: ${response.errorMessage}")
                        mistCallbacks?.indoorLocationCallback?.onError(ErrorType.failedToEnroll, response.errorMessage.toString())
                        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.failedToEnroll))
                    }

                    else -> {}
                }
            }
    }
}

/**
 * Only the central service and any enrollment in flight are stopped; services are kept, so
 * startSDK builds a new set instead of reusing them.
 */
fun IndoorLocationManager.stopSDK() {
    // Cancelling stops the collect at its next suspension point, so a response still pending
    // cannot start central after this stop; a job that has already finished is unaffected.
    enrollmentJob?.cancel()
    isSDKStarted = false
    // stop is reached only through services, so it does nothing if startSDK never got as far as
    // bootstrap.
    services?.centralService?.stop()
}

fun IndoorLocationManager.changeClientName(clientName: String) {
    // check if mistCallback was set
    if (mistCallbacks == null || mistCallbacks?.clientInformationCallback == null) {
        // The check only reports: there is no return, so the update below still runs, and if
        // mistCallbacks itself is null these notices reach nothing but the log.
        MistLogger.error("Please set MistCallbacks for SDK to be returning relevant info back")
        mistCallbacks?.indoorLocationCallback?.onError(ErrorType.clientInformationCallbackMissing, ErrorType.clientInformationCallbackMissing.message())
        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.clientInformationCallbackMissing))
    }

    if (services?.centralService != null)
        // The launched coroutine is not kept anywhere, so stopSDK does not cancel it.
        CoroutineScope(Dispatchers.Default).launch {
            services?.centralService?.updateClientInfo(clientName)?.collect {
                // A null result or one without an id is reported as notConnected; callbacks are
                // read from the central callback manager, that is, the set last copied by
                // setCallbacks.
                if (it?.id == null) {
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.clientInformationCallback?.onError(ErrorType.notConnected, ErrorType.notConnected.message())
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.notConnected))
                } else {
                    // On success the name goes to clientInformationCallback, and the full client
                    // info is also sent as an OnReceivedClientInfo event.
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.clientInformationCallback?.onSuccess(it.name)
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnReceivedClientInfo(it))
                }
            }
        }
}

/**
 * Follows the same steps as changeClientName but reads the client info instead of updating it.
 */
fun IndoorLocationManager.getClientName() {
    // check if mistCallback was set
    if (mistCallbacks == null || mistCallbacks?.clientInformationCallback == null) {
        MistLogger.error("Please set MistCallbacks for SDK to be returning relevant info back")
        mistCallbacks?.indoorLocationCallback?.onError(ErrorType.clientInformationCallbackMissing, ErrorType.clientInformationCallbackMissing.message())
        mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.clientInformationCallbackMissing))
    }

    if (services?.centralService != null)
        CoroutineScope(Dispatchers.Default).launch {
            services?.centralService?.getClientInfo()?.collect {
                // Same rule as in changeClientName: a null result or missing id is reported as
                // notConnected.
                if (it?.id == null) {
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.clientInformationCallback?.onError(ErrorType.notConnected, ErrorType.notConnected.message())
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.indoorLocationCallback?.onReceiveEvent(MistEvent.OnError(ErrorType.notConnected))
                } else {
                    // Unlike changeClientName, success here calls only onSuccess with the name and
                    // sends no event.
                    services?.centralService?.getCentralCallbackManager()?.mistCallbacks?.clientInformationCallback?.onSuccess(it.name)
                }
            }
        }
}
