-- Runs the filter, load and store UDFs on log=2024=cn.txt in Pig local mode.
-- PigStorageWithInputPath splits the file name on '=' and inserts its parts 1 and 2
-- ('2024' and 'cn.txt') at positions 0 and 2: (year, user, part, url, n).
A = LOAD 'examples/log=2024=cn.txt' USING com.miravel.pig.PigStorageWithInputPath('=', '1,2', '0,2')
    AS (year:chararray, user:chararray, part:chararray, url:chararray, n:int);
DUMP A;

-- PLike: a plain substring test; keeps the two a.com rows.
B = FILTER A BY com.miravel.pig.PLike('a.com', url);
DUMP B;

-- PLikeNew: a regex; keeps the b.org row.
C = FILTER A BY com.miravel.pig.PLikeNew('b\\.org/[a-z]', url);
DUMP C;

-- MultiStorageSwithKey: one folder per user (field 1) under target/udfs-out, the key field
-- dropped; 'user1234' is longer than 5 characters, so it goes to the folder 'us'.
rmf target/udfs-out
STORE A INTO 'target/udfs-out' USING com.miravel.pig.MultiStorageSwithKey('1', 'none', ',', '0');
