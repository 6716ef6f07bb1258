// Stand-in for the host platform: an error code and its message ("{0}" takes the first argument).
package kd.bos.exception;

public class ErrorCode {
	private final String code;
	private final String message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public static String format(String text, Object... args) {
		if (text == null || args == null) {
			return text;
		}
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
