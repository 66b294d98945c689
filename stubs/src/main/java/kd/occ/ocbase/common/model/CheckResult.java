/*
 * Base-library replacement (kd.occ.ocbase): the outcome of a check, with its message.
 */
package kd.occ.ocbase.common.model;

public class CheckResult {

    private final boolean success;
    private final String msg;

    private CheckResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public static CheckResult returnTrue() {
        return new CheckResult(true, null);
    }

    /** A failed check; the message is formatted with the arguments when there are any. */
    public static CheckResult returnFalse(String msg, Object... args) {
        return new CheckResult(false, args.length == 0 ? msg : String.format(msg, args));
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
