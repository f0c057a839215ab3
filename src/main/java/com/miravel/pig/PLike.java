/*
 * Returns true when the second field of a two-field tuple contains the first as plain text.
 */
package com.miravel.pig;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;
import org.apache.pig.impl.util.WrappedIOException;

//PLike - Pattern like
public class PLike extends EvalFunc<Boolean> {

	@Override
    public Boolean exec(Tuple input) throws IOException {
        String matchString;
        String checkString;
        int checkIntex;

        // A null tuple or a wrong field count gives false rather than null.
        if (input == null || input.size() != 2)
            return false;

        try {
        	matchString = (String) input.get(0);
        	checkString = (String) input.get(1);
            // An empty first field always matches, since indexOf gives 0; a null in either field
            // throws, and the exception is wrapped below.
            checkIntex  = checkString.indexOf(matchString);

            if (checkIntex != -1) {
            	return true;
            } else {
            	return false;
            }
        } catch (Exception e) {
            throw WrappedIOException.wrap("Caught exception processing input row ", e);
        }
	}
}
