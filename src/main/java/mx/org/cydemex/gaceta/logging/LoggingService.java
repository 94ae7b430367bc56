/*
 * Builds client events as JSON through LogBuilder and posts them to a configured endpoint on a
 * background executor. Each LogBuilder is an inner instance that uses this service's device
 * utilities and executor. send snapshots the JSON on the calling thread; post later runs on the
 * executor, logs the event locally and reads the endpoint setting. If an endpoint is set, post
 * sends the JSON by POST and logs a non-success status or an I/O failure.
 */
package mx.org.cydemex.gaceta.logging;

import com.google.common.base.Strings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

import mx.org.cydemex.gaceta.configuration.SettingsService;
import mx.org.cydemex.gaceta.debug.log.DpsLog;
import mx.org.cydemex.gaceta.debug.log.DpsLogCategory;
import mx.org.cydemex.gaceta.utils.DeviceUtils;
import mx.org.cydemex.gaceta.utils.HttpUtils;
import mx.org.cydemex.gaceta.utils.concurrent.BackgroundExecutor;

/**
 * Reports client events (errors met while reading content) to the logging service named by the
 * setting Endpoints/LoggingService. Without that setting the events are only logged locally.
 */
@Singleton
public class LoggingService {

    private static final String ENDPOINT_SETTING = "Endpoints/LoggingService";

    public enum ClientEvent {
        VIEWER_ARTICLE_ERROR
    }

    public enum ClientEventErrorType {
        MISSING_DATA,
        XML_PARSE
    }

    public enum ClientEventUnderlyingReason {
        CANNOT_LOAD_ARTICLE
    }

    /**
     * Free details of an event.
     */
    public static class ClientEventPayload {
        public String message;
        /**
         * Always written into the payload JSON, so a payload whose code was never set sends 0.
         */
        public int httpStatusCode;
    }

    /**
     * One event, filled through chained setters and sent with {@link #send()}.
     */
    public class LogBuilder {
        private String _issueId;
        private String _articleId;
        private ClientEvent _clientEvent;
        private ClientEventErrorType _clientEventErrorType;
        private ClientEventUnderlyingReason _clientEventUnderlyingReason;
        /**
         * Boxed so that an unset code is left out of the JSON (putOpt skips null values) instead
         * of being sent as 0.
         */
        private Integer _externalErrorCode;
        private ClientEventPayload _payload;

        public LogBuilder setIssueId(String issueId) {
            _issueId = issueId;
            return this;
        }

        public LogBuilder setArticleId(String articleId) {
            _articleId = articleId;
            return this;
        }

        public LogBuilder setClientEvent(ClientEvent clientEvent) {
            _clientEvent = clientEvent;
            return this;
        }

        public LogBuilder setClientEventErrorType(ClientEventErrorType errorType) {
            _clientEventErrorType = errorType;
            return this;
        }

        public LogBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
            _clientEventUnderlyingReason = reason;
            return this;
        }

        public LogBuilder setExternalErrorCode(int externalErrorCode) {
            _externalErrorCode = externalErrorCode;
            return this;
        }

        public LogBuilder setPayload(ClientEventPayload payload) {
            _payload = payload;
            return this;
        }

        /**
         * Sends the event in the background; never blocks or throws.
         */
        public void send() {
            // The JSON is built before the hand-off, so setter calls made on this builder after
            // send do not change what is posted.
            final JSONObject event = toJson();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    post(event);
                }
            });
        }

        /**
         * putOpt skips null values, so only the fields that were set appear in the JSON. If a put
         * throws, the partly filled object is still returned and gets posted anyway.
         */
        JSONObject toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.putOpt("clientEvent", _clientEvent);
                json.putOpt("clientEventErrorType", _clientEventErrorType);
                json.putOpt("clientEventUnderlyingReason", _clientEventUnderlyingReason);
                json.putOpt("issueId", _issueId);
                json.putOpt("articleId", _articleId);
                json.putOpt("externalErrorCode", _externalErrorCode);
                if (_payload != null) {
                    final JSONObject payload = new JSONObject();
                    payload.putOpt("message", _payload.message);
                    payload.put("httpStatusCode", _payload.httpStatusCode);
                    json.put("payload", payload);
                }
                // The application and device ids are added to every event, whatever the caller
                // set.
                json.put("appId", _deviceUtils.getApplicationId());
                json.put("uuid", _deviceUtils.getDeviceId());
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.LOGGING, e, "Cannot build the log event");
            }
            return json;
        }
    }

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;
    private final DeviceUtils _deviceUtils;
    private final BackgroundExecutor _executor;

    @Inject
    public LoggingService(SettingsService settingsService, HttpUtils httpUtils, DeviceUtils deviceUtils,
            BackgroundExecutor executor) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
        _deviceUtils = deviceUtils;
        _executor = executor;
    }

    /**
     * Each call returns a fresh, empty builder bound to this service.
     */
    public LogBuilder createLogBuilder() {
        return new LogBuilder();
    }

    private void post(JSONObject event) {
        DpsLog.i(DpsLogCategory.LOGGING, "Client event: %s", event);
        // The endpoint is read again on each post, so a setting that appears later applies to
        // later events; a null or empty value stops here, after the local log line.
        final String endpoint = _settingsService.getString(ENDPOINT_SETTING);
        if (Strings.isNullOrEmpty(endpoint)) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            // The event's JSON text is the request body, sent by POST as application/json.
            connection = _httpUtils.createConnection(endpoint, null, event.toString(), null,
                    "application/json", "POST", 0);
            // When no connection is returned, the event is dropped without a warning.
            if (connection != null) {
                final int responseCode = connection.getResponseCode();
                // Only non-success codes are logged; the response body is not read.
                if (!HttpUtils.isHttpSuccessful(responseCode)) {
                    DpsLog.w(DpsLogCategory.LOGGING, "Logging service answered %d", responseCode);
                }
            }
        } catch (IOException e) {
            // I/O failures are logged and the event is dropped; nothing is retried.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Cannot send the client event");
        } finally {
            // Once a connection exists, it is released on every path, including after an
            // exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
