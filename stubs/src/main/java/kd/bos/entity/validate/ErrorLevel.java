/*
 * Host platform stand-in (kd.bos): how grave a message is; an Error or FatalError stops the bill.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
