/*
 * Stores Pig tuples into many files, choosing each tuple's file from the value of one of its
 * fields. The constructors parse the field index, compression name, delimiter and keep/drop flag.
 * getOutputFormat hands these to MultiStorageOutputFormat, and setStoreLocation sets the output
 * path and codec on the job. prepareToWrite receives the record writer that putNext then feeds
 * with each key and tuple. That writer turns each tuple into a delimited line and keeps one line
 * writer open per output key until close.
 */
package com.miravel.pig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.compress.BZip2Codec;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskID;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.pig.StoreFunc;
import org.apache.pig.backend.executionengine.ExecException;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.util.StorageUtil;

@SuppressWarnings("unchecked")
/**
 * 根据Key，将记录分为不同的文件来存放
 * <p/>
 * STORE D  INTO ‘/tmp/multistore/’ USING com.miravel.pig.MultiStorageSwithKey(‘1’,’bz2’,’\t’,’1’);
 * 参数含义：1是key所对应的field的下标；bz2为使用何种压缩算法；’\t’指定了字段分隔符；1表示输出时保留key所对应的字段，0表示去掉
 */
public class MultiStorageSwithKey extends StoreFunc {

	/**
	 * splitFieldIndex, swithKey and forceOutput are set by the constructor and handed to the
	 * output format with fieldDel, so each store keeps its own.
	 */
	private int splitFieldIndex = -1;
	private String fieldDel;
	/**
	 * Set by prepareToWrite; putNext relies on it having run first.
	 */
	private RecordWriter<String, Tuple> writer;
	private Compression comp;
	private int swithKey = 1;
	/**
	 * Only the exact value ForceOutputRealSplitFieldIndex stops getStore from grouping long keys
	 * by their first two characters.
	 */
	private String forceOutput;


    public MultiStorageSwithKey(String splitFieldIndex) {
        this(splitFieldIndex, "none");
    }

    public MultiStorageSwithKey(String splitFieldIndex, String compression) {
        this(splitFieldIndex, compression, "\\t");
    }

    public MultiStorageSwithKey(String splitFieldIndex, String compression, String fieldDel) {
		this(splitFieldIndex, compression, fieldDel, "1");
	}

	public MultiStorageSwithKey(String splitFieldIndex, String compression, String fieldDel , String swithKey){
		this(splitFieldIndex, compression, fieldDel , swithKey, "NotOutputRealSplitFieldIndex");
	}

	public MultiStorageSwithKey(String splitFieldIndex, String compression, String fieldDel , String swithKey , String forceOutput){
		// A non-numeric index throws here and fails the store at construction, whereas a bad
		// swithKey or compression falls back to a default.
		this.splitFieldIndex = Integer.parseInt(splitFieldIndex);
		this.fieldDel = fieldDel;
		this.forceOutput = forceOutput ;
		try {
			this.swithKey = Integer.parseInt(swithKey);
		} catch (NumberFormatException e) {
			this.swithKey = 1;
		}
		// Any value other than 0 or 1, for example 2, is treated as 1, which keeps the key field
		// in the output.
		if (this.swithKey != 0 && this.swithKey != 1) {
			this.swithKey = 1;
		}

		try {
			// Matching is case-insensitive, so "BZ2" selects bz2; an unknown name such as "lzo"
			// prints a warning and uses none.
			this.comp = compression == null ? Compression.none : Compression.valueOf(compression.toLowerCase());

        } catch (IllegalArgumentException e) {
            System.err.println("Exception when converting compression string: " + compression
                    + " to enum. No compression will be used");
            this.comp = Compression.none;
        }
    }

    public void putNext(Tuple t) throws IOException {

        // A tuple too short to hold the key field fails the store, for example index 3 on a
        // 3-field tuple.
        if (t.size() <= splitFieldIndex) {
            throw new IOException("split field index:" + splitFieldIndex + " >= tuple size:" + t.size());
        }

        Object field = null;
        try {
            field = t.get(splitFieldIndex);
        } catch (ExecException e) {
            throw new IOException(e);
        }

        // A null key field becomes the string "null", so such tuples share a "null" directory.
        String key = String.valueOf(field);

        try {
            writer.write(key, t);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }

    }

