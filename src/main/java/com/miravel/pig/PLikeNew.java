/*
 * Returns true when the first field, used as a regular expression, matches anywhere within the
 * second field.
 */
package com.miravel.pig;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.util.WrappedIOException;

//PLikeNew - Pattern like
public class PLikeNew extends EvalFunc<Boolean> {

	@Override
    public Boolean exec(Tuple input) throws IOException {
        String matchString = null;
        String checkString = null;

        if (input == null || input.size() != 2)
            return false;

        try {
        	matchString = (String) input.get(0);
        	checkString = (String) input.get(1);
        	// The first field goes into the pattern as written, so "a.c" matches "xabcx"; a null
        	// first field becomes the text "null", and an invalid pattern throws and is wrapped.
        	return checkString.matches(".*" + matchString + ".*");
        } catch (Exception e) {
            throw WrappedIOException.wrap("Caught exception processing input row ", e);
        }
	}
}
