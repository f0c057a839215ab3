/*
 * Looks up one HBase row by its key and returns every column of a chosen column family as
 * "qualifier:value;" text, for use as a Pig function. exec checks the tuple size, reads the table
 * name, row key and family, and settles an optional fourth threshold argument. It then hands all
 * four to selectByRowKeyColumn, which opens the table, fetches the row and builds the string. A
 * missing row gives an empty string; a null row key or a tuple of the wrong size gives null.
 */
package com.miravel.pig;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.util.WrappedIOException;

//根据rowkey查询hbase表中指定列族的所有列，以“列名:值;”的形式拼接返回
public class GetHbaseColumnValues extends EvalFunc<String> {

	/**
	 * One configuration is shared by every instance and call, and each lookup opens its own table
	 * handle with it.
	 */
	private static HBaseConfiguration hbaseConfig = new HBaseConfiguration();
	/**
	 * Rewritten on every exec call before use, so a value from an earlier row never reaches a
	 * later lookup.
	 */
	private Float thresholdScore;
	private String thresholdScoreInput;
	private static String patternDecimal = "^-?([1-9]d*.d*|0.d*[1-9]d*|0?.0+|0)$";  // float的正则表达式
	private static String patternIntgeter = "^[0-9]*$";                             // 整数的正则表达式

	private static String selectByRowKeyColumn(String table, String rowKey,String columnFamily, Float thresholdScore) throws IOException {

		// A new handle per call; the finally block closes it whether the get returns, returns
		// early or throws.
		HTable ht = new HTable(hbaseConfig, table);
		try {
			Get get = new Get(Bytes.toBytes(rowKey));
			// Restricting the get to the family means the result holds only that family's columns.
			get.addColumn(Bytes.toBytes(columnFamily));
            Result rs = ht.get(get);
            if (rs.isEmpty()) {
                return "";
            }

            String qualifier=null, value=null;
            StringBuffer sb =new StringBuffer();

            // Values are decoded as text in qualifier order, so qualifiers a and b holding 1 and 2
            // give "a:1;b:2;", always with a trailing semicolon.
            for (Map.Entry<byte[], byte[]> entry : rs.getFamilyMap(Bytes.toBytes(columnFamily)).entrySet()) {
            	value = Bytes.toString(entry.getValue());
            	qualifier = Bytes.toString(entry.getKey());
            	sb.append(qualifier);
            	sb.append(":");
            	sb.append(value);
            	sb.append(";");
            }
			return sb.toString() ;
		} finally {
			ht.close();
		}
	}

	@Override
	public String exec(Tuple input) throws IOException {

		// Only a non-null tuple of three or four fields is handled; anything else falls through to
		// return null.
		if (input != null && (input.size() <= 4) && (input.size() >= 3)) {
			try {

				String tableName  = (String) input.get(0);
				String rowkey     = (String) input.get(1);
				if (rowkey == null) {
					return null;
				}
				String columnFamily = (String) input.get(2);

				//默认的阈值为0.15
				if(input.size() == 4){
					// A null fourth field throws here and is wrapped below; text that fails to
					// parse, or a value below 0 or above 1, becomes 0.15, so "0.4" is kept while
					// "2" or "abc" gives 0.15.
					thresholdScoreInput = input.get(3).toString();
					try {
						thresholdScore = Float.parseFloat(thresholdScoreInput) ;
					} catch (NumberFormatException e) {
						thresholdScore = 0.15f ;
					}
					if((thresholdScore == null) || (thresholdScore < 0) || (thresholdScore > 1)){
						thresholdScore = 0.15f ;
					}
				} else {
					thresholdScore = 0.15f ;
				}

				return selectByRowKeyColumn(tableName, rowkey, columnFamily, thresholdScore);

			} catch (Exception e) {
				// Any failure, such as a non-string field in the casts above, is rethrown as an
				// IOException carrying the original cause.
				throw WrappedIOException.wrap("Caught exception processing input row ", e);
			}
		}
		return null;
	}
}
