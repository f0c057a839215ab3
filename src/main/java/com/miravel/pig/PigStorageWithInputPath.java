/*
 * Loads delimited text as PigStorage does and inserts parts of the current input file's name into
 * every tuple. The constructor checks and keeps the lists of name-part indexes and target
 * positions. prepareToRead, run for each split, splits the file name by splitString. getNext then
 * inserts each selected part, pair by pair, at its target position in the record's field list.
 */
package com.miravel.pig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.pig.backend.hadoop.executionengine.mapReduceLayer.PigSplit;
import org.apache.pig.builtin.PigStorage;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;

/**
 * 在PigStorage的基础上，增加以下功能：
 * 可以自动获取当前读取文件的文件路径，然后可以根据需要动态的解析成一个或者多个字段；
 * 使用例子：AA = LOAD '/tmp/user/data.txt' using com.miravel.pig.PigStorageWithInputPath('=', '0,1', '1,3');
 * 参数含义：　　‘=’表示文件名分隔符；‘0,1’表示从文件名中取第１，２个字段；‘1,3’表示将得到的第１，２字段放到文件中的第２，４字段；
 * 取得的字段是插入到指定位置的，原有字段依次后移；
 */
public class PigStorageWithInputPath extends PigStorage {

	// 当前读取的文件路径
	Path path = null;

	private List<Object> mProtoTuple = null;
	private TupleFactory mTupleFactory = TupleFactory.getInstance();
	private String splitString;
	private Integer arrayGetNumValue;
	private Integer arrayPutNumValue;
	private Integer arrayGetNumStringLength;
	private String[] arrayGetNum;
	private String[] arrayPutNum;
	private String[] pathStringArray;

	public PigStorageWithInputPath(String splitString, String arrayGetNumString, String arrayPutNumString) {
		// Accepts only comma-separated non-negative integers, so "0,12" passes while "0,,1" or "0,
		// 1" fail.
		String arrayGetNumStringReg = "[0-9]([0-9])*(,[0-9]([0-9]*))*";
		if (arrayGetNumString.matches(arrayGetNumStringReg) && arrayPutNumString.matches(arrayGetNumStringReg) && 
				(splitString != null) && (!splitString.isEmpty()) && 
				(arrayGetNumString.split(",").length == arrayPutNumString.split(",").length)) {
			this.splitString = splitString;
			this.arrayGetNumStringLength = arrayGetNumString.split(",").length;
			this.arrayGetNum = arrayGetNumString.split(",");
			this.arrayPutNum = arrayPutNumString.split(",");

		} else {
			throw new RuntimeException("The split string should not be null or empty, the arrayGetNum string and the arrayPutNum string must match '[0-9](,[0-9])*', " +
					"and the length of the two strings should be the same.");
		}
	}

	@Override
	public void prepareToRead (RecordReader reader, PigSplit split) {
		super.prepareToRead(reader, split);
		path = ((FileSplit) split.getWrappedSplit()).getPath();
		pathStringArray = path.toString().split("/");
		// Only the last path segment is split, and splitString is a regular expression, so "="
		// turns "a=b=c.txt" into a, b and c.txt.
		pathStringArray = pathStringArray[pathStringArray.length -1].split(this.splitString);		
	}

	@Override
	public Tuple getNext() throws IOException {
		Tuple t = super.getNext();
		if (t != null) {
			mProtoTuple = t.getAll();

			if (mProtoTuple == null) {
				mProtoTuple = new ArrayList<Object>();
			}

			// Insertions run in list order and shift later fields, so record [x,y] with parts
			// [a,b], get "0,1" and put "1,3" becomes [x,a,y] and then [x,a,y,b].
			for (int i = 0; i < this.arrayGetNumStringLength; i++) {
				try {
					this.arrayGetNumValue = Integer.parseInt(this.arrayGetNum[i].trim());
					this.arrayPutNumValue = Integer.parseInt(this.arrayPutNum[i].trim());
					if(pathStringArray[arrayGetNumValue] == null){
						mProtoTuple.add(null);
					} else 
						mProtoTuple.add(this.arrayPutNumValue, pathStringArray[arrayGetNumValue]);
				} catch (Exception e) {
					// A get index beyond the name's parts inserts part 0 instead; a target
					// position beyond the field list throws again here and leaves getNext.
					mProtoTuple.add(this.arrayPutNumValue, pathStringArray[0]);
				}
			}

			// 用修改后的字段列表构造新的Tuple返回
			t = mTupleFactory.newTupleNoCopy(mProtoTuple);
			// Cleared so the next record starts from its own field list.
			mProtoTuple = null;
		}
		return t;
	}
}
