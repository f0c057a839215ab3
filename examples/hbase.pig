-- Runs the HBase UDFs on visits.txt against the tables that com.miravel.pig.HbaseTables (in the tests) fills.
A = LOAD 'examples/visits.txt' AS (url:chararray, user:chararray);

-- GetURLTopic: the topics of each url scoring at least the threshold (0.15 by default);
-- an unparsable or out-of-range threshold falls back to 0.15; a url with no row gives ''.
B = FOREACH A GENERATE url, com.miravel.pig.GetURLTopic(url), com.miravel.pig.GetURLTopic(url, '0.05'),
    com.miravel.pig.GetURLTopic(url, 'abc');
DUMP B;

-- GetHbaseColumnValues: every column of the family, as 'qualifier:value;'.
C = FOREACH A GENERATE user, com.miravel.pig.GetHbaseColumnValues('profile', user, 'cf');
DUMP C;
