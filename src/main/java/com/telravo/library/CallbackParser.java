/*
 * Turns JSON callback messages into typed calls on a registered CallbackInterface. callbackMsg
 * reads the command and error_code strings, folds some error codes through translateErrorCode,
 * looks the command up in CallbackCommand's map and hands the JSON object to one parse method per
 * command kind. Each parse method pulls its fields, records parse failures by overwriting the
 * error code, and calls one handler method; parseSetParameter only logs. setCallbackImpl must be
 * called before messages arrive, since until then callbackMsg logs the message and returns.
 * Malformed JSON, a non-numeric command and missing required fields all end in onError with the
 * raw message.
 */
package com.telravo.library;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackParser {

	// callback字段名
	private static final String FGID_STR = "fgid";
	private static final String COMMAND_STR = "command";
	private static final String ERROR_CODE_STR = "error_code";

	private static final String PCS_ERROR_STR = "pcs_error";
	private static final String SYS_ERRNO_STR = "sys_errno";

	private static final String SL_STR = "sl";

	private static final String KEY_STR = "key";
	private static final String VALUE_STR = "value";

	private static final String FILE_SIZE_STR = "file_size";
	private static final String DOWNLOADED_SIZE_STR = "downloaded_size";
	private static final String P2P_DOWNLOADED_SIZE_STR = "p2p_downloaded_size";
	private static final String HTTP_DOWNLOAD_SPEED_STR = "http_download_speed";
	private static final String P2P_DOWNLOAD_SPEED_STR = "p2p_downloaded_speed";
	private static final String DOWNLOAD_COMPLETED_STR = "download_complete";
	private static final String M3U8_CONVERTED_PERCENTAGE = "converted_percentage";

	private static final String HTTP_CODE_STR = "http_code";
	private static final String PCS_REQUEST_ID_STR = "pcs_request_id";
	private static final String BS_REQUEST_ID_STR = "bs_request_id";
	private static final String CLIENT_IP_STR = "client_ip";
	private static final String SERVER_IP_STR = "server_ip";
	private static final String REQUEST_URL_STR = "request_url";

	private static final String TASK_ID_STR = "task_id";
	private static final String CREATE_ID_STR = "create_id";

	private static final String IS_P2P_STR = "is_p2p";

	private static final String M3U8_PATH_STR = "m3u8_path";

	/**
	 * Each response constant's value is its Operation value plus 4096, so an operation with value
	 * 3 would come back as 4099. RESP_BASE must stay declared first, because the later constants
	 * read its value while they are being constructed.
	 */
	public enum CallbackCommand {
		RESP_BASE(4096),
		P2P_DELETE(Operation.P2P_DELETE.value + RESP_BASE.value),
		P2P_DELETE_TASK_AND_FILES(
				Operation.P2P_DELETE_TASK_AND_FILES.value + RESP_BASE.value),
		P2P_START(Operation.P2P_START.value + RESP_BASE.value),
		P2P_STOP(Operation.P2P_STOP.value + RESP_BASE.value),
		P2P_PAUSE(Operation.P2P_PAUSE.value + RESP_BASE.value),
		P2P_CREATE(Operation.P2P_CREATE.value + RESP_BASE.value),
		P2P_GET_TASK_INFO(Operation.P2P_GET_TASK_INFO.value + RESP_BASE.value),
		SET_PARAMETER(Operation.SET_PARAMETER.value + RESP_BASE.value),
		GET_PARAMETER(Operation.GET_PARAMETER.value + RESP_BASE.value),
		TASK_CREATE(Operation.TASK_CREATE.value + RESP_BASE.value),
		TASK_DELETE(Operation.TASK_DELETE.value + RESP_BASE.value),
		TASK_DELETE_TASK_AND_FILES(
				Operation.TASK_DELETE_TASK_AND_FILES.value + RESP_BASE.value),
		TASK_START(Operation.TASK_START.value + RESP_BASE.value),
		TASK_STOP(Operation.TASK_STOP.value + RESP_BASE.value),
		TASK_PAUSE(Operation.TASK_PAUSE.value + RESP_BASE.value),
		TASK_GET_TASK_INFO(Operation.TASK_GET_TASK_INFO.value
				+ RESP_BASE.value),
		TASK_GET_PLAY_M3U8_PATH(Operation.TASK_GET_PLAY_M3U8_PATH.value
				+ RESP_BASE.value),

		UNRESOLVED(Operation.UNRESOLVED.value + RESP_BASE.value);

		/**
		 * values() builds a new array on each call, so it is called once here and reused to fill
		 * the map.
		 */
		private static final CallbackCommand[] CALLBACK_COMMAND_VALUES = CallbackCommand
				.values();
		/**
		 * Filled once in the static block below, keyed by value; if two constants ever shared a
		 * value, the one declared later would win.
		 */
		private static final HashMap<Integer, CallbackCommand> MAP = new HashMap<Integer, CallbackCommand>();
		static {
			// The map is filled inside this try, so an exception here leaves it partly filled and
			// fromInteger returns null for the missing codes.
			try {
				// 保证ErrorCode初始化完毕
				ErrorCode.values();
				for (CallbackCommand item : CALLBACK_COMMAND_VALUES) {
					MAP.put(item.value, item);
				}

			} catch (Exception e) {
				Logger.log(String.format("error intialize ErrorCode:%s;%s",
						ErrorCode.class, e.getMessage()));
			}
		}
		/**
		 * P2P_GET_TASK_INFO is listed here, but callbackMsg tests for it before testing this
		 * group, so it never reaches parseControlP2PTask.
		 */
		public static final CallbackCommand[] P2P_COMMANDS = {
				CallbackCommand.P2P_CREATE, CallbackCommand.P2P_DELETE,
				CallbackCommand.P2P_DELETE_TASK_AND_FILES,
				CallbackCommand.P2P_START, CallbackCommand.P2P_STOP,
				CallbackCommand.P2P_PAUSE, CallbackCommand.P2P_GET_TASK_INFO };

		/**
		 * As with the P2P group, TASK_GET_TASK_INFO is caught by its own branch first and never
		 * takes the control-task path.
		 */
		public static final CallbackCommand[] TASK_COMMANDS = {
				CallbackCommand.TASK_CREATE, CallbackCommand.TASK_DELETE,
				CallbackCommand.TASK_DELETE_TASK_AND_FILES,
				CallbackCommand.TASK_START, CallbackCommand.TASK_STOP,
				CallbackCommand.TASK_PAUSE, CallbackCommand.TASK_GET_TASK_INFO };

		/**
		 * Returns null for any code not in the map, including RESP_BASE-less values; callers then
		 * fall through to the not-implemented branch.
		 */
		public static CallbackCommand fromInteger(int code) {
			return MAP.get(code);
		}

		public int value;

		CallbackCommand(int code) {
			this.value = code;
		}
	}

	/**
	 * Stays null until setCallbackImpl is called; every parse method dereferences it without a
	 * check and relies on callbackMsg's early return.
	 */
	private CallbackInterface callbackImpl = null;

	public void setCallbackImpl(CallbackInterface callbackImpl) {
		this.callbackImpl = callbackImpl;
	}

	/**
	 * Codes 3, 5 and -1 are all folded into 0 before any handler sees them, except that the task
	 * info parsers read a -1 in the message as TASK_NOT_EXIST. Every other code, including the
	 * parse error codes set below, passes through unchanged.
	 */
	public int translateErrorCode(int errorCode) {
		if (errorCode == 3 || errorCode == 5 || errorCode == -1) {
			errorCode = 0;
		}
		return errorCode;
	}

	/**
	 * Parses one message and dispatches it; the result is a handler call, an onError call, or
	 * nothing when no handler is set.
	 */
	public void callbackMsg(String msg) {
		Logger.log(String.format("CallbackParser::callbackMsg:%s", msg));

		int command;

		// Returning here skips parsing entirely, so not even onError is reported while no handler
		// is registered.
		if (this.callbackImpl == null)
			return;

		// With no command field the value stays 0, which is looked up like any other code and, if
		// unmapped, yields a null command.
		command = 0;

		try {
			JSONObject o = new JSONObject(msg);
			int errorCode;

			if (o.has(COMMAND_STR)) {
				try {
					command = Integer.valueOf(o.getString(COMMAND_STR));
				} catch (NumberFormatException e) {
					// Marking the command UNRESOLVED routes the message to the raw onError call
					// after the try, not to any parser.
					command = CallbackCommand.UNRESOLVED.value;
				}
			}

			if (o.has(ERROR_CODE_STR)) {
				try {
					errorCode = Integer.valueOf(o.getString(ERROR_CODE_STR));
				} catch (NumberFormatException e) {
					errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
				}
			} else {
				// A missing error_code is not fatal; the message is still dispatched with
				// PARSE_FIELD_ERROR as its code.
				errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
			}
			Logger.log(String.format("errorCode:%s", String.valueOf(errorCode)));
			// Folding happens after logging, so the log shows the raw code while handlers see the
			// translated one.
			errorCode = translateErrorCode(errorCode);

			CallbackCommand c = CallbackCommand.fromInteger(command);

			// The two info commands and the m3u8 command are tested before the group lists, which
			// also contain or sit beside them.
			if (c == CallbackCommand.P2P_GET_TASK_INFO) {
				parseGetP2PTaskInfo(errorCode, o);
			} else if (c == CallbackCommand.TASK_GET_TASK_INFO) {
				parseGetTaskInfo(errorCode, o);
			} else if (c == CallbackCommand.TASK_GET_PLAY_M3U8_PATH) {
				parseGetPlayM3u8Path(errorCode, o);
			} else if (Arrays.asList(CallbackCommand.P2P_COMMANDS).contains(c)) {
				parseControlP2PTask(c, errorCode, o);
			} else if (Arrays.asList(CallbackCommand.TASK_COMMANDS)
					.contains(c)) {
				parseControlTask(c, errorCode, o);
			} else if (c == CallbackCommand.SET_PARAMETER) {
				parseSetParameter(errorCode, o);
			} else if (c == CallbackCommand.GET_PARAMETER) {
				parseGetParameter(errorCode, o);
			} else if (c != CallbackCommand.UNRESOLVED) {
				callbackImpl.onError("not implemented yet:" + msg);
			}

		} catch (JSONException | NumberFormatException e) {
			// A JSONException from any parse method also lands here, for example when a required
			// fgid, task_id, create_id or m3u8_path field is missing, and so does a task_id that
			// is not a number. The command is marked unresolved so the raw message still reaches
			// onError below.
			command = CallbackCommand.UNRESOLVED.value;
		}

		// Reached both for a non-numeric command and for any exception caught above, each giving
		// exactly one onError with the raw text.
		if (command == CallbackCommand.UNRESOLVED.value) {
			this.callbackImpl.onError(msg);
		}
	}

	// 用来处理P2P任务控制命令的回调返回
	private void parseControlP2PTask(CallbackCommand command, int errorCode,
			JSONObject o) throws JSONException {
		// fgid必须有
		String fgid = o.getString(FGID_STR);

		// ErrorCode.fromInteger converts the already translated code, so a raw 3, 5 or -1 arrives
		// here as the code for 0.
		if (command == CallbackCommand.P2P_DELETE) {
			this.callbackImpl.onP2PDeleteTaskWithoutFiles(fgid,
					ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.P2P_DELETE_TASK_AND_FILES) {
			this.callbackImpl.onP2PDeleteTaskAndFiles(fgid,
					ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.P2P_START) {
			this.callbackImpl.onP2PStart(fgid, ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.P2P_STOP) {
			this.callbackImpl.onP2PStop(fgid, ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.P2P_PAUSE) {
			this.callbackImpl
					.onP2PPause(fgid, ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.P2P_CREATE) {
			this.callbackImpl
					.onP2PCreate(fgid, ErrorCode.fromInteger(errorCode));
		}

	}

	/**
	 * Handles task control results keyed by task_id. If task_id is not a number, Long.valueOf
	 * throws NumberFormatException, which callbackMsg reports through onError.
	 */
	private void parseControlTask(CallbackCommand command, int errorCode,
			JSONObject o) throws JSONException {
		// task_id必须有
		long task_id = Long.valueOf(o.getString(TASK_ID_STR));

		if (command == CallbackCommand.TASK_DELETE) {
			this.callbackImpl.onTaskDeleteWithoutFile(task_id,
					ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.TASK_DELETE_TASK_AND_FILES) {
			this.callbackImpl.onTaskDeleteAndFile(task_id,
					ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.TASK_START) {
			this.callbackImpl
					.onTaskStart(task_id, ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.TASK_STOP) {
			this.callbackImpl
					.onTaskStop(task_id, ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.TASK_PAUSE) {
			this.callbackImpl
					.onTaskPause(task_id, ErrorCode.fromInteger(errorCode));
		} else if (command == CallbackCommand.TASK_CREATE) {
			// create_id is required only for TASK_CREATE; if it is missing the JSONException
			// reaches callbackMsg and onTaskCreate is never called.
			String create_id = o.getString(CREATE_ID_STR);
			this.callbackImpl.onTaskCreate(create_id, task_id,
					ErrorCode.fromInteger(errorCode));
		}

	}

	/**
	 * Reads key and value the same way as parseGetParameter but only logs the result and calls no
	 * handler method.
	 */
	private void parseSetParameter(int errorCode, JSONObject o)
			throws JSONException {
		// These defaults are what gets logged when a field is missing or unreadable.
		String string_value = "";
		int int_value = Key.UNRESOLVED.value;

		if (o.has(KEY_STR)) {
			try {
				int_value = Integer.valueOf(o.getString(KEY_STR));
			} catch (NumberFormatException e) {
				int_value = Key.UNRESOLVED.value;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(VALUE_STR)) {
			string_value = o.getString(VALUE_STR);
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}

		// A missing or non-numeric key field is looked up as Key.UNRESOLVED.
		Key key = Key.fromInteger(int_value);

		Logger.log("parseSetParameter:" + key.toString() + ":" + string_value
				+ ";errorCode:" + errorCode);

	}

	/**
	 * Every numeric field below follows one pattern: missing sets PARSE_FIELD_ERROR, unparseable
	 * stores 0 and sets PARSE_INT_VALUE_ERROR. Later checks overwrite earlier ones, so the last
	 * failing field decides the code; with sl missing and file_size "abc", the result is
	 * PARSE_INT_VALUE_ERROR. The handler is still called with whatever was parsed.
	 */
	private void parseGetP2PTaskInfo(int errorCode, JSONObject o)
			throws JSONException {

		// fgid必须有
		String fgid = o.getString(FGID_STR);
		P2PTaskRunningInfo taskInfo = new P2PTaskRunningInfo();

		if (o.has(SL_STR)) {
			try {
				taskInfo.sl = Integer.valueOf(o.getString(SL_STR));
			} catch (NumberFormatException e) {
				taskInfo.sl = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;

		}
		if (o.has(PCS_ERROR_STR)) {
			try {
				taskInfo.pcsError = Integer.valueOf(o.getString(PCS_ERROR_STR));
			} catch (NumberFormatException e) {
				taskInfo.pcsError = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(SYS_ERRNO_STR)) {
			try {
				taskInfo.sysErrno = Integer.valueOf(o.getString(SYS_ERRNO_STR));
			} catch (NumberFormatException e) {
				taskInfo.sysErrno = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(FILE_SIZE_STR)) {
			try {
				taskInfo.fileSize = Long.valueOf(o.getString(FILE_SIZE_STR));
			} catch (NumberFormatException e) {
				taskInfo.fileSize = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(DOWNLOADED_SIZE_STR)) {
			try {
				taskInfo.downloadedSize = Long.valueOf(o
						.getString(DOWNLOADED_SIZE_STR));
			} catch (NumberFormatException e) {
				taskInfo.downloadedSize = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(P2P_DOWNLOADED_SIZE_STR)) {
			try {
				taskInfo.p2pDownloadedSize = Long.valueOf(o
						.getString(P2P_DOWNLOADED_SIZE_STR));
			} catch (NumberFormatException e) {
				taskInfo.p2pDownloadedSize = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(HTTP_DOWNLOAD_SPEED_STR)) {
			try {
				taskInfo.httpDownloadSpeed = Integer.valueOf(o
						.getString(HTTP_DOWNLOAD_SPEED_STR));
			} catch (NumberFormatException e) {
				taskInfo.httpDownloadSpeed = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(P2P_DOWNLOAD_SPEED_STR)) {
			try {
				taskInfo.p2pDownloadSpeed = Integer.valueOf(o
						.getString(P2P_DOWNLOAD_SPEED_STR));
			} catch (NumberFormatException e) {
				taskInfo.p2pDownloadSpeed = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		// Optional and never sets an error; Boolean.valueOf gives true only for "true" in any
		// letter case, and false for any other text.
		if (o.has(DOWNLOAD_COMPLETED_STR)) {
			taskInfo.downloadCompleted = Boolean.valueOf(o
					.getString(DOWNLOAD_COMPLETED_STR));
		}
		// The raw error_code is read again because the passed value already had -1 folded into 0;
		// optInt gives 0 when the field is missing or not numeric, so only a raw -1 with no parse
		// failure becomes TASK_NOT_EXIST.
		if (errorCode == 0 && o.optInt(ERROR_CODE_STR) == -1) {
			errorCode = ErrorCode.TASK_NOT_EXIST.value;
		}

		this.callbackImpl.onP2PGetTaskInfo(fgid, taskInfo,
				ErrorCode.fromInteger(errorCode));
	}

	/**
	 * Uses the same field pattern and last-failure-wins error code as parseGetP2PTaskInfo, plus
	 * the optional fields below that never set PARSE_FIELD_ERROR when absent.
	 */
	private void parseGetTaskInfo(int errorCode, JSONObject o)
			throws JSONException {

		// task_id必须有
		long taskId = Long.valueOf(o.getString(TASK_ID_STR));
		TaskRunningInfo taskInfo = new TaskRunningInfo();

		// 可能没有这个字段
		if (o.has(FGID_STR)) {
			taskInfo.fgid = o.getString(FGID_STR);
			// An empty fgid is stored as null, so handlers see the same value for an absent and an
			// empty field.
			if (taskInfo.fgid.equals("")) {
				taskInfo.fgid = null;
			}
		} else {
			taskInfo.fgid = null;
		}
		if (o.has(SL_STR)) {
			try {
				taskInfo.sl = Integer.valueOf(o.getString(SL_STR));
			} catch (NumberFormatException e) {
				taskInfo.sl = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(PCS_ERROR_STR)) {
			try {
				taskInfo.pcsError = Integer.valueOf(o.getString(PCS_ERROR_STR));
			} catch (NumberFormatException e) {
				taskInfo.pcsError = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(SYS_ERRNO_STR)) {
			try {
				taskInfo.sysErrno = Integer.valueOf(o.getString(SYS_ERRNO_STR));
			} catch (NumberFormatException e) {
				taskInfo.sysErrno = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(FILE_SIZE_STR)) {
			try {
				taskInfo.fileSize = Long.valueOf(o.getString(FILE_SIZE_STR));
			} catch (NumberFormatException e) {
				taskInfo.fileSize = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(DOWNLOADED_SIZE_STR)) {
			try {
				taskInfo.downloadedSize = Long.valueOf(o
						.getString(DOWNLOADED_SIZE_STR));
			} catch (NumberFormatException e) {
				taskInfo.downloadedSize = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(P2P_DOWNLOADED_SIZE_STR)) {
			try {
				taskInfo.p2pDownloadedSize = Long.valueOf(o
						.getString(P2P_DOWNLOADED_SIZE_STR));
			} catch (NumberFormatException e) {
				taskInfo.p2pDownloadedSize = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(HTTP_DOWNLOAD_SPEED_STR)) {
			try {
				taskInfo.httpDownloadSpeed = Integer.valueOf(o
						.getString(HTTP_DOWNLOAD_SPEED_STR));
			} catch (NumberFormatException e) {
				taskInfo.httpDownloadSpeed = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(P2P_DOWNLOAD_SPEED_STR)) {
			try {
				taskInfo.p2pDownloadSpeed = Integer.valueOf(o
						.getString(P2P_DOWNLOAD_SPEED_STR));
			} catch (NumberFormatException e) {
				taskInfo.p2pDownloadSpeed = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(DOWNLOAD_COMPLETED_STR)) {
			taskInfo.downloadCompleted = Boolean.valueOf(o
					.getString(DOWNLOAD_COMPLETED_STR));
		}

		// Optional, so its absence leaves the error code alone; an unparseable value still reports
		// PARSE_INT_VALUE_ERROR even though it is read as a float.
		if (o.has(M3U8_CONVERTED_PERCENTAGE)) {
			try {
				taskInfo.m3U8ConvertedPercentage = Float.valueOf(o
						.getString(M3U8_CONVERTED_PERCENTAGE));
			} catch (NumberFormatException e) {
				taskInfo.m3U8ConvertedPercentage = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}

		// http_code is optional; when present but non-numeric it is stored as 0 and overrides any
		// earlier error code.
		if (o.has(HTTP_CODE_STR)) {
			try {
				taskInfo.httpCode = Integer.valueOf(o.getString(HTTP_CODE_STR));
			} catch (NumberFormatException e) {
				taskInfo.httpCode = 0;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}
		// The request ids, addresses and URL are copied as text; an absent key leaves the
		// TaskRunningInfo field untouched.
		if (o.has(PCS_REQUEST_ID_STR)) {
			try {
				taskInfo.pcsRequestId = o.getString(PCS_REQUEST_ID_STR);
			} catch (NumberFormatException e) {
				taskInfo.pcsRequestId = null;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}
		if (o.has(BS_REQUEST_ID_STR)) {
			try {
				taskInfo.bsRequestId = o.getString(BS_REQUEST_ID_STR);
			} catch (NumberFormatException e) {
				taskInfo.bsRequestId = null;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}
		if (o.has(CLIENT_IP_STR)) {
			try {
				taskInfo.clientIp = o.getString(CLIENT_IP_STR);
			} catch (NumberFormatException e) {
				taskInfo.clientIp = null;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}
		if (o.has(SERVER_IP_STR)) {
			try {
				taskInfo.serverIp = o.getString(SERVER_IP_STR);
			} catch (NumberFormatException e) {
				taskInfo.serverIp = null;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}
		if (o.has(REQUEST_URL_STR)) {
			try {
				taskInfo.requestUrl = o.getString(REQUEST_URL_STR);
			} catch (NumberFormatException e) {
				taskInfo.requestUrl = null;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		}

		// Same TASK_NOT_EXIST rule as the P2P info parser, applied only when every field above
		// parsed.
		if (errorCode == 0 && o.optInt(ERROR_CODE_STR) == -1) {
			errorCode = ErrorCode.TASK_NOT_EXIST.value;
		}

		this.callbackImpl.onTaskGetTaskInfo(taskId, taskInfo,
				ErrorCode.fromInteger(errorCode));

	}

	/**
	 * Both fields are required and no field errors are recorded here; the incoming error code is
	 * passed on as it is.
	 */
	private void parseGetPlayM3u8Path(int errorCode, JSONObject o)
			throws JSONException {

		// create_id和m3u8_path必须有
		String createId = o.getString(CREATE_ID_STR);
		String m3u8Path = o.getString(M3U8_PATH_STR);

		this.callbackImpl.onGetPlayM3u8Path(createId, m3u8Path,
				ErrorCode.fromInteger(errorCode));
	}

	/**
	 * A missing key or value sets PARSE_FIELD_ERROR and a non-numeric key sets
	 * PARSE_INT_VALUE_ERROR; since value is checked last, a missing value wins over a bad key.
	 */
	private void parseGetParameter(int errorCode, JSONObject o)
			throws JSONException {
		// When value is missing the handler receives this empty string together with
		// PARSE_FIELD_ERROR.
		String string_value = "";
		int int_value = Key.UNRESOLVED.value;

		if (o.has(KEY_STR)) {
			try {
				int_value = Integer.valueOf(o.getString(KEY_STR));
			} catch (NumberFormatException e) {
				int_value = Key.UNRESOLVED.value;
				errorCode = ErrorCode.PARSE_INT_VALUE_ERROR.value;
			}
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}
		if (o.has(VALUE_STR)) {
			string_value = o.getString(VALUE_STR);
		} else {
			errorCode = ErrorCode.PARSE_FIELD_ERROR.value;
		}

		Key key = Key.fromInteger(int_value);

		Logger.log("parseGetParameter:" + key.toString() + ":" + string_value
				+ ";errorCode:" + errorCode);

		// Note the argument order: the error code comes first here, unlike the other handler
		// calls, where it comes last.
		this.callbackImpl.onGetParameter(ErrorCode.fromInteger(errorCode), key,
				string_value);
	}

}
