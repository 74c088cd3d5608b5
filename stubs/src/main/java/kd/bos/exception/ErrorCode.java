// Stand-in for the host platform's API: an error code's message template (the code is not kept: only the message is read).
package kd.bos.exception;

public class ErrorCode {

    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
