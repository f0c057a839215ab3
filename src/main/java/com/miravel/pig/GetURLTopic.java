/*
 * Fetches the scored tags stored under a row key in the HBase table URLTag, family Tag, and
 * returns those whose score reaches a threshold as "id:score;" text. exec takes the key and an
 * optional threshold, replaces a threshold that can't be parsed or lies outside 0 to 1 with 0.15,
 * and passes both to selectByRowKeyColumn. That method opens the table, reads the family and keeps
 * only qualifying entries. An absent row gives an empty string; a null key or a tuple of the wrong
 * size gives null.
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

//查询URL对应的topic，只返回分值不低于阈值的项
public class GetURLTopic extends EvalFunc<String> {

	private static HBaseConfiguration hbaseConfig = new HBaseConfiguration();
	private Float thresholdScore;
	private String thresholdScoreInput;

	private static String selectByRowKeyColumn(String table, String rowKey,String columnFamily, Float thresholdScore) throws IOException {

		// Opened per call and closed in the finally block on every exit path.
		HTable ht = new HTable(hbaseConfig, table);
		try {
			Get get = new Get(Bytes.toBytes(rowKey));
			get.addColumn(Bytes.toBytes(columnFamily));
            Result rs = ht.get(get);
            if (rs.isEmpty()) {
                return "";
            }

            Float value = 0.0f ;
            Integer qualifier = 0 ;
            StringBuffer sb =new StringBuffer();

            for (Map.Entry<byte[], byte[]> entry : rs.getFamilyMap(Bytes.toBytes(columnFamily)).entrySet()) {
            	// Qualifiers and values are decoded with Bytes as an int and a float, so they must
            	// have been written in that binary encoding rather than as text.
            	value = Bytes.toFloat(entry.getValue());
            	qualifier = Bytes.toInt(entry.getKey());

            	// Scores equal to the threshold are kept; with 0.15, entries 7→0.2 and 9→0.1 give
            	// "7:0.2;".
            	if(value >= thresholdScore){
		        	sb.append(qualifier);
		        	sb.append(":");
		        	sb.append(value);
		        	sb.append(";");
            	}
            }
			return sb.toString();
		} finally {
			ht.close();
		}
	}


	@Override
	public String exec(Tuple input) throws IOException {

		// One or two fields are accepted; the second, when present, is the threshold.
		if (input != null && input.size() <= 2 && input.size() >= 1) {
			try {
				String tableName = "URLTag";  //通过URL匹配hbase当中的topic，列表为URLTag
				if (input.get(0) == null) {
					return null;
				}
				// The key field may be of any type, and its string form becomes the row key.
				String rowkey    = input.get(0).toString();
				String columnFamily = "Tag";

				//默认的阈值为0.15
				if(input.size() == 2){
					// "0.3" is used as given, while "1.5", "-1" or "x" fall back to 0.15.
					thresholdScoreInput = input.get(1).toString();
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
				throw WrappedIOException.wrap("Caught exception processing input row ", e);
			}
		}
		return null;
	}
}
