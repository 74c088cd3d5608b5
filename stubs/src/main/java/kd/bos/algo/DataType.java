// Stand-in for the host platform's API: the value types a DataSet field can declare.
package kd.bos.algo;

public enum DataType {
	StringType, LongType, IntegerType, BigDecimalType, DoubleType, BooleanType, DateType, TimestampType, AnyType
}