    public OutputFormat getOutputFormat() throws IOException {
        // A new format is built on each call and given this instance's settings.
        MultiStorageOutputFormat format = new MultiStorageOutputFormat();
        format.setKeyValueSeparator(fieldDel);
        format.splitFieldIndex = splitFieldIndex;
        format.swithKey = swithKey;
        format.forceOutput = forceOutput;
        return format;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public void prepareToWrite(RecordWriter writer) throws IOException {
        this.writer = writer;
    }

    @Override
    public void setStoreLocation(String location, Job job) throws IOException {
        job.getConfiguration().set("mapred.textoutputformat.separator", "");
        FileOutputFormat.setOutputPath(job, new Path(location));

        // bz and bz2 both select BZip2; none leaves the job's compression settings untouched.
        if (comp == Compression.bz2 || comp == Compression.bz) {
            FileOutputFormat.setCompressOutput(job, true);
            FileOutputFormat.setOutputCompressorClass(job, BZip2Codec.class);
        } else if (comp == Compression.gz) {
            FileOutputFormat.setCompressOutput(job, true);
            FileOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
        }
    }

    enum Compression {
        none, bz2, bz, gz;
    }

	public static class MultiStorageOutputFormat extends TextOutputFormat<String, Tuple> {

		private String keyValueSeparator = "\\t";
		/**
		 * The single-byte form of keyValueSeparator, set by setKeyValueSeparator, is what write
		 * puts between fields.
		 */
		private byte fieldDel = '\t';
		private int splitFieldIndex = -1;
		private int swithKey = 1;
		private String forceOutput;

		@Override
		public RecordWriter<String, Tuple> getRecordWriter(final TaskAttemptContext ctx) throws IOException,InterruptedException {

			// Where the job's output is compressed, each file is written through its codec and
			// gets the codec's extension.
			final CompressionCodec codec = getCompressOutput(ctx)
					? ReflectionUtils.newInstance(getOutputCompressorClass(ctx, GzipCodec.class), ctx.getConfiguration())
					: null;
			final String extension = codec == null ? "" : codec.getDefaultExtension();

			return new RecordWriter<String, Tuple>() {

				// Each writer stays open until close once created, so every distinct directory key
				// seen by this task keeps one file open.
				private Map<String, MyLineRecordWriter> storeMap = new HashMap<String, MyLineRecordWriter>();

                private static final int BUFFER_SIZE = 1024;

                // Scratch buffer for one line, reset after each write so lines never accumulate.
                private ByteArrayOutputStream mOut = new ByteArrayOutputStream(BUFFER_SIZE);

                @Override
                public void write(String key, Tuple value) throws IOException {

                	int sz = value.size();
                    // With 4 fields, split index 3 and swithKey 0, last is 2 and the line is
                    // a\tb\tc; with split index 1 last stays 3, giving a\tc\td.
                    int last = (swithKey == 0 && splitFieldIndex == sz - 1) ? sz - 2 : sz - 1;
                    Object field ;
                    for (int i = 0; i < sz; i++) {
                        try {
                            field = value.get(i);
                        }catch (ExecException ee) {
                        	throw ee;
                        }

                        // When the key field is dropped and it is the last field, the field before
                        // it is the last one written and gets no delimiter.
                        if(swithKey == 0){
                            if( i != splitFieldIndex) {
                                StorageUtil.putField(mOut, field);
                                if (i != last) {
                                    mOut.write(fieldDel);
                                }
                            }
                        } else {
                            StorageUtil.putField(mOut, field);
                            if (i != sz - 1) {
                                mOut.write(fieldDel);
                            }
                        }
                    }

                    // The key handed to the line writer is null, so only the text and a newline
                    // are written.
                    getStore(key).write(null, new Text(mOut.toByteArray()));
                    mOut.reset();
				}

				@Override
                public void close(TaskAttemptContext ctx) throws IOException {
					// Closing each line writer also closes its file stream, and its codec stream
					// when there is one.
					for (MyLineRecordWriter w : storeMap.values()) {
						w.close(ctx);
					}
				}

				private MyLineRecordWriter getStore(String fieldValue) throws IOException {
					MyLineRecordWriter rw = null;
					// Keys over five characters are cut to two, so "abcdef" and "abxyz1" share the
					// writer for "ab", while "abcde" keeps its own.
					if( (fieldValue.length()>5) && (forceOutput.compareTo("ForceOutputRealSplitFieldIndex")!= 0)){
						String key = fieldValue.substring(0,2);  //解析字符串

	                    rw = storeMap.get(key);

	                    if (rw == null) {
	                        DataOutputStream os = createOutputStream(key);
	                        rw = new MyLineRecordWriter(os, keyValueSeparator);
	                        storeMap.put(key, rw);
	                    }
	                    return rw;

					} else {
	                    rw = storeMap.get(fieldValue);

	                    if (rw == null) {
	                        DataOutputStream os = createOutputStream(fieldValue);
	                        rw = new MyLineRecordWriter(os, keyValueSeparator);
	                        storeMap.put(fieldValue, rw);
	                    }
	                    return rw;
                    }
				}

				private DataOutputStream createOutputStream(String fieldValue) throws IOException {
					Configuration conf = ctx.getConfiguration();
					TaskAttemptID taskAttemptID = ctx.getTaskAttemptID();
					TaskID taskID = taskAttemptID.getTaskID();
					// Each key gets its own subdirectory with one file per task, for example
					// "ab/ab-3".
					Path path = new Path(fieldValue, fieldValue + '-' + taskID.getId() + extension);
					FileOutputCommitter committer = (FileOutputCommitter) getOutputCommitter(ctx);
					Path workPath = committer.getWorkPath();
					Path file = new Path(workPath, path);
					FileSystem fs = file.getFileSystem(conf);
					// Passing false makes creation fail rather than overwrite an existing file.
					FSDataOutputStream fileOut = fs.create(file, false);
					// With a codec, data is compressed on its way to the file.
					return codec == null ? fileOut : new DataOutputStream(codec.createOutputStream(fileOut));
				}
			};
		}

        public void setKeyValueSeparator(String sep) {
            keyValueSeparator = sep;
            // The two-character escape \t in the default separator is turned into a single tab
            // byte here.
            fieldDel = StorageUtil.parseFieldDel(keyValueSeparator);
        }

        protected static class MyLineRecordWriter extends
                TextOutputFormat.LineRecordWriter<WritableComparable, Text> {
            public MyLineRecordWriter(DataOutputStream out, String keyValueSeparator) {
                super(out, keyValueSeparator);
            }
        }
	}
}
