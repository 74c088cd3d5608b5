// Stand-in for the host platform's API: how serious a validation message is; each refuses the row.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
