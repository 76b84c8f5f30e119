/*
 * Tests RecordStorage against in-memory record stores that are replaced before each test: a chunk
 * that was created but never written reads as an empty array and does not count as saved, while a
 * written chunk reads back byte for byte and counts.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class RecordStorageTest
{
    @Before
    public void setUp()
    {
        Midp.memoryRecordStores();
    }

    @Test
    public void savedChunkReadsBackAndCountsAsSaved() throws Exception
    {
        assertFalse(RecordStorage.hasRecord(1));
        for (int id = 1; id <= 4; ++id)
        {
            RecordStorage.createRecord(id);
        }
        assertFalse("an empty chunk is no save", RecordStorage.hasRecord(1));
        assertEquals(0, RecordStorage.readRecord(1).length);

        // Record 2 is created a second time before the write; hasRecord(3) stays false because
        // chunk 3 was created but never written.
        RecordStorage.createRecord(2);
        RecordStorage.writeRecord(2, new byte[] {7, 0, -3});
        assertArrayEquals(new byte[] {7, 0, -3}, RecordStorage.readRecord(2));
        assertTrue(RecordStorage.hasRecord(2));
        assertFalse(RecordStorage.hasRecord(3));
    }
}
