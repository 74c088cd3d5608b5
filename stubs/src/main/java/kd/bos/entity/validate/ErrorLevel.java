// Stand-in for the host platform's API: how serious a validation message is; Error and FatalError refuse the row.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
