/*
 * Host platform stand-in (kd.bos): a logger.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(String message);

    void error(Throwable error);
}
