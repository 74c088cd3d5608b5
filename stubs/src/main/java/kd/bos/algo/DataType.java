// Stand-in for the host platform's API: the value types a DataSet field can declare (the stand-in gives AnyType to the columns it reads).
package kd.bos.algo;

public enum DataType {
	StringType, LongType, AnyType
}
